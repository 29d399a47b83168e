/*
 * Builds an automatic hardening plan and, on request, applies it. It runs the scan and keeps only
 * the advisor's auto-safe recommendations whose action maps to an app-op in APP_OPS. Each kept
 * action is printed as an adb shell command for the scanned user. applyPlan runs only with
 * --apply, after a typed confirmation or --yes and an activation code consumed from
 * NOIR_ACTIVATION_CODE. For each op it reads the current mode before setting the new one, so that
 * rollback.txt can restore it.
 */
package app.noir.cli

import app.noir.core.ActionType
import app.noir.core.Advisor
import app.noir.core.adb.Adb
import java.io.File

/** The app-op that each auto-safe action restricts. */
private val APP_OPS = mapOf(
    ActionType.APPOP_USAGE_STATS to "GET_USAGE_STATS",
    ActionType.APPOP_PROJECT_MEDIA to "PROJECT_MEDIA",
)

/** `noir auto`: the scan, its hardening plan, and with --apply the plan applied behind the activation code. */
fun auto(args: Args): Int {
    val result = scan(args)
    val user = result.meta.user
    // Auto-safe recommendations whose action is missing from APP_OPS are dropped silently by
    // mapNotNull.
    val actions = Advisor.advise(result.apps, LANG).filter { it.autoSafe }
        .mapNotNull { r -> APP_OPS[r.action]?.let { AppOpAction(r.pkg, it) } }
    if (actions.isEmpty()) {
        println(t("沒有可自動執行的項目", "nothing to apply automatically"))
        return 0
    }
    println(t("計畫（${actions.size} 項）：", "plan (${actions.size} items):"))
    actions.forEach { println("  adb shell ${it.setCommand(user)}") }
    // Without --apply the command stops here; nothing reaches the activation server or the phone.
    if (!args.flag("apply")) return 0

    if (!args.flag("yes")) {
        print(t("要套用這些變更嗎？輸入 yes 確認：", "Apply these changes? Type yes to confirm: "))
        System.out.flush()
        // End of input (a null from readlnOrNull) counts as a refusal, as does any answer other
        // than yes or y in any letter case.
        val answer = readlnOrNull()?.trim()?.lowercase()
        if (answer != "yes" && answer != "y") {
            println(t("已取消，沒有變更", "cancelled; nothing changed"))
            return 1
        }
    }
    // The code is consumed only after confirmation, so cancelling does not spend it. A missing
    // variable becomes an empty code, which ActivationGate answers with 5.
    val rc = ActivationGate.verify(System.getenv("NOIR_ACTIVATION_CODE") ?: "")
    if (rc != 0) throw NoirException(t("啟用碼未通過（rc $rc），沒有變更", "activation code refused (rc $rc); nothing changed"))
    return if (applyPlan(result.adb, result.device.serial, user, actions, result.outDir)) 0 else 1
}

/**
 * Applies each action through adb, recording what was set in applied.txt (`<command>\t<previous
 * mode>`) and how to undo it in rollback.txt. Returns false when one failed.
 */
fun applyPlan(adb: Adb, serial: String, user: String?, actions: List<AppOpAction>, outDir: File): Boolean {
    outDir.mkdirs()
    val applied = File(outDir, "applied.txt")
    val rollback = File(outDir, "rollback.txt")
    var ok = true
    for (a in actions) {
        val current = adb.shell(serial, a.getCommand(user), 30).output
        // The previous mode is the word after "OP: " in the get output. For example,
        // "GET_USAGE_STATS: ignore" gives ignore; when no match is found, "default" is recorded.
        val previous = Regex("${Regex.escape(a.op)}: (\\w+)").find(current)?.groupValues?.get(1) ?: "default"
        val set = a.setCommand(user)
        val res = adb.shell(serial, set, 30)
        // A failed set writes nothing to either file, and the loop goes on with the remaining
        // actions.
        if (!res.ok) {
            println(t("  ! 失敗：$set（${res.output.trim()}）", "  ! failed: $set (${res.output.trim()})"))
            ok = false
            continue
        }
        // Both files are appended to, never overwritten, so repeated runs into the same output
        // directory add up.
        applied.appendText("$set\t$previous\n")
        rollback.appendText(a.rollbackCommand(serial, user, previous) + "\n")
        println(t("  ✓ $set（原本 $previous）", "  ✓ $set (was $previous)"))
    }
    return ok
}
