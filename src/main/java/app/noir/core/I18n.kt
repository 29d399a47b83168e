/*
 * Extension functions that turn Category, DataType and ActionType values into display text for a
 * Lang. The ZH branch returns each constant's own label, and the EN branch picks a fixed English
 * string per constant. Each inner when is an exhaustive expression, so a new enum constant fails
 * compilation until an English string is added here.
 */
package app.noir.core

/**
 * Display labels per language. zh-TW mode shows each enum's own label.
 */

fun Category.localized(lang: Lang): String = when (lang) {
    Lang.ZH -> label
    // English strings are mostly lowercase, with "AI/voice" and "SMS" keeping their own casing, so
    // callers must apply any capitalization themselves.
    Lang.EN -> when (this) {
        Category.TELEMETRY -> "telemetry"
        Category.ADS -> "ads"
        Category.SECURITY -> "security"
        Category.AI_VOICE -> "AI/voice"
        Category.LOCATION -> "location"
        Category.PUSH -> "push"
        Category.APP_STORE -> "app store"
        Category.INPUT_METHOD -> "input"
        Category.PAYMENT -> "payment"
        Category.FINANCE -> "finance"
        Category.SHOPPING -> "shopping"
        Category.MEDIA -> "media"
        Category.SOCIAL -> "social"
        Category.GAME -> "games"
        Category.TOOL -> "tools"
        Category.CARRIER -> "carrier"
        Category.SYSTEM -> "system"
        Category.OTHER -> "other"
    }
}

/**
 * For example, IDENTITY shows as "device ID" in EN and as its label in ZH.
 */
fun DataType.localized(lang: Lang): String = when (lang) {
    Lang.ZH -> label
    Lang.EN -> when (this) {
        DataType.LOCATION -> "location"
        DataType.CONTACTS -> "contacts"
        DataType.SMS -> "SMS"
        DataType.CALLS -> "call log"
        DataType.MIC -> "microphone"
        DataType.CAMERA -> "camera"
        DataType.SCREEN -> "screen"
        DataType.APPS -> "app list"
        DataType.IDENTITY -> "device ID"
        DataType.FILES -> "files/photos"
        DataType.CALENDAR -> "calendar"
        DataType.ACCOUNTS -> "accounts"
    }
}

/**
 * English labels name the action to be taken, for example BLOCK_DNS shows as "DNS block".
 */
fun ActionType.localized(lang: Lang): String = when (lang) {
    Lang.ZH -> label
    Lang.EN -> when (this) {
        ActionType.APPOP_PROJECT_MEDIA -> "revoke screen capture"
        ActionType.APPOP_USAGE_STATS -> "block usage stats"
        ActionType.UNINSTALL_USER -> "uninstall for user"
        ActionType.REVIEW -> "manual review"
        ActionType.BLOCK_DNS -> "DNS block"
    }
}
