/*
 * Enumerates the hardening actions a recommendation can carry, each with a display label.
 */
package app.noir.core

enum class ActionType(val label: String) {
    APPOP_PROJECT_MEDIA("撤銷常駐螢幕錄製授權"),
    APPOP_USAGE_STATS("禁止讀取使用統計"),
    UNINSTALL_USER("對目前使用者解除安裝"),
    REVIEW("人工審核"),
    BLOCK_DNS("DNS 攔截"),
}
