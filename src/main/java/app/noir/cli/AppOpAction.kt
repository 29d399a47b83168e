/*
 * Builds appops shell commands that set, read or roll back one operation for one package, for an
 * optional user.
 */
package app.noir.cli

/** 一個可手動執行、非 root 的 AppOps 限制動作。 */
data class AppOpAction(
    val pkg: String,
    val op: String,
) {
    fun setCommand(user: String?): String =
        "cmd appops set${userArg(user)} $pkg $op ignore"

    fun getCommand(user: String?): String =
        "cmd appops get${userArg(user)} $pkg $op"

    /** 安全回復命令；未知原始 mode 會保守回到 default。 */
    fun rollbackCommand(serial: String, user: String?, mode: String = "default"): String =
        "adb -s $serial shell cmd appops set${userArg(user)} $pkg $op ${mode.ifBlank { "default" }}"

    /**
     * A null or blank user adds nothing. Otherwise it adds " --user X" with a leading space.
     */
    private fun userArg(user: String?): String = if (user.isNullOrBlank()) "" else " --user $user"
}
