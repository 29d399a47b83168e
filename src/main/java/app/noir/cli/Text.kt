/*
 * Chooses and holds the output language in process-wide mutable globals that t() reads on every
 * call. initLanguage is meant to run first: an explicit --lang or NOIR_LANG value locks the
 * choice. Otherwise the host locale is used, and a later applyDeviceLanguage call may replace it
 * with the connected device's locale.
 */
package app.noir.cli

import app.noir.core.Device
import app.noir.core.Lang
import app.noir.core.adb.Adb
import java.util.Locale

/** Output language. */
var LANG = Lang.ZH

/** Set when the language was chosen explicitly, so device detection leaves it alone. */
var LANG_LOCKED = false

/** Whether output is restricted to ASCII. */
var ASCII = false

/** Pick the localized string for the active language. */
fun t(zh: String, en: String) = if (LANG == Lang.EN) en else zh

fun initLanguage(args: List<String>) {
    val raw = rawOption(args, "--lang") ?: System.getenv("NOIR_LANG")
    // Normalizes input, so ' zh_CN ' becomes 'zh-cn' before the prefix checks and Lang.fromTag.
    val requested = raw?.trim()?.lowercase(Locale.ROOT)
        ?.replace('_', '-')
    // An empty value or 'auto' stays unlocked, so a device locale can still override the host
    // language.
    if (requested.isNullOrEmpty() || requested == "auto") {
        LANG = detectHostLanguage()
        LANG_LOCKED = false
        return
    }

    LANG_LOCKED = true
    // An unrecognized tag still locks the choice, with the host language as fallback.
    LANG = when {
        requested.startsWith("zh") -> Lang.ZH
        requested.startsWith("en") -> Lang.EN
        else -> Lang.fromTag(requested) ?: detectHostLanguage()
    }
}

fun detectHostLanguage(
    env: Map<String, String> = System.getenv(),
    locale: Locale = Locale.getDefault(),
): Lang {
    // Skips empty values and the C and POSIX locales, which name no language; the JVM default
    // locale is used only when no variable remains.
    val tag = listOf("LC_ALL", "LC_MESSAGES", "LANG")
        .asSequence()
        .mapNotNull { env[it]?.trim() }
        .firstOrNull {
            it.isNotEmpty() &&
                !it.equals("C", ignoreCase = true) &&
                !it.startsWith("C.", ignoreCase = true) &&
                !it.equals("POSIX", ignoreCase = true)
        }
        ?: locale.toLanguageTag()

    return Lang.fromTag(tag) ?: Lang.ZH
}

fun detectDeviceLanguage(adb: Adb, device: Device): Lang? {
    val query = "getprop persist.sys.locale; getprop ro.product.locale; " +
        "getprop ro.product.locale.language; " +
        "settings get system system_locales"
    // All four queries run in one shell call, with each answer on its own line.
    val output = adb.shell(device.serial, query, 15L).output
    val localeTag = Regex("""^[a-zA-Z]{2,3}([-_][a-zA-Z0-9]+)*$""")
    val tag = output
        .lineSequence()
        .flatMap { it.split(',').asSequence() }
        .map { it.trim().trim('[', ']') }
        .firstOrNull {
            // Splits bracketed, comma-separated lists from system_locales; the first locale-shaped
            // value wins, for example 'en-US'.
            it.isNotEmpty() && !it.equals("null", true) && localeTag.matches(it)
        }
    return tag?.let { Lang.fromTag(it) }
}

fun applyDeviceLanguage(adb: Adb, device: Device) {
    // An explicitly chosen language is never replaced by the device's.
    if (LANG_LOCKED) return
    detectDeviceLanguage(adb, device)?.let { LANG = it }
}

private fun rawOption(args: List<String>, name: String): String? {
    for (i in args.indices) {
        val arg = args[i]
        // Accepts both '--lang en' and '--lang=en'; a next argument starting with '--' is not
        // taken as the value.
        if (arg == name && i + 1 < args.size && !args[i + 1].startsWith("--")) {
            return args[i + 1]
        }
        if (arg.startsWith("$name=")) return arg.substringAfter('=')
    }
    return null
}
