/*
 * Reads the per-app entries from report.json and checks each app against four risk conditions. It
 * also picks out apps installed outside the recognised stores. The results are spliced into
 * report.html as two marked sections, or returned as a summary JSON string. The flow is: enhance
 * calls buildSections, which calls appsOf and App.of for each entry, then evaluateApp and
 * evaluateSideload, then sorts and renders. summaryJson repeats the same evaluation and sorting
 * without touching any file. The only shared state is the constant tables filled in the static
 * initializers, which are read and never changed after class load.
 */
package app.noir.cli;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 權限風險條件規則（permflag）：讀取輸出目錄的 report.json 評估各 App，再把側載清單與
 * 特別注意兩個 section 以字串拼接方式 <b>插入</b> report.html（位置：第一個
 * <code>&lt;section&gt;</code> 之前；找不到時退而插在 <code>&lt;footer&gt;</code> 之前）。
 * 報告其餘內容原樣保留。
 *
 * <p>規則：
 * <ol>
 *   <li>排除系統 App（system=true）。</li>
 *   <li>風險條件（命中 ≥3 = 高度注意、2 = 特別注意，未達 2 項不上報）：
 *     <ol>
 *       <li>非 Play 商店安裝</li>
 *       <li>掌握 ≥5 類敏感資料</li>
 *       <li>持有高危高授權權限</li>
 *       <li>上傳端點存疑：有端點，且廠商不明<b>或</b>端點網域不在內建知名廠商白名單</li>
 *     </ol>
 *   </li>
 *   <li>理由句 = 事實句 + 硬註記「建議檢查或移除」，由結構化欄位組出，
 *       不得含 {@link #BANNED_WORDS} 中的詞。事實句開頭固定「這個 App 不是系統程式」；
 *       提及檔案/媒體權限時一律展開明說其意義（如「能讀取整支手機的檔案與媒體」）。</li>
 *   <li>端點存疑時列出最多 2 個不在白名單的主機：「連線的主機有查不到來源的位址（…）」。</li>
 *   <li><b>中性註記</b>：知名 App + 只命中 permission+endpoint + 非側載
 *       + 無 {@link #NEUTRAL_BLOCKERS} 權限 → 改寫為「〈App〉 App 調用的權限較多（…），屬正常現象。」，
 *       level 與上報資格、排序一律不變。</li>
 *   <li>側載清單：非系統、非正規商店安裝，且安裝來源為 Android 安裝程式（APK 側載）
 *       或查不到（廠商不是 OEM 原廠）時無條件列出。具備 {@link #FATAL_CAPABILITIES}
 *       之一者為最高警示，其餘為一般。</li>
 * </ol>
 **/
public final class PermFlag {

    /** 規則版本。 */
    public static final String RULE_VERSION = "v1";

    /** 增補片段的標記；report.html 已含此標記即不重複增補。 */
    static final String MARKER = "data-permflag";

    /**
     * The data condition is met when the count is at least this value: an app with 4 data types
     * misses it and one with 5 hits it.
     */
    private static final int DATA_TYPE_MIN = 5;

    /**
     * Compared after lower-casing. Any other installer, including the other stores listed in
     * STORE_INSTALLERS, still counts as an installer hit in evaluateApp, although sideloadKind
     * does not treat those stores as a sideload.
     */
    private static final String PLAY_STORE_INSTALLER = "com.android.vending";

    /**
     * This is the only installer value that sideloadKind classifies as the "apk" kind.
     */
    private static final String SIDELOAD_APK_INSTALLER = "com.google.android.packageinstaller";

    /** 高危高授權權限 → 白話描述。 */
    private static final LinkedHashMap<String, String> HIGH_RISK_PERMISSIONS = new LinkedHashMap<>();
    static {
        // The map keeps insertion order, but evaluateApp sorts the matched keys alphabetically. So
        // with READ_SMS and ACCESS_BACKGROUND_LOCATION both present, the background-location label
        // comes first in the reason.
        HIGH_RISK_PERMISSIONS.put("SYSTEM_ALERT_WINDOW", "在其他畫面上方顯示畫面");
        HIGH_RISK_PERMISSIONS.put("REQUEST_INSTALL_PACKAGES", "安裝其他應用程式");
        HIGH_RISK_PERMISSIONS.put("READ_SMS", "讀簡訊");
        HIGH_RISK_PERMISSIONS.put("SEND_SMS", "發送簡訊");
        // Keys are matched by whole-string equality against the upper-cased permission entries, so
        // a matching entry in report.json must be the bare name exactly as written here.
        HIGH_RISK_PERMISSIONS.put("FOREGROUND_SERVICE_MEDIA_PROJECTION", "錄下螢幕畫面");
        HIGH_RISK_PERMISSIONS.put("ACCESS_BACKGROUND_LOCATION", "在背景定位");
        HIGH_RISK_PERMISSIONS.put("MANAGE_EXTERNAL_STORAGE", "讀取與管理手機裡所有檔案");
        HIGH_RISK_PERMISSIONS.put("QUERY_ALL_PACKAGES", "列出手機上全部已安裝的應用");
    }

    /** 檔案/媒體權限：不算命中條件，但出現時在理由句裡以 {@link #FILE_MEDIA_CLAUSE} 說清楚
     *  （MANAGE_EXTERNAL_STORAGE 已列於高危權限時不重複）。 */
    private static final java.util.Set<String> FILE_MEDIA_PERMISSIONS =
            new java.util.LinkedHashSet<>(Arrays.asList("READ_EXTERNAL_STORAGE",
                    "WRITE_EXTERNAL_STORAGE", "READ_MEDIA_IMAGES", "READ_MEDIA_VIDEO",
                    "READ_MEDIA_AUDIO", "MANAGE_EXTERNAL_STORAGE"));

    /** 知名廠商根網域白名單。命中判定：host == d 或 host 以 ".d" 結尾。 */
    private static final List<String> KNOWN_VENDOR_DOMAINS = Arrays.asList(
            // 手機原廠
            "xiaomi.com", "miui.com", "mi.com", "xiaomi.net", "heytap.com", "heytapmobi.com", "oppomobile.com", "coloros.com", "oplus.com", "nearme.com", "wanyol.com",
            "vivo.com.cn", "vivo.com", "iqoo.com", "huawei.com", "hicloud.com", "hihonor.com", "samsung.com", "samsungapps.com",
            // 中國常見
            "qq.com", "tencent.com", "tencent-cloud.net", "weixin.qq.com", "alibaba.com", "aliyun.com", "taobao.com", "tmall.com",
            "amap.com", "ucweb.com", "uc.cn", "alipay.com", "baidu.com", "bdstatic.com", "bcebos.com", "bytedance.com", "bytcdn.com",
            "zijieapi.com", "snssdk.com", "toutiao.com", "tiktokv.com", "pangle.io", "oceanengine.com",
            // Google / 跨國
            "google.com", "googleapis.com", "gstatic.com", "youtube.com", "android.com", "facebook.com", "facebook.net",
            "instagram.com", "fb.com", "whatsapp.com",
            // 其他常見 App/服務
            "meituan.com", "dianping.com", "sankuai.com", "pinduoduo.com", "yangkeduo.com", "jd.com", "360buy.com", "bilibili.com", "hdslb.com",
            "kuaishou.com", "gifshow.com", "weibo.com", "weibo.cn", "sina.com.cn", "sogou.com", "sogoucdn.com", "iflytek.com", "voicecloud.cn",
            "netease.com", "163.com", "126.net", "mihoyo.com", "unionpay.com", "95516.com",
            // 分析 / 推播 / 錯誤回報（常見內嵌服務）
            "umeng.com", "umengcloud.com", "firebase.com", "firebaseio.com", "crashlytics.com",
            // 微軟 / Apple / AWS / CDN
            "microsoft.com", "live.com", "office.com", "office365.com", "windows.net", "apple.com", "icloud.com", "cdn-apple.com",
            "amazon.com", "amazonaws.com", "ssl-images-amazon.com", "cloudflare.com",
            // 其他常見服務
            "github.com", "githubusercontent.com", "gitlab.com", "spotify.com", "netflix.com", "twitter.com", "x.com", "telegram.org",
            "linkedin.com", "reddit.com", "dropbox.com", "zoom.us", "slack.com", "adobe.com", "oracle.com", "salesforce.com", "wordpress.com");

    /** 禁用詞：理由句含其一即拋例外。 */
    private static final List<String> BANNED_WORDS = Arrays.asList(
            "\u6728\u99AC", "\u60E1\u610F", "\u76DC\u9818", "\u75C5\u6BD2", "\u5F8C\u9580");

    /** 知名產品：只命中 permission+endpoint 者改用中性註記。
     * key=包名前綴、value=品牌名。等級與排序不變。 */
    private static final LinkedHashMap<String, String> KNOWN_APPS = new LinkedHashMap<>();
    static {
        // The trailing dot in the key means the prefix matches only packages under that namespace,
        // not a longer sibling name that merely starts with the same letters.
        KNOWN_APPS.put("com.facebook.", "臉書系列");
    }

    /** 無法辨識（或沒有）安裝來源的 installer 值 → 廠商不是 OEM 原廠時視為來源不明的側載。 */
    private static final java.util.Set<String> UNKNOWN_INSTALLERS = new java.util.LinkedHashSet<>(Arrays.asList(
            "", "null", "none", "unknown", "-", "com.android.unknown"));

    /** 正規商店的 installer：從這些來源安裝的不算側載。 */
    private static final java.util.Set<String> STORE_INSTALLERS = new java.util.LinkedHashSet<>(Arrays.asList(
            PLAY_STORE_INSTALLER, "com.xiaomi.mipicks", "com.xiaomi.market", "com.xiaomi.discover",
            "com.miui.mipicks", "com.android.vending.old", "com.huawei.appmarket", "com.heytap.market",
            "com.oppo.market", "com.bbk.appstore", "com.vivo.appstore", "com.sec.android.app.samsungapps",
            "com.amazon.venezia"));

    /** 已知原廠詞：vendor 命中其一即視為 OEM 原廠。 */
    private static final java.util.Set<String> OEM_VENDORS = new java.util.LinkedHashSet<>(Arrays.asList(
            "xiaomi", "miui", "mi", "redmi", "poco", "oppo", "oneplus", "realme", "heytap",
            "oplus", "vivo", "iqoo", "huawei", "honor", "samsung", "galaxy", "google", "pixel",
            "asus", "lg", "sony", "motorola", "lenovo", "zte", "meizu", "coolpad"));

    /** 致命能力 → 白話描述。側載 App 具備其一即為最高警示。 */
    private static final LinkedHashMap<String, String> FATAL_CAPABILITIES = new LinkedHashMap<>();
    static {
        // Order matters: evaluateSideload uses the description of the first capability found as
        // the only capability clause in its reason sentence.
        FATAL_CAPABILITIES.put("BIND_ACCESSIBILITY_SERVICE",
                "具備無障礙服務能力，可以讀取你的螢幕內容並代替你操作");
        FATAL_CAPABILITIES.put("FOREGROUND_SERVICE_MEDIA_PROJECTION", "可以錄下你的螢幕畫面");
        FATAL_CAPABILITIES.put("SYSTEM_ALERT_WINDOW", "可以在其他畫面上方顯示畫面");
        FATAL_CAPABILITIES.put("READ_SMS", "可以讀你的簡訊");
    }

    /** 中性註記的封鎖集：含其一即不套中性語句。 */
    private static final java.util.Set<String> NEUTRAL_BLOCKERS = new java.util.LinkedHashSet<>(Arrays.asList(
            "BIND_ACCESSIBILITY_SERVICE", "READ_SMS", "FOREGROUND_SERVICE_MEDIA_PROJECTION"));

    /**
     * Appended only when MANAGE_EXTERNAL_STORAGE is not among the high-risk hits, because that
     * permission's own label already says the same thing.
     */
    private static final String FILE_MEDIA_CLAUSE = "能讀取整支手機的檔案與媒體";

    /**
     * A sideload with this level also gets the "high" badge class and sorts ahead of the ordinary
     * ones.
     */
    private static final String FATAL_LEVEL = "最高警示";
    private static final String SIDELOAD_LEAD = "這些 App 不是從商店裝的，請逐一確認你認識它。";

    /**
     * Only static methods are used, so no instance is ever created.
     */
    private PermFlag() {}

    /**
     * 收尾增補：以輸出目錄的 report.json 為輸入，套完規則後把 section 插進 report.html。
     * report.html 已含 {@link #MARKER} 即跳過。report.json 不改動。
     *
     * <p>出錯不得影響主流程：整段包 try/catch，任何例外只印一行、不往外拋。
     *
     * @param outDir 輸出目錄（含 report.json + report.html）
     */
    public static void enhance(File outDir) {
        // The catch takes every Throwable: an IO error, malformed JSON, or the
        // IllegalStateException from assertReasonClean. Each prints one stderr line and leaves
        // report.html exactly as it was.
        try {
            if (outDir == null) return;
            File jsonFile = new File(outDir, "report.json");
            File htmlFile = new File(outDir, "report.html");
            // Both files must exist as regular files, or nothing is done.
            if (!jsonFile.isFile() || !htmlFile.isFile()) return;

            String html = new String(Files.readAllBytes(htmlFile.toPath()), StandardCharsets.UTF_8);
            // Each inserted section carries the MARKER attribute, so a second run finds it here
            // and does not insert the sections again.
            if (html.contains(MARKER)) return; // 已增補過即跳過

            JsonObject report = JsonParser.parseString(
                    new String(Files.readAllBytes(jsonFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            String snippet = buildSections(report);
            if (snippet == null || snippet.isEmpty()) return;

            // 錨點：第一個 <section> 之前；其次 <footer> 之前。
            int idx = html.indexOf("<section>");
            // Matches only the exact text "<section>" with no attributes; a section tag that has
            // attributes is not taken as the anchor.
            if (idx < 0) idx = html.indexOf("<footer>");
            if (idx < 0) return; // 找不到安全插入點 → 不硬改，直接略過

            // The snippet goes immediately before the anchor, and the whole file is rewritten as
            // UTF-8.
            String out = html.substring(0, idx) + snippet + html.substring(idx);
            Files.write(htmlFile.toPath(), out.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            System.err.println("[permflag] 報告增補略過：" + t);
        }
    }

    // ---------------- 資料模型 ----------------

    /** 單一 App 的結構化欄位；vendor/dataTypes/permissions/endpoints 缺欄位一律視為空/未知。 */
    static final class App {
        /**
         * The package name is read from "package" first and from "pkg" when that is blank; it
         * stays "" when both are missing.
         */
        String pkg = "";
        boolean system;
        int score;
        String installer = "";
        String vendor = "";          // "" 或 "unknown" 一律當作未知
        int dataTypeCount;           // dataTypeKeys 為空或缺少時退到 dataTypes
        boolean hasEndpoints;        // endpoints 為非空陣列 → 評估主機
        List<String> permsUpper = new ArrayList<>();
        List<String> endpointHosts = new ArrayList<>();  // 原始順序，不去重
        List<String> unknownHosts = new ArrayList<>();   // 不在知名廠商白名單者（原始順序，顯示取前 2）
        /**
         * Set last in of(), after vendor has been normalised. An empty vendor or "unknown" in any
         * letter case counts as unknown.
         */
        boolean vendorUnknown;

        /**
         * Missing or wrongly typed fields fall back to defaults: a non-primitive score gives 0,
         * and a missing system flag gives false. Endpoint hosts are collected only when the
         * endpoints array is non-empty.
         */
        static App of(JsonObject o) {
            App a = new App();
            a.pkg = norm(str(o, "package", ""));
            if (a.pkg.isEmpty()) a.pkg = norm(str(o, "pkg", ""));
            a.system = bool(o, "system");
            a.score = o.has("score") && o.get("score").isJsonPrimitive() ? o.get("score").getAsInt() : 0;
            a.installer = norm(str(o, "installer", ""));
            // A JSON null vendor becomes "", which makes vendorUnknown true further down.
            a.vendor = (o.has("vendor") && !o.get("vendor").isJsonNull())
                    ? norm(o.get("vendor").getAsString()) : "";
            a.dataTypeCount = dataTypeCount(o);
            a.hasEndpoints = o.has("endpoints") && o.get("endpoints").isJsonArray()
                    && o.getAsJsonArray("endpoints").size() > 0;
            if (o.has("permissions") && o.get("permissions").isJsonArray()) {
                for (JsonElement e : o.getAsJsonArray("permissions")) {
                    // Any primitive is accepted through getAsString, so a numeric entry becomes
                    // its digits. Upper-casing with Locale.ROOT keeps the comparison independent
                    // of the default locale.
                    if (e.isJsonPrimitive()) a.permsUpper.add(e.getAsString().toUpperCase(Locale.ROOT));
                }
            }
            if (a.hasEndpoints) {
                // Blank or non-string entries are skipped, and so are entries whose parsed host is
                // empty.
                for (JsonElement e : o.getAsJsonArray("endpoints")) {
                    if (!e.isJsonPrimitive()) continue;
                    String t = e.getAsString().trim();
                    if (t.isEmpty()) continue;
                    String host = hostOf(t);
                    if (!host.isEmpty()) a.endpointHosts.add(host);
                }
                // Duplicates are kept. If one unlisted host appears twice, it can fill both sample
                // slots in the reason.
                for (String h : a.endpointHosts) if (!isKnownHost(h)) a.unknownHosts.add(h);
            }
            a.vendorUnknown = a.vendor.isEmpty() || a.vendor.equalsIgnoreCase("unknown");
            return a;
        }
    }

    /** evaluateApp 的結果。hits：data/permission/installer/endpoint 依固定順序。 */
    static final class Result {
        /**
         * A null level means the app is not reported. excludedReason then says why: "system" or
         * "below_threshold". reasonHtml is set only for reported apps.
         */
        String pkg, installer, vendor, level, excludedReason, reason, reasonHtml;
        boolean system, neutral;
        int score, dataTypeCount;
        List<String> hits = new ArrayList<>();

    }

    /** 側載標記結果（非系統且安裝來源為側載者才有）。 */
    static final class Sideload {
        /**
         * sourceKey is "apk" or "unknown" and drives the per-kind counts. source is the readable
         * label shown in the table.
         */
        String pkg, installer, vendor, reason, level, source, sourceKey;
        boolean system, fatal;
        int score;
        List<String> capabilities = new ArrayList<>();
    }

    // ---------------- helpers ----------------

    static String norm(String v) { return v == null ? "" : v.trim(); }

    /**
     * Arrays, objects and JSON null all return the default, so callers get a plain string or the
     * fallback.
     */
    private static String str(JsonObject o, String k, String def) {
        return (o.has(k) && !o.get(k).isJsonNull() && o.get(k).isJsonPrimitive())
                ? o.get(k).getAsString() : def;
    }

    private static boolean bool(JsonObject o, String k) {
        // A missing or non-primitive value gives false. A string primitive is parsed by Gson, so
        // "true" in any letter case counts.
        return o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsBoolean();
    }

    /** dataTypeKeys（非空陣列）優先；否則退到 dataTypes；都沒有即 0。 */
    static int dataTypeCount(JsonObject o) {
        // Example: dataTypeKeys is [] and dataTypes has 3 items, giving 3. If dataTypeKeys has 6
        // items, it gives 6 whatever dataTypes holds.
        if (o.has("dataTypeKeys") && o.get("dataTypeKeys").isJsonArray()) {
            JsonArray a = o.getAsJsonArray("dataTypeKeys");
            if (a.size() > 0) return a.size();
        }
        if (o.has("dataTypes") && o.get("dataTypes").isJsonArray()) return o.getAsJsonArray("dataTypes").size();
        return 0;
    }

    /** 取主機：剝 scheme、自 / ? # 截斷、去 userinfo、自第一個 : 截 port、小寫。 */
    static String hostOf(String raw) {
        String t = raw.trim();
        int s = t.indexOf("://");
        if (s >= 0) t = t.substring(s + 3);
        int end = t.length();
        // The earliest of "/", "?" and "#" ends the authority part, whichever of them comes first.
        for (char c : new char[]{'/', '?', '#'}) {
            int i = t.indexOf(c);
            if (i >= 0 && i < end) end = i;
        }
        String netloc = t.substring(0, end);
        // lastIndexOf is used so that everything up to the final "@" is dropped as userinfo.
        int at = netloc.lastIndexOf('@');
        if (at >= 0) netloc = netloc.substring(at + 1);
        int colon = netloc.indexOf(':');
        if (colon >= 0) netloc = netloc.substring(0, colon);
        return netloc.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * With a listed entry d equal to "example.com", both "example.com" and "api.example.com"
     * match. "badexample.com" does not match, because the suffix test requires a leading dot.
     */
    static boolean isKnownHost(String host) {
        String h = host.toLowerCase(Locale.ROOT);
        while (h.endsWith(".")) h = h.substring(0, h.length() - 1);   // 尾部絕對點正規化
        for (String known : KNOWN_VENDOR_DOMAINS) {
            if (h.equals(known) || h.endsWith("." + known)) return true;
        }
        return false;
    }

    /** 廠商判定是否屬「已知 OEM 原廠」（見 sideloadKind / evaluateSideload）。 */
    static boolean isOemVendor(App a) {
        // A vendor counts as OEM when it equals an entry, starts with an entry, or contains an
        // entry as a whitespace-separated word. Empty or "unknown" never matches.
        String v = a.vendor.toLowerCase(Locale.ROOT);
        if (v.isEmpty() || v.equals("unknown")) return false;
        for (String oem : OEM_VENDORS) {
            if (v.equals(oem) || v.startsWith(oem) || Arrays.asList(v.split("\\s+")).contains(oem)) return true;
        }
        return false;
    }

    /** 無障礙服務能力判定：permsUpper 含 BIND_ACCESSIBILITY_SERVICE。 */
    static boolean accessibilityCapability(App a) {
        return a.permsUpper.contains("BIND_ACCESSIBILITY_SERVICE");
    }

    /** 側載致命能力清單（FATAL_CAPABILITIES 順序）。 */
    static List<String> fatalCapabilities(App a) {
        List<String> caps = new ArrayList<>();
        // Capabilities come out in FATAL_CAPABILITIES insertion order, so the accessibility
        // capability is first whenever it is present.
        for (String p : FATAL_CAPABILITIES.keySet()) if (a.permsUpper.contains(p)) caps.add(p);
        if (!caps.contains("BIND_ACCESSIBILITY_SERVICE") && accessibilityCapability(a)) {
            caps.add(0, "BIND_ACCESSIBILITY_SERVICE"); // 無障礙能力放最前
        }
        return caps;
    }

    /** 側載類別："apk"（APK 側載）/"unknown"（來源不明）/ null（非側載，含系統 App）。 */
    static String sideloadKind(App a) {
        // Tests run in a fixed order: system app, known store, the package-installer value, then
        // the unknown-installer list. An installer name that is in none of these lists returns
        // null, so it is not treated as a sideload.
        if (a.system) return null;
        String inst = a.installer.toLowerCase(Locale.ROOT);
        if (STORE_INSTALLERS.contains(inst)) return null;                         // 正規商店
        if (inst.equals(SIDELOAD_APK_INSTALLER)) return "apk";                    // Android 套件安裝程式
        if (UNKNOWN_INSTALLERS.contains(inst)) {
            // With an empty or unrecognised installer, an OEM vendor is treated as preinstalled
            // rather than sideloaded.
            return isOemVendor(a) ? null : "unknown";                             // OEM 原廠 → 不算側載
        }
        return null;
    }

    /** 評估單一 App：命中條件計數 → 排除/分級 → 理由句 → 理由字面審查。 */
    static Result evaluateApp(App a) {
        // Hits are counted even for system apps. The system check only decides the level
        // afterwards.
        Result r = new Result();
        r.pkg = a.pkg; r.system = a.system; r.score = a.score; r.installer = a.installer;
        r.vendor = a.vendor; r.dataTypeCount = a.dataTypeCount;

        List<String> perms = new ArrayList<>();
        for (String p : HIGH_RISK_PERMISSIONS.keySet()) if (a.permsUpper.contains(p)) perms.add(p);
        // Sorting makes the permission labels come out in a stable alphabetical order of
        // permission names.
        Collections.sort(perms); // 命中的高危權限依字母排序

        if (a.dataTypeCount >= DATA_TYPE_MIN) r.hits.add("data");
        if (!perms.isEmpty()) r.hits.add("permission");
        // An empty installer also differs from the Play value, so apps with no recorded installer
        // get this hit too.
        if (!a.installer.toLowerCase(Locale.ROOT).equals(PLAY_STORE_INSTALLER)) r.hits.add("installer");
        // endpoint：有端點，且廠商不明或有不在白名單的主機
        if (a.hasEndpoints && (a.vendorUnknown || !a.unknownHosts.isEmpty())) r.hits.add("endpoint");

        // Hits are always appended in the order data, permission, installer, endpoint, and none
        // appears twice. So a count of 3 or 4 gives 高度注意 and exactly 2 gives 特別注意.
        if (a.system) {
            r.level = null; r.excludedReason = "system";
        } else if (r.hits.size() >= 3) {
            r.level = "高度注意"; r.excludedReason = null;
        } else if (r.hits.size() == 2) {
            r.level = "特別注意"; r.excludedReason = null;
        } else {
            r.level = null; r.excludedReason = "below_threshold";
        }

        if (r.level != null) {
            // 中性註記：知名 App、只命中 permission+endpoint、非側載、無封鎖集權限
            r.neutral = isKnownApp(a.pkg) && onlyPermissionEndpoint(r.hits)
                    && sideloadKind(a) == null && !neutralBlocked(a);
            if (r.neutral) {
                r.reason = composeNeutralReason(a, perms);
                // The neutral sentence has no red highlighting, so its HTML form is just the
                // escaped plain text.
                r.reasonHtml = esc(r.reason);
            } else {
                r.reason = composeReason(a, r.hits, perms);
                // The plain form goes to summaryJson and the banned-word check; the HTML form is
                // used only in the table cell.
                r.reasonHtml = composeReason(a, r.hits, perms, true);
            }
            // Only the plain text is checked. The exception propagates through buildSections, and
            // enhance's catch then skips the whole insertion.
            assertReasonClean(r.reason, r.pkg);
        }
        return r;
    }

    // ---------------- 中性註記 ----------------

    static boolean isKnownApp(String pkg) {
        // Returns false for a null pkg; App.of itself only produces non-null package names.
        for (String prefix : KNOWN_APPS.keySet()) if (pkg != null && pkg.startsWith(prefix)) return true;
        return false;
    }

    static boolean neutralBlocked(App a) {
        for (String p : NEUTRAL_BLOCKERS) if (a.permsUpper.contains(p)) return true;
        return false;
    }

    private static boolean onlyPermissionEndpoint(List<String> hits) {
        // Because hits has no duplicates, the size check plus the loop means both permission and
        // endpoint are present and nothing else.
        if (hits.size() < 2) return false;
        for (String h : hits) {
            if (!"permission".equals(h) && !"endpoint".equals(h)) return false;
        }
        return true;
    }

    /** 中性語句：結構固定；檔案/媒體權限出現時明說其意義。 */
    static String composeNeutralReason(App a, List<String> permHits) {
        // Example: permHits [READ_SMS] plus a READ_MEDIA_IMAGES permission, for a package under a
        // listed prefix, gives "<brand> App 調用的權限較多（讀簡訊、能讀取整支手機的檔案與媒體），屬正常現象。". With no labels at
        // all, the parenthesis is omitted.
        List<String> labels = new ArrayList<>();
        for (String p : permHits) labels.add(HIGH_RISK_PERMISSIONS.get(p));
        boolean fileMedia = false;
        for (String p : a.permsUpper) if (FILE_MEDIA_PERMISSIONS.contains(p)) { fileMedia = true; break; }
        if (fileMedia && !permHits.contains("MANAGE_EXTERNAL_STORAGE")) labels.add(FILE_MEDIA_CLAUSE);
        String brand = "知名 App";
        // The first matching prefix in KNOWN_APPS order supplies the brand. The default is used
        // only if none matches, and evaluateApp calls this only after isKnownApp has found a
        // match.
        for (Map.Entry<String, String> e : KNOWN_APPS.entrySet()) {
            if (a.pkg.startsWith(e.getKey())) { brand = e.getValue(); break; }
        }
        return brand + " App 調用的權限較多"
                + (labels.isEmpty() ? "" : "（" + join(labels, "、") + "）") + "，屬正常現象。";
    }

    /**
     * 由結構化欄位組理由句：事實句＋硬註記「建議檢查或移除」。
     * 首句固定「這個 App 不是系統程式」。
     * html=true 時風險事實反紅（<b style="color:var(--red)">）；註腳為常數、不需 escape。
     */
    static String composeReason(App a, List<String> hits, List<String> permHits) {
        return composeReason(a, hits, permHits, false);
    }

    /**
     * Example: 6 data types, READ_SMS, a non-Play installer, an empty vendor and unlisted hosts
     * [a.x, b.y, c.z] give "這個 App 不是系統程式，卻拿了 6 類敏感資料權限，還能讀簡訊，而且不是從 Play
     * 商店安裝的，廠商不明，連線的主機有查不到來源的位址（a.x、b.y），建議檢查或移除。".
     */
    static String composeReason(App a, List<String> hits, List<String> permHits, boolean html) {
        List<String> parts = new ArrayList<>();
        parts.add("這個 App 不是系統程式");
        if (hits.contains("data")) parts.add("卻拿了 " + a.dataTypeCount + " 類敏感資料權限");
        if (hits.contains("permission")) {
            List<String> labels = new ArrayList<>();
            for (String p : permHits) labels.add(HIGH_RISK_PERMISSIONS.get(p));
            parts.add("還能" + riskHot(html, join(labels, "、")));
        }
        // 檔案/媒體權限不算命中，但出現時一併說清楚（一律展開明說，不丟權限名）
        boolean fileMedia = false;
        for (String p : a.permsUpper) if (FILE_MEDIA_PERMISSIONS.contains(p)) { fileMedia = true; break; }
        // The file/media clause is added even when no condition was hit by it, but it is skipped
        // when MANAGE_EXTERNAL_STORAGE already appears among the labels.
        if (fileMedia && !permHits.contains("MANAGE_EXTERNAL_STORAGE")) parts.add(riskHot(html, FILE_MEDIA_CLAUSE));
        if (hits.contains("installer")) parts.add("而且不是從 Play 商店安裝的");
        // This clause depends on the vendor alone, not on the hits, so it can appear even when the
        // endpoint condition was not met.
        if (a.vendorUnknown) parts.add("廠商不明");
        if (hits.contains("endpoint")) {
            // The sample is empty when the endpoint hit came only from an unknown vendor with all
            // hosts listed; the else branch then omits the parenthesis.
            List<String> shown = a.unknownHosts.subList(0, Math.min(2, a.unknownHosts.size()));
            if (!shown.isEmpty()) {
                String sample = join(shown, "、");
                // Hosts come from report.json, so they are escaped in HTML mode. The plain form
                // keeps them as they are.
                parts.add("連線的主機有查不到來源的位址（" + (html ? esc(sample) : sample) + "）");
            } else {
                parts.add("連線的主機有查不到來源的位址");
            }
        }
        parts.add("建議檢查或移除");
        return join(parts, "，") + "。";
    }

    /** 風險事實反紅：html=true 時以紅字標出並 escape。 */
    private static String riskHot(boolean html, String s) {
        // The text is escaped before it is wrapped, so only the b tag itself is live markup.
        return html ? "<b style=\"color:var(--red);font-weight:700\">" + esc(s) + "</b>" : s;
    }

    /** 理由字面審查：含禁用詞即拋，不靜默略過。 */
    static void assertReasonClean(String reason, String pkg) {
        // Each banned word is searched for as a plain substring. The first one found throws,
        // naming the word and the package.
        for (String w : BANNED_WORDS) {
            if (reason.contains(w)) {
                throw new IllegalStateException("理由句含禁用詞「" + w + "」（" + pkg + "）：" + reason);
            }
        }
    }

    /** 側載評估：非側載回 null；具致命能力→最高警示，否則一般。 */
    static Sideload evaluateSideload(App a) {
        // System apps, store installs and unrecognised installer names are all filtered out by
        // sideloadKind, so null comes back here.
        String kind = sideloadKind(a);
        if (kind == null) return null;
        Sideload s = new Sideload();
        s.pkg = a.pkg; s.system = a.system; s.installer = a.installer; s.vendor = a.vendor; s.score = a.score;
        List<String> caps = fatalCapabilities(a);
        s.capabilities = caps;
        s.fatal = !caps.isEmpty();
        s.level = s.fatal ? FATAL_LEVEL : "一般";
        if (kind.equals("apk")) { s.source = "APK 側載（Android 安裝程式）"; s.sourceKey = "apk"; }
        else { s.source = "來源不明（安裝來源查不到）"; s.sourceKey = "unknown"; }

        List<String> parts = new ArrayList<>();
        parts.add("不是從商店安裝的，安裝來源是" + s.source);
        // For the "unknown" kind an OEM vendor never reaches this point, so the test only matters
        // for "apk" sideloads whose vendor is an OEM.
        if (!isOemVendor(a)) parts.add("廠商不明"); // OEM 原廠不算廠商不明
        if (s.fatal) {
            // Only the first capability's description goes into the sentence. The table lists all
            // capability names on a separate line.
            parts.add(FATAL_CAPABILITIES.get(caps.get(0)));
            parts.add("建議逐一確認，不認識就移除");
        } else {
            parts.add("請確認你認識它");
        }
        s.reason = join(parts, "，") + "。";
        assertReasonClean(s.reason, s.pkg);
        return s;
    }

    /**
     * An empty list gives "". A single item gives that item with no separator.
     */
    static String join(List<String> items, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) { if (i > 0) sb.append(sep); sb.append(items.get(i)); }
        return sb.toString();
    }

    // ---------------- 報告 → App 模型（讀 report.json 的 apps[]） ----------------

    static List<App> appsOf(JsonObject report) {
        // A missing or non-array "apps" gives an empty list, and non-object entries are skipped
        // without error.
        List<App> out = new ArrayList<>();
        if (report.has("apps") && report.get("apps").isJsonArray()) {
            for (JsonElement e : report.getAsJsonArray("apps")) {
                if (e.isJsonObject()) out.add(App.of(e.getAsJsonObject()));
            }
        }
        return out;
    }

    // ---------------- section 產生 ----------------

    /**
     * 產生兩個 section 的 HTML（側載清單在前、特別注意在後），用 {@link #MARKER} 標記，
     * 結尾附一行統計註解。
     */
    public static String buildSections(JsonObject report) {
        // Each App is evaluated twice, once as a risk result and once as a sideload candidate. The
        // two lists are independent, so one package can appear in both sections.
        List<App> apps = appsOf(report);
        List<Result> results = new ArrayList<>();
        for (App a : apps) results.add(evaluateApp(a));

        List<Result> flagged = new ArrayList<>();
        for (Result r : results) if (r.level != null) flagged.add(r);
        // 高度注意優先；再 score 降冪、再 pkg
        flagged.sort(Comparator.<Result>comparingInt(r -> r.level.equals("高度注意") ? 0 : 1)
                .thenComparing((Result r) -> -r.score).thenComparing(r -> r.pkg));

        List<Sideload> sideloads = new ArrayList<>();
        for (App a : apps) {
            Sideload s = evaluateSideload(a);
            if (s != null) sideloads.add(s);
        }
        // 致命(0)優先於一般(1)；再 score 降冪、再 pkg
        sideloads.sort(Comparator.<Sideload>comparingInt(s -> s.fatal ? 0 : 1)
                .thenComparing((Sideload s) -> -s.score).thenComparing(s -> s.pkg));

        // Counted over all results, including apps with below-threshold hits.
        int systemExcluded = 0;
        for (Result r : results) if (r.system) systemExcluded++;

        StringBuilder sb = new StringBuilder();
        sb.append(renderSideloadSection(apps.size(), sideloads));
        sb.append(renderWatchSection(flagged));
        // Appends an HTML comment with the rule version and the four counts after both sections.
        sb.append("<!-- permflag ").append(RULE_VERSION)
          .append(" total=").append(results.size())
          .append(" system_excluded=").append(systemExcluded)
          .append(" flagged=").append(flagged.size())
          .append(" sideload=").append(sideloads.size())
          .append(" -->\n");
        return sb.toString();
    }

    /** 側載 section：無條件列出非系統側載（不套高/特過濾、不排除知名產品）。 */
    private static String renderSideloadSection(int total, List<Sideload> sideloads) {
        int nApk = 0, nUnk = 0, nFatal = 0;
        for (Sideload s : sideloads) {
            // Any sourceKey other than "apk" is counted as source unknown; evaluateSideload only
            // sets "apk" or "unknown".
            if ("apk".equals(s.sourceKey)) nApk++; else nUnk++;
            if (s.fatal) nFatal++;
        }
        StringBuilder sb = new StringBuilder();
        // The MARKER attribute on this tag is what enhance looks for to avoid inserting twice.
        sb.append("<section ").append(MARKER).append("=\"").append(RULE_VERSION).append("\">\n");
        sb.append("  <h2>側載 App 清單</h2>\n");
        sb.append("  <p>").append(esc(SIDELOAD_LEAD)).append("</p>\n");
        if (sideloads.isEmpty()) {
            sb.append("  <p class=\"dim\">這份報告沒有側載或來源不明的 App。</p>\n");
        } else {
            sb.append("  <p class=\"dim\">共 ").append(sideloads.size())
              .append(" 支（APK 側載 ").append(nApk).append(" 支、來源不明 ").append(nUnk)
              .append(" 支、最高警示 ").append(nFatal).append(" 支）</p>\n");
            sb.append("  <table class=\"risk-table\">\n");
            sb.append("    <thead><tr><th>套件</th><th>安裝來源</th><th>廠商</th><th>等級</th><th>說明</th></tr></thead>\n");
            sb.append("    <tbody>\n");
            for (Sideload s : sideloads) {
                sb.append("      <tr><td class=\"mono\"><b>").append(esc(s.pkg)).append("</b></td>")
                  .append("<td>").append(esc(s.source)).append("</td>")
                  .append("<td>").append(esc(s.vendor.isEmpty() ? "unknown" : s.vendor)).append("</td>")
                  .append("<td><span class=\"badge ").append(s.fatal ? "high" : "low").append("\">")
                  .append(esc(s.level)).append("</span></td>")
                  .append("<td>").append(esc(s.reason));
                // Capability names are shown exactly as they are, joined with "、"; the ordinary
                // level has none.
                if (!s.capabilities.isEmpty()) {
                    sb.append("<br><span class=\"dim\">具備能力：")
                      .append(esc(join(s.capabilities, "、"))).append("</span>");
                }
                sb.append("</td></tr>\n");
            }
            sb.append("    </tbody>\n  </table>\n");
        }
        sb.append("</section>\n\n");
        return sb.toString();
    }

    /** 特別注意主表 section（沿用既有風險表類別）。 */
    private static String renderWatchSection(List<Result> flagged) {
        StringBuilder sb = new StringBuilder();
        sb.append("<section ").append(MARKER).append("=\"").append(RULE_VERSION).append("\">\n");
        sb.append("  <h2>特別注意</h2>\n");
        sb.append("  <p class=\"dim\">權限開得異常、建議逐一檢查的 App：命中 2 項＝特別注意、命中 3 項以上＝高度注意。</p>\n");
        if (flagged.isEmpty()) {
            sb.append("  <p class=\"dim\">沒有符合條件的 App。</p>\n");
        } else {
            sb.append("  <table class=\"risk-table\">\n");
            sb.append("    <thead><tr><th>套件</th><th>等級</th><th>風險分</th><th>命中條件</th><th>理由</th></tr></thead>\n");
            sb.append("    <tbody>\n");
            for (Result r : flagged) {
                // 等級紅標（中性註記除外），命中條件用白話標籤
                List<String> labels = new ArrayList<>();
                for (String h : r.hits) labels.add(hitLabel(h));
                // The badge class follows the level ("high" or "med"), while the score badge is
                // chosen separately by scoreClass.
                sb.append("      <tr><td class=\"mono\"><b>").append(esc(r.pkg)).append("</b></td>")
                  .append("<td><span class=\"badge ").append(r.level.equals("高度注意") ? "high" : "med")
                  .append("\">");
                // Neutral rows keep their badge but drop the red bold wrapper around the level
                // text.
                if (!r.neutral) sb.append("<b style=\"color:var(--red);font-weight:700\">");
                sb.append(esc(r.level));
                if (!r.neutral) sb.append("</b>");
                sb.append("</span></td>")
                  .append("<td><span class=\"badge ").append(scoreClass(r.score)).append("\">").append(r.score)
                  .append("</span></td>")
                  .append("<td>").append(esc(join(labels, "、"))).append("</td>")
                  .append("<td>").append(r.reasonHtml != null ? r.reasonHtml : esc(r.reason))
                  .append("</td></tr>\n");
            }
            sb.append("    </tbody>\n  </table>\n");
        }
        sb.append("</section>\n\n");
        return sb.toString();
    }

    /** 風險分 → 色等：≥40 high、≥20 med、其餘 low。 */
    private static String scoreClass(int s) {
        // Example: 40 gives "high", 39 and 20 give "med", and 19 and 0 give "low".
        if (s >= 40) return "high";
        if (s >= 20) return "med";
        return "low";
    }

    /** 命中條件白話標籤。 */
    private static String hitLabel(String h) {
        // An unrecognised hit key is shown as it is; evaluateApp produces only the four keys
        // handled here.
        switch (h) {
            case "data": return "敏感資料類別 ≥ 5";
            case "permission": return "握有高危能力權限";
            case "installer": return "非 Play 商店安裝";
            case "endpoint": return "上傳端點存疑";
            default: return h;
        }
    }

    /**
     * The ampersand is replaced first, so entities produced by the later replacements are not
     * escaped a second time.
     */
    static String esc(String v) {
        if (v == null) return "";
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** 摘要 JSON：計數、側載清單與上報清單。 */
    public static String summaryJson(JsonObject report) {
        // Repeats buildSections' evaluation and sort orders so that the list order matches the
        // HTML tables. The JSON text is built by hand, with js() escaping each string value.
        List<App> apps = appsOf(report);
        List<Result> results = new ArrayList<>();
        for (App a : apps) results.add(evaluateApp(a));
        List<Result> flagged = new ArrayList<>();
        for (Result r : results) if (r.level != null) flagged.add(r);
        flagged.sort(Comparator.<Result>comparingInt(r -> r.level.equals("高度注意") ? 0 : 1)
                .thenComparing((Result r) -> -r.score).thenComparing(r -> r.pkg));
        List<Sideload> sl = new ArrayList<>();
        for (App a : apps) { Sideload s = evaluateSideload(a); if (s != null) sl.add(s); }
        sl.sort(Comparator.<Sideload>comparingInt(s -> s.fatal ? 0 : 1)
                .thenComparing((Sideload s) -> -s.score).thenComparing(s -> s.pkg));

        int sysEx = 0, hi = 0, wa = 0, apk = 0, unk = 0, fatal = 0;
        for (Result r : results) if (r.system) sysEx++;
        // Every flagged result has a non-null level, so each one is counted as either high or
        // watch.
        for (Result r : flagged) if (r.level.equals("高度注意")) hi++; else wa++;
        for (Sideload s : sl) { if ("apk".equals(s.sourceKey)) apk++; else unk++; if (s.fatal) fatal++; }

        StringBuilder b = new StringBuilder();
        b.append("{\n");
        b.append("  \"rule_version\": \"").append(RULE_VERSION).append("\",\n");
        b.append("  \"counts\": {");
        b.append("\"total_apps\": ").append(results.size())
         .append(", \"system_excluded\": ").append(sysEx)
         .append(", \"flagged\": ").append(flagged.size())
         .append(", \"high\": ").append(hi)
         .append(", \"watch\": ").append(wa)
         .append(", \"sideload\": ").append(sl.size())
         .append(", \"sideload_fatal\": ").append(fatal).append("},\n");
        // sideload.counts repeats the total and fatal figures also shown in the top-level counts,
        // and adds the per-kind split.
        b.append("  \"sideload\": {\"counts\": {\"total\": ").append(sl.size())
         .append(", \"fatal\": ").append(fatal)
         .append(", \"apk\": ").append(apk).append(", \"unknown\": ").append(unk)
         .append("}, \"items\": [");
        for (int i = 0; i < sl.size(); i++) {
            Sideload s = sl.get(i);
            if (i > 0) b.append(", ");
            b.append("{\"package\": ").append(js(s.pkg)).append(", \"source\": ").append(js(s.source))
             .append(", \"fatal\": ").append(s.fatal).append(", \"capabilities\": [");
            for (int j = 0; j < s.capabilities.size(); j++) {
                if (j > 0) b.append(", ");
                b.append(js(s.capabilities.get(j)));
            }
            b.append("]}");
        }
        b.append("]},\n");
        b.append("  \"flagged\": [");
        for (int i = 0; i < flagged.size(); i++) {
            Result r = flagged.get(i);
            if (i > 0) b.append(", ");
            b.append("{\"package\": ").append(js(r.pkg)).append(", \"level\": ").append(js(r.level))
             .append(", \"hits\": [");
            for (int j = 0; j < r.hits.size(); j++) {
                if (j > 0) b.append(", ");
                b.append(js(r.hits.get(j)));
            }
            // The reason here is always the plain-text form, never reasonHtml.
            b.append("], \"reason\": ").append(js(r.reason)).append("}");
        }
        b.append("]\n}");
        return b.toString();
    }

    /** JSON 字串跳脫（本檔內部用）。 */
    private static String js(String v) {
        // A null string becomes the JSON null literal, not an empty string.
        if (v == null) return "null";
        StringBuilder s = new StringBuilder("\"");
        for (char c : v.toCharArray()) {
            switch (c) {
                case '"': s.append("\\\""); break;
                case '\\': s.append("\\\\"); break;
                case '\n': s.append("\\n"); break;
                case '\r': s.append("\\r"); break;
                case '\t': s.append("\\t"); break;
                default:
                    if (c < 0x20) s.append(String.format("\\u%04x", (int) c));
                    else s.append(c);
            }
        }
        s.append('"');
        return s.toString();
    }
}
