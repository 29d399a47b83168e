/*
 * Enumerates the categories for third-party apps. Each constant carries a Chinese label string,
 * and its position in the declaration fixes its ordinal.
 */
package app.noir.core

/**
 * 第三方 App 分類。
 */
enum class Category(val label: String) {
    TELEMETRY("遙測/統計"),
    ADS("廣告"),
    SECURITY("安全/防毒"),
    AI_VOICE("AI/語音"),
    LOCATION("定位/地圖"),
    PUSH("推播"),
    APP_STORE("應用程式商店"),
    INPUT_METHOD("輸入法"),
    PAYMENT("支付"),
    FINANCE("金融"),
    SHOPPING("購物"),
    MEDIA("影音"),
    SOCIAL("社交"),
    GAME("遊戲"),
    TOOL("工具"),
    CARRIER("電信業者"),
    SYSTEM("系統"),
    OTHER("其他")
}
