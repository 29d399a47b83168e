/*
 * Builds a JSON node listing the non-system apps of a scan report that deserve a look first, each
 * with plain-language labels for the high-risk permissions it holds. Every app from
 * PermFlag.appsOf is rated by PermFlag.evaluateApp, kept only if it got a level and is not a
 * system app, then sorted. A second pass indexes the report's apps by package name so each kept
 * result can recover its permissions. A throwable anywhere stops the loop, but the node is still
 * returned with the items and counts built so far.
 */
package app.noir.cli;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// 建議優先處理區：用權限規則當場評估，列出值得優先看的非系統 App（永不 hard-fail）。
final class PriorityList {

    // 高風險權限 → 白話（只標真高風險）；鍵須為大寫權限名，與 PermFlag 正規化一致
    private static final LinkedHashMap<String, String> HIGH_RISK = new LinkedHashMap<>();

    static {
        // Keys are matched against app.permsUpper, so they must be uppercase; a label's position
        // in caps follows the app's permission order, not this table's order.
        HIGH_RISK.put("READ_SMS", "能讀你的簡訊");
        HIGH_RISK.put("SEND_SMS", "能發送簡訊");
        HIGH_RISK.put("SYSTEM_ALERT_WINDOW", "能蓋在其他 App 上面顯示");
        HIGH_RISK.put("REQUEST_INSTALL_PACKAGES", "能自己安裝其他 App");
        HIGH_RISK.put("FOREGROUND_SERVICE_MEDIA_PROJECTION", "能錄下螢幕畫面");
        HIGH_RISK.put("ACCESS_BACKGROUND_LOCATION", "能在背景知道你的位置");
        HIGH_RISK.put("MANAGE_EXTERNAL_STORAGE", "能讀取整支手機的檔案與媒體");
        HIGH_RISK.put("QUERY_ALL_PACKAGES", "能列出手機上全部已安裝的應用");
        HIGH_RISK.put("BIND_ACCESSIBILITY_SERVICE", "無障礙服務：能看螢幕內容、還能代你點按");
        HIGH_RISK.put("PACKAGE_USAGE_STATS", "能看你用了哪些 App、用了多久");
    }

    private PriorityList() {}

    /** 回傳建議優先處理區資料節點（items：pkg/level/score/reason/neutral/caps[]）。永不 hard-fail。 */
    static JsonObject build(JsonObject report) {
        JsonObject node = new JsonObject();
        JsonArray items = new JsonArray();
        // n counts emitted items and m counts capability labels across all items; both stay in
        // step with items even if an exception cuts the loop short.
        int n = 0;
        int m = 0;
        try {
            // 用相同規則當場評估，只留有評估等級的非系統 App
            List<PermFlag.Result> tagged = new ArrayList<>();
            for (PermFlag.App app : PermFlag.appsOf(report)) {
                PermFlag.Result r = PermFlag.evaluateApp(app);
                // Results with no level are not flagged at all, and system apps are left out of
                // this list regardless of level.
                if (r.level == null || r.system) continue;
                tagged.add(r);
            }
            // 排序：高度注意在前 → 同等級 score 高的在前 → 套件名
            tagged.sort(Comparator
                    .comparingInt((PermFlag.Result r) -> ("高度注意".equals(r.level) ? 0 : 1))
                    .thenComparing(Comparator.comparingInt((PermFlag.Result r) -> -r.score))
                    .thenComparing(r -> r.pkg));

            // 用套件名取回掃描結果，逐一列出「值得注意的能力」（再經高風險權限解碼）
            Map<String, PermFlag.App> byPkg = new HashMap<>();
            // If two apps share a package name, the later one wins, so caps come from that entry.
            for (PermFlag.App app : PermFlag.appsOf(report)) byPkg.put(app.pkg, app);
            // tagged is ordered 高度注意 first, then by descending score, then by package name; for
            // example, two 特別注意 apps scoring 5 and 3 appear as 5, then 3.
            for (PermFlag.Result r : tagged) {
                JsonObject item = new JsonObject();
                item.addProperty("pkg", r.pkg);
                item.addProperty("level", r.level);
                item.addProperty("score", r.score);
                // A null reason becomes an empty string, so reason is always present as a string.
                item.addProperty("reason", r.reason == null ? "" : r.reason);
                item.addProperty("neutral", r.neutral);
                JsonArray caps = new JsonArray();
                PermFlag.App app = byPkg.get(r.pkg);
                // With no matching app, caps stays an empty array rather than being omitted.
                if (app != null) {
                    for (String perm : app.permsUpper) {
                        // Permissions outside HIGH_RISK add nothing; if the same name appears
                        // twice in permsUpper, its label is added twice.
                        String zh = HIGH_RISK.get(perm);
                        if (zh != null) caps.add(zh);
                    }
                }
                item.add("caps", caps);
                items.add(item);
                n++;
                // For example, items with 2 and 1 labels give m = 3.
                m += caps.size();
            }
        } catch (Throwable t) {
            // 永不 hard-fail：保留已處理的部分
            System.err.println("[priority] 優先處理區略過：" + t);
        }
        node.addProperty("n", n);
        node.addProperty("m", m);
        node.add("items", items);
        return node;
    }
}
