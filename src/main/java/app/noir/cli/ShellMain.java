/*
 * Runs a loopback-only HTTP server that serves a one-page UI and drives the existing command-line
 * tool as child processes. The flow is a device check at startup, then an `auto` scan into
 * noir-out, then HTML report generation on demand, then cleanup and rollback through the CLI or
 * adb directly. Scan and device state (stage, error code, device, child process, output tail,
 * progress counts) lives on the instance behind its monitor, and the page polls it as one JSON
 * snapshot built by stateJson. Stage moves from CHECK to READY to SCANNING, ending at DONE or
 * ERROR, and cleanup is accepted only at DONE. A noir-out/shell.url file lets a second launch
 * reuse a live instance, and a watchdog exits the process once the page stops sending heartbeats.
 */
package app.noir.cli;

import app.noir.core.platform.Platform;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 本地 shell：綁 127.0.0.1 的迷你 HTTP 伺服器，提供 shell.html，並以子行程呼叫既有 CLI
 * （devices 偵測 → auto 掃描 → report.html）；清理／復原也經由子行程或 adb 執行。
 */
public final class ShellMain {

    /**
     * Stage values are sent verbatim as "stage" in the state JSON, so the page depends on these
     * exact strings.
     */
    static final String ST_CHECK = "CHECK";
    static final String ST_READY = "READY";
    static final String ST_SCAN = "SCANNING";
    static final String ST_DONE = "DONE";
    static final String ST_ERROR = "ERROR";

    private static final Pattern ANSI = Pattern.compile("\\u001B\\[[0-9;?]*[ -/]*[@-~]");
    // scanner 進度行：「[*] packages: 119」/「[*] parsed: 119」→ 顯示真實百分比用
    private static final Pattern PKG_LINE = Pattern.compile("\\[\\*\\] packages:\\s*(\\d+)");
    /**
     * Both patterns are applied with find(), so a match can sit anywhere in a line; "[*] parsed:
     * 119" yields 119.
     */
    private static final Pattern PARSED_LINE = Pattern.compile("\\[\\*\\] parsed:\\s*(\\d+)");

    private final Gson gson = new Gson();
    /**
     * Resolved once at construction; every noir-out path and every child process working directory
     * derive from it.
     */
    private final Path cwd = Paths.get(System.getProperty("user.dir")).toAbsolutePath().normalize();
    private final String javaBin;
    private final String classPath;

    /**
     * Stays null until start() binds it, which is why shutdown checks it before stopping.
     */
    private HttpServer server;
    private String url;

    // --- guarded by `this` ---
    private String stage = ST_CHECK;
    /**
     * Set only together with stage ERROR; it is cleared whenever the stage leaves ERROR, and
     * ScanHandler reads null as "busy".
     */
    private String errorCode = null;       // no_device / unauthorized / offline / adb_missing / scan_failed
    /**
     * Replaced with a new object on each device check, even when the chosen device is unauthorized
     * or offline, so the page can still show which device failed.
     */
    private JsonObject device = null;      // {serial, model, product, state, os}（os = Android 版本＋API）
    /**
     * Only the scan process is tracked here; processes run through runCmd are not, so cancel and
     * shutdown kill the scan alone.
     */
    private Process child = null;
    private Thread outPump = null;
    private Thread errPump = null;
    /**
     * Last output lines of the scan, capped at 80 by pushTail.
     */
    private final Deque<String> tail = new ArrayDeque<>();
    /**
     * Zero means no scan is running or the scan was cancelled; stateJson then reports elapsed time
     * as 0.
     */
    private long startedAt = 0;
    /**
     * Time of the last device check, used by BootstrapHandler's 15-second recheck throttle and
     * reported as checkAgoMs.
     */
    private long checkAt = 0;
    /**
     * Sentinel for "no exit recorded yet", reported to the page as -999.
     */
    private int exitCode = Integer.MIN_VALUE;
    /**
     * Stays -1 until a matching progress line is seen; reset to -1 at the start of each scan.
     */
    private int packagesTotal = -1;        // 來自 scanner stdout「packages: N」→ 真實進度分母
    private int parsedTotal = -1;          // 來自 scanner stdout「parsed: N」→ 真實進度分子
    /**
     * Flips to true on the first heartbeat and selects which of the watchdog's two timeouts
     * applies.
     */
    private boolean pageSeen = false;

    // --- heartbeat（頁面關閉偵測） ---
    private long lastHeartbeat = 0;
    /**
     * Start time of the process, used by the watchdog's never-connected timeout.
     */
    private final long bootAt = System.currentTimeMillis();

    /**
     * Echoed to the page as "cmd"; empty until the first scan starts.
     */
    private String lastScanCmd = "";
    /**
     * Written under htmlLock rather than the instance monitor and read by stateJson, hence
     * volatile.
     */
    private volatile String htmlError = null;  // 確保報告 html 失敗原因（含空檔），null = 正常
    /**
     * Kept apart from the instance monitor so report generation, which may run up to 90 seconds,
     * does not block state polling or scans.
     */
    private final Object htmlLock = new Object();
    private volatile String openError = null;  // 開圖文報告失敗原因（給使用者看）
    /**
     * Shared by cleanup and rollback, so only one of them runs at a time; it is set and cleared
     * under the instance monitor.
     */
    private boolean cleanRunning = false;      // 清理／復原互斥
    private boolean cleaned = false;           // true = 已清理過（有 applied），復原才有意義
    /**
     * Holds the host from the last successful code inspection in doCleanup, or null when the code
     * carries none.
     */
    private volatile String pendingDns = null; // 驗證回傳的私人 DNS 主機

    /**
     * Entry point; all work happens in start() and on server and helper threads afterwards.
     */
    public static void main(String[] args) throws Exception {
        new ShellMain().start();
    }

    /**
     * Resolves the java binary of the current runtime so the CLI child runs on the same JVM
     * installation as this shell.
     */
    private ShellMain() {
        String javaHome = System.getProperty("java.home", "");
        String javaExe = isWindows() ? "java.exe" : "java";
        this.javaBin = Paths.get(javaHome, "bin", javaExe).toString();
        // classpath 若含 "dir/*" 萬用，先自行展開成 .jar 清單再當子行程的 -cp 值
        this.classPath = expandClassPath(System.getProperty("java.class.path", ""));
    }

    /**
     * Order matters: reuse a live instance first, then check the device, then bind and publish the
     * URL, then start the watchdog and open the browser.
     */
    private void start() throws Exception {
        log("shell boot | cwd=" + cwd + " | java=" + javaBin + " | os=" + System.getProperty("os.name"));

        // 單例：已有 shell 在跑就直接打開它（重複雙擊 / 殘留防護）
        String existingUrl = readExistingUrl();
        // A stale shell.url whose server no longer answers fails the ping and falls through to a
        // fresh start, which overwrites the file.
        if (existingUrl != null && ping(existingUrl + "/api/ping")) {
            log("reuse existing instance: " + existingUrl);
            openBrowser(existingUrl);
            return;
        }

        // Runs before the server exists and before the watchdog, so no other thread touches the
        // shared state yet and the first poll already sees READY or ERROR.
        runDeviceCheck();

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Four worker threads serve all handlers; a long cleanup (up to 25 minutes) occupies one
        // of them for its whole run.
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", new RootHandler());
        server.createContext("/api/bootstrap", new BootstrapHandler());
        server.createContext("/api/state", new StateHandler());
        server.createContext("/api/scan", new ScanHandler());   // auto 掃描（只產報告）
        server.createContext("/api/cancel", new CancelHandler());
        server.createContext("/api/open-report", new OpenReportHandler());
        server.createContext("/api/cleanup", new CleanupHandler());  // 清理（啟用碼閘門＋auto --apply --yes）
        server.createContext("/api/verify", new VerifyHandler());    // 清理前驗證 code（不消費）
        server.createContext("/api/rollback", new RollbackHandler()); // 復原（rollback.txt＋DNS off）
        server.createContext("/api/heartbeat", new HeartbeatHandler());
        server.createContext("/api/close", new CloseHandler());
        server.createContext("/api/ping", new PingHandler());
        server.start();

        // The real port is known only after binding, so the URL is built here and then written for
        // single-instance reuse.
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        writeUrl(url);
        log("listening on " + url);

        // Started only after the server is listening, so heartbeats can already be received.
        startWatchdog();

        // Setting NOIR_SHELL_NO_BROWSER=1 keeps the server running without opening a window.
        if (!"1".equals(System.getenv("NOIR_SHELL_NO_BROWSER"))) {
            String how = openBrowser(url);
            log("open browser: " + how);
        } else {
            log("open browser: skipped (NOIR_SHELL_NO_BROWSER=1)");
        }
    }

    // ── 裝置偵測（check）────────────────────────────────────────────────
    private void runDeviceCheck() {
        // Stamped before the CLI runs, so the bootstrap throttle counts from the start of this
        // attempt even when the CLI takes up to its 30-second timeout.
        checkAt = System.currentTimeMillis();
        // If runCli throws, code stays at this sentinel and out stays empty, which leads to the
        // no_device branch below.
        int code = Integer.MIN_VALUE;
        String out = "";
        try {
            Proc p = runCli(30_000, "devices", "--json");
            code = p.code;
            out = p.out;
        } catch (Exception e) {
            log("devices check failed: " + e);
        }
        String clean = stripAnsi(out);
        log("devices --json exit=" + code + " | " + oneLine(clean));

        // adb absence is detected from the CLI's text output in either Chinese or English, which
        // is one reason cliCommand forces the zh-TW locale.
        if (clean.contains("沒有找到 adb") || clean.toLowerCase(Locale.ROOT).contains("adb was not found")) {
            stage = ST_ERROR;
            errorCode = "adb_missing";
            return;
        }
        // Output may mix text and color codes around the JSON, so the array is cut out between the
        // first '[' and the last ']'.
        JsonArray arr = extractJsonArray(clean);
        if (arr == null || arr.size() == 0) {
            stage = ST_ERROR;
            errorCode = "no_device";
            return;
        }
        // 挑選：state==device 優先，沒有才退用第一台作診斷（unauthorized/offline）
        JsonObject chosen = null;
        String chosenState = "";
        // Stops at the first element in state "device"; otherwise keeps the first object seen. For
        // [offline, device] the second is chosen, and for [offline, unauthorized] the offline one
        // is kept for diagnosis.
        for (JsonElement el : arr) {
            if (!el.isJsonObject()) continue;
            JsonObject d = el.getAsJsonObject();
            String st = str(d, "state");
            if ("device".equals(st)) { chosen = d; chosenState = st; break; }
            if (chosen == null) { chosen = d; chosenState = st; }
        }
        // Reached when the array has entries but none is a JSON object.
        if (chosen == null) {
            stage = ST_ERROR;
            errorCode = "no_device";
            return;
        }
        // Assigned before being filled so the shared field always points at the newest device,
        // including in error states.
        JsonObject d = new JsonObject();
        device = d;
        d.addProperty("serial", str(chosen, "serial"));
        d.addProperty("model", str(chosen, "model"));
        d.addProperty("product", str(chosen, "product"));
        d.addProperty("state", chosenState);
        if (!"device".equals(chosenState)) {
            stage = ST_ERROR;
            // Only unauthorized and offline keep their own codes; any other non-"device" state,
            // such as an empty one, is reported as no_device.
            errorCode = "unauthorized".equals(chosenState) ? "unauthorized" : "offline".equals(chosenState) ? "offline" : "no_device";
            return;
        }
        // 直連 adb 補 OS 版本（版本＋API）—— 失敗留空不阻擋
        d.addProperty("os", fetchOsLabel(str(chosen, "serial")));
        stage = ST_READY;
        errorCode = null;
    }

    /**
     * Returns "" on any failure (missing serial, no adb, empty or "null" release, exception), so
     * the caller never has to handle an error here.
     */
    private String fetchOsLabel(String serial) {
        if (serial == null || serial.isEmpty()) return "";
        try {
            String adb = Platform.INSTANCE.findAdb(null);
            if (adb == null || adb.isEmpty()) {
                log("os: adb not found");
                return "";
            }
            // release 與 sdk 分兩行輸出
            Proc p = runCmd(Arrays.asList(adb, "-s", serial, "shell",
                    "getprop ro.build.version.release; getprop ro.build.version.sdk"), 10_000);
            String clean = stripAnsi(p.out).trim();
            log("os getprop exit=" + p.code + " | " + oneLine(clean));
            List<String> lines = new ArrayList<>();
            // Blank lines are dropped so index 0 is the release and index 1 the SDK; output
            // "14\n34" becomes "Android 14（API 34）", and "14" alone becomes "Android 14".
            for (String l : clean.split("\\r?\\n")) {
                String t = l.trim();
                if (!t.isEmpty()) lines.add(t);
            }
            String rel = lines.isEmpty() ? "" : lines.get(0);
            String sdk = lines.size() > 1 ? lines.get(1) : "";
            if (rel.isEmpty() || rel.equalsIgnoreCase("null")) return ""; // 缺 prop 時視為未知
            return "Android " + rel + (sdk.isEmpty() ? "" : "（API " + sdk + "）");
        } catch (Throwable t) {
            log("os getprop failed: " + t);
            return "";
        }
    }

    // ── 掃描（scan，產 report.json）──────────────────────────────────────
    private synchronized boolean startScan() {
        if (child != null && child.isAlive()) return false;
        if (ST_CHECK.equals(stage)) {
            runDeviceCheck();
        }
        // Only the three device errors can be retried from here; adb_missing and scan_failed
        // return false without a new device check.
        if (ST_ERROR.equals(stage) && !("no_device".equals(errorCode) || "unauthorized".equals(errorCode) || "offline".equals(errorCode))) {
            return false;
        }
        // 從 ERROR 重新進入 scan：重驗裝置（避免對已拔線的舊 device 再掃一次）
        if (ST_ERROR.equals(stage)) {
            runDeviceCheck();
        }
        if (ST_ERROR.equals(stage)) return false;

        // Reset before spawning so a poll never mixes the previous run's progress, tail or exit
        // code with the new one.
        tail.clear();
        exitCode = Integer.MIN_VALUE;
        packagesTotal = -1;
        parsedTotal = -1;
        startedAt = System.currentTimeMillis();
        stage = ST_SCAN;
        errorCode = null;
        htmlError = null;
        // A new scan replaces the report that any earlier cleanup acted on, so the cleaned flag no
        // longer applies.
        cleaned = false;

        // auto 掃描（不帶 --apply，只產報告）
        String[] scanArgs = {"auto", "--out", "noir-out"};
        lastScanCmd = String.join(" ", scanArgs);
        log("scan start: " + lastScanCmd);
        try {
            ProcessBuilder pb = new ProcessBuilder(cliCommand(scanArgs));
            pb.directory(cwd.toFile());
            // stdout and stderr are kept separate, each drained by its own pump thread into the
            // same tail.
            pb.redirectErrorStream(false);
            child = pb.start();
            // Closing stdin makes any interactive prompt in the CLI read EOF instead of waiting
            // forever.
            try { child.getOutputStream().close(); } catch (IOException ignore) { } // 不給 stdin：互動提示直接讀到 EOF
            // The waiter and pumps hold this exact process, so finishScan can tell whether `child`
            // still refers to it after a cancel or a later scan.
            final Process p = child;

            outPump = new Thread(() -> pump(p.getInputStream(), "out"), "shell-out");
            errPump = new Thread(() -> pump(p.getErrorStream(), "err"), "shell-err");
            outPump.setDaemon(true);
            errPump.setDaemon(true);
            outPump.start();
            errPump.start();

            // The waiter blocks on process exit and then hands the exit code to finishScan, which
            // checks under the monitor whether the scan was cancelled.
            Thread w = new Thread(() -> {
                int code;
                try {
                    code = p.waitFor();
                } catch (InterruptedException e) {
                    return;
                }
                finishScan(p, code);
            }, "shell-wait");
            w.setDaemon(true);
            w.start();
            return true;
        } catch (IOException e) {
            log("scan spawn failed: " + e);
            stage = ST_ERROR;
            errorCode = "scan_failed";
            pushTail("ERROR " + e);
            return false;
        }
    }

    /**
     * Drops results of cancelled or superseded runs by checking both the stage and process
     * identity. Success needs exit 0 and an existing report.json; the check is for existence only,
     * not freshness.
     */
    private synchronized void finishScan(Process p, int code) {
        if (!ST_SCAN.equals(stage) || p != child) return; // 已取消
        exitCode = code;
        Path report = cwd.resolve("noir-out").resolve("report.json");
        boolean exists = Files.exists(report);
        log("scan exit=" + code + " report.exists=" + exists);
        if (code == 0 && exists) {
            stage = ST_DONE;
            errorCode = null;
            // 在背景備好圖文報告 html，不卡掃描完成
            Thread re = new Thread(this::ensureReportHtmlAsync, "shell-report-html");
            re.setDaemon(true);
            re.start();
        } else {
            stage = ST_ERROR;
            errorCode = "scan_failed";
        }
        // Cleared so startScan and cancelScan see no running scan.
        child = null;
    }

    // 背景備圖文報告；htmlLock 防按鈕跟背景同時寫檔撞車。
    private void ensureReportHtmlAsync() {
        synchronized (htmlLock) { htmlError = ensureReportHtml(); } // 非 null = 失敗原因
        log("report.html ensure done | error=" + htmlError);
    }

    // 確保有圖文報告可打開：report.html 不存在或比 report.json 舊 → 用 `report --format html` 補產，
    // 再掛上 PermFlag／ReportGuide。
    //
    // 回傳 null = 成功；回傳字串 = 給使用者看的失敗原因。
    private String ensureReportHtml() {
        // Each check below returns the first user-facing failure message, so the order decides
        // which message the user sees.
        Path dir = cwd.resolve("noir-out");
        Path reportJson = dir.resolve("report.json");
        Path reportHtml = dir.resolve("report.html");
        try {
            if (!Files.exists(reportJson)) {
                return "找不到掃描資料（report.json 不在），所以生不出圖文報告。請先掃描一次。";
            }
            boolean missing = !Files.exists(reportHtml);
            // Stale means report.html was modified before report.json; an HTML file at time t with
            // JSON at t+5s is regenerated, while one at or after the JSON's time is kept.
            boolean stale = !missing
                    && Files.getLastModifiedTime(reportHtml).compareTo(Files.getLastModifiedTime(reportJson)) < 0;
            if (missing || stale) {
                log("report.html " + (missing ? "missing" : "stale") + " → 用 noir report 補產");
                // The CLI's exit code is only logged; success is judged by the file checks that
                // follow.
                Proc p = runCmd(cliCommand(new String[] {"report", dir.toString(), "--format", "html"}), 90_000);
                log("noir report exit=" + p.code + " | " + oneLine(p.out));
            }
            // Both enhancers run whenever the HTML exists, even if it was not regenerated, and
            // each is isolated so one failing does not skip the other; the marker checks below
            // turn a failure into a message.
            if (Files.exists(reportHtml)) {
                File dirFile = dir.toFile();
                try {
                    PermFlag.enhance(dirFile);
                } catch (Throwable pe) {
                    log("permflag enhance failed: " + pe);
                }
                try { ReportGuide.enhance(dirFile); }
                catch (Throwable ge) { log("report guide enhance failed: " + ge); }
            }
            if (!Files.exists(reportHtml)) {
                return "圖文報告沒有產生出來（report.json 有，report.html 生不出來）。請按「重新掃描」再試一次；一直失敗的話，把 noir-out\\shell.log 交回來我們查。";
            }
            // Anything under 1000 bytes is treated as an incomplete file.
            long size = Files.size(reportHtml);
            if (size < 1000) {
                return "圖文報告只有 " + size + " bytes，內容太少，懷疑產生不完整。請重新掃描一次。";
            }
            String html = new String(Files.readAllBytes(reportHtml), StandardCharsets.UTF_8);
            // The markers confirm the PermFlag and ReportGuide enhancements were actually inserted
            // into the HTML.
            if (!html.contains(PermFlag.MARKER)) {
                return "圖文報告產生了，但側載／標示區沒有掛上去（缺 data-permflag）。請重新掃描一次；若重現，把 shell.log 交回來。";
            }
            if (!html.contains(ReportGuide.MARKER)) {
                return "圖文報告產生了，但導讀／術語區沒有掛上去（缺 data-guide）。請重新掃描一次；若重現，把 shell.log 交回來。";
            }
        } catch (Throwable t) {
            log("ensureReportHtml failed: " + t);
            return "產生圖文報告時出錯：" + t;
        }
        return null;
    }

    /**
     * Kills the scan forcibly and clears `child` at once, so the waiter's later finishScan finds
     * the identity check failing and ignores the exit. The stage returns to READY rather than
     * ERROR, so the next scan starts without a device recheck.
     */
    private synchronized boolean cancelScan() {
        if (child != null && child.isAlive()) {
            log("scan cancel");
            child.destroyForcibly();
            child = null;
            stage = ST_READY;
            errorCode = null;
            startedAt = 0;
            pushTail("[shell] cancelled");
            return true;
        }
        return false;
    }

    // ── 輸出管線 ─────────────────────────────────────────────────────────
    // 逐塊讀取，遇 \n/\r 即切出一行（不等 readLine）→ stripAnsi → 取 [*] packages/parsed 進度。
    private void pump(InputStream in, String which) {
        try {
            ByteArrayOutputStream cur = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            // read() returns -1 at end of stream, which ends the loop once the process closes the
            // pipe.
            while ((n = in.read(b)) > 0) {
                cur.write(b, 0, n);
                while (true) {
                    byte[] s = cur.toByteArray();
                    int cut = -1;
                    for (int i = 0; i < s.length; i++) {
                        byte c = s[i];
                        if (c == '\n' || c == '\r') { cut = i; break; }
                    }
                    if (cut < 0) break;
                    String line = new String(s, 0, cut, StandardCharsets.UTF_8);
                    cur.reset();
                    // Bytes after the cut are kept as the start of the next line; the inner loop
                    // repeats until no terminator remains.
                    if (cut + 1 < s.length) cur.write(s, cut + 1, s.length - cut - 1);
                    acceptLine(line, which);
                }
            }
            // Flushes a final line that had no terminator when the stream ended.
            if (cur.size() > 0) acceptLine(cur.toString("UTF-8"), which);
        } catch (IOException ignore) {
            // 行程結束
        }
    }

    private void acceptLine(String raw, String which) {
        String line = stripAnsi(raw).trim();
        if (line.isEmpty()) return;
        // scanner 進度：packages + parsed 取真值 → 前端顯示真實百分比
        Matcher pm = PKG_LINE.matcher(line);
        if (pm.find()) {
            try { packagesTotal = Integer.parseInt(pm.group(1)); } catch (NumberFormatException ignore) { }
        }
        Matcher qm = PARSED_LINE.matcher(line);
        if (qm.find()) {
            try { parsedTotal = Integer.parseInt(qm.group(1)); } catch (NumberFormatException ignore) { }
        }
        pushTail(line);
    }

    /**
     * Keeps a sliding window of 80 lines; the 81st line evicts the oldest.
     */
    private synchronized void pushTail(String line) {
        tail.addLast(line);
        while (tail.size() > 80) tail.removeFirst();
    }

    // ── 狀態（GET /api/state）────────────────────────────────────────────
    private synchronized JsonObject stateJson() {
        JsonObject o = new JsonObject();
        o.addProperty("stage", stage);
        o.addProperty("error", errorCode);
        // Elapsed time counts from scan start and keeps growing after the scan finishes, until a
        // cancel or a new scan resets it.
        o.addProperty("elapsedMs", startedAt == 0 ? 0 : (System.currentTimeMillis() - startedAt));
        o.addProperty("checkAgoMs", System.currentTimeMillis() - checkAt);
        // -999 tells the page that no exit code is recorded for the current run.
        o.addProperty("exitCode", exitCode == Integer.MIN_VALUE ? -999 : exitCode);
        o.addProperty("packages", packagesTotal);
        o.addProperty("parsed", parsedTotal);
        o.addProperty("cmd", lastScanCmd);
        // A deep copy gives the response its own tree, separate from the shared device object that
        // runDeviceCheck fills in after assigning it.
        o.add("device", device == null ? null : device.deepCopy());
        JsonArray t = new JsonArray();
        for (String s : tail) t.add(s);
        o.add("tail", t);
        o.addProperty("reportHtmlError", htmlError);   // 前端輪詢用：圖文報告失敗原因
        o.addProperty("cleaned", cleaned);             // 已清理過（有 applied）→ 復原才有意義
        o.addProperty("hasApplied", hasApplied());     // 給前端切復原鈕顯示
        o.addProperty("autoCount", autoSafeCount());   // autoSafe 數（清理鈕 label 用）
        // DNS 是否已套上（marker 在套用成功時才寫）
        String dnsHost = dnsHost();
        o.addProperty("dnsApplied", dnsHost != null);
        o.addProperty("dnsHost", dnsHost);
        // Null here is serialized as JSON null, which the page treats as no report yet.
        o.add("report", reportSummary());
        return o;
    }

    /**
     * Reads report.json fresh on each call. Any risk other than "HIGH" or "MED", including a
     * missing one, counts as low: risks [HIGH, MED, "", LOW] give high 1, mid 1, low 2.
     */
    private synchronized JsonObject reportSummary() {
        Path report = cwd.resolve("noir-out").resolve("report.json");
        if (!Files.exists(report)) return null; // 前端當未出報告
        try {
            JsonObject obj = JsonParser.parseString(new String(Files.readAllBytes(report), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject s = new JsonObject();
            JsonArray apps = obj.has("apps") && obj.get("apps").isJsonArray() ? obj.getAsJsonArray("apps") : new JsonArray();
            JsonArray recs = obj.has("recommendations") && obj.get("recommendations").isJsonArray() ? obj.getAsJsonArray("recommendations") : new JsonArray();
            int high = 0, mid = 0, low = 0;
            for (JsonElement r : recs) {
                String risk = r.isJsonObject() ? str(r.getAsJsonObject(), "risk") : "";
                if ("HIGH".equals(risk)) high++;
                else if ("MED".equals(risk)) mid++;
                else low++;
            }
            JsonObject device = obj.has("device") && obj.get("device").isJsonObject() ? obj.getAsJsonObject("device") : new JsonObject();
            JsonObject env = obj.has("environment") && obj.get("environment").isJsonObject() ? obj.getAsJsonObject("environment") : new JsonObject();
            s.addProperty("exists", true);
            s.addProperty("marked", apps.size());
            // Prefers the scanner's package count from the current run and falls back to the
            // number of marked apps when no progress line was seen, as after a restart.
            s.addProperty("installed", packagesTotal > 0 ? packagesTotal : apps.size());
            s.addProperty("high", high);
            s.addProperty("mid", mid);
            s.addProperty("low", low);
            s.addProperty("generatedAt", str(env, "generatedAt"));
            s.addProperty("model", str(device, "model"));
            s.addProperty("serial", str(device, "serial"));
            s.addProperty("tool", str(env, "tool"));
            s.addProperty("path", report.toString());
            s.addProperty("html", cwd.resolve("noir-out").resolve("report.html").toString());
            s.addProperty("htmlExists", Files.exists(cwd.resolve("noir-out").resolve("report.html")));
            s.addProperty("htmlError", htmlError); // 確保 html 失敗原因（null = 成功/不需動）
            // 優先清單（純展示）—— 用同一個 report 聚合，故跟數字自洽
            try {
                // The fallback keeps the same shape (n, m, items) so the page can render an empty
                // list without special cases.
                s.add("priority", PriorityList.build(obj));
            } catch (Throwable pe) {
                log("priority build failed: " + pe);
                JsonObject empty = new JsonObject();
                empty.addProperty("n", 0);
                empty.addProperty("m", 0);
                empty.add("items", new JsonArray());
                s.add("priority", empty);
            }
            JsonArray items = new JsonArray();
            // The counter is incremented before the object check, so at most 60 entries are
            // examined, non-object ones included.
            int cap = 0;
            for (JsonElement a : apps) {
                if (cap++ >= 60) break;
                if (!a.isJsonObject()) continue;
                JsonObject ao = a.getAsJsonObject();
                JsonObject it = new JsonObject();
                it.addProperty("pkg", str(ao, "package"));
                // A score given as a non-numeric string throws here, and the outer catch then
                // replaces the whole summary with an error object.
                it.addProperty("score", ao.has("score") && ao.get("score").isJsonPrimitive() ? ao.get("score").getAsInt() : 0);
                it.addProperty("category", str(ao, "category"));
                it.addProperty("system", ao.has("system") && ao.get("system").isJsonPrimitive() && ao.get("system").getAsBoolean());
                items.add(it);
            }
            s.add("apps", items);
            return s;
        } catch (Exception e) {
            log("report parse failed: " + e);
            JsonObject err = new JsonObject();
            err.addProperty("exists", false);
            err.addProperty("error", String.valueOf(e.getMessage()));
            return err;
        }
    }

    // ── Handlers ─────────────────────────────────────────────────────────
    private final class RootHandler implements HttpHandler {
        @Override public void handle(HttpExchange ex) throws IOException {
            if (!"GET".equals(ex.getRequestMethod())) { sendJson(ex, 405, "{\"ok\":false}"); return; }
            byte[] html = shellHtml();
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, html.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(html); }
        }
    }

    /**
     * On page entry or reload, rechecks the device when stuck in ERROR and the last check is more
     * than 15 seconds old. The monitor is taken explicitly because runDeviceCheck is not
     * synchronized itself.
     */
    private final class BootstrapHandler implements HttpHandler {
        @Override public void handle(HttpExchange ex) throws IOException {
            synchronized (ShellMain.this) {
                // 重整/重開後的重新進入：ERROR 時重驗裝置（避免卡死在過期錯誤）
                if (ST_ERROR.equals(stage) && System.currentTimeMillis() - checkAt > 15_000) {
                    runDeviceCheck();
                }
            }
            sendJson(ex, 200, gson.toJson(stateJson()));
        }
    }

    /**
     * Polled by the page; every field comes from one stateJson snapshot.
     */
    private final class StateHandler implements HttpHandler {
        @Override public void handle(HttpExchange ex) throws IOException {
            sendJson(ex, 200, gson.toJson(stateJson()));
        }
    }

    /**
     * Always answers 200 with success in the body. A refused start with no error code, such as a
     * scan still running, is reported as "busy".
     */
    private final class ScanHandler implements HttpHandler {
        @Override public void handle(HttpExchange ex) throws IOException {
            boolean ok = startScan();
            JsonObject r = new JsonObject();
            r.addProperty("ok", ok);
            if (!ok) r.addProperty("error", errorCode == null ? "busy" : errorCode);
            sendJson(ex, 200, gson.toJson(r));
        }
    }

    /**
     * ok is false when no scan process was alive to cancel.
     */
    private final class CancelHandler implements HttpHandler {
        @Override public void handle(HttpExchange ex) throws IOException {
            boolean c = cancelScan();
            JsonObject r = new JsonObject();
            r.addProperty("ok", c);
            sendJson(ex, 200, gson.toJson(r));
        }
    }

    /** 清理：body {code} → doCleanup。 */
    private final class CleanupHandler implements HttpHandler {
        /**
         * An empty body is treated as {}, so a missing code reaches doCleanup as "" and gets rc 5.
         * A body that is not a JSON object throws and is reported as reason "exception".
         */
        @Override public void handle(HttpExchange ex) throws IOException {
            JsonObject result;
            try {
                String body = readBody(ex);
                JsonObject req = JsonParser.parseString(body == null || body.isEmpty() ? "{}" : body).getAsJsonObject();
                String code = req.has("code") && req.get("code").isJsonPrimitive() ? req.get("code").getAsString() : "";
                result = doCleanup(code);
            } catch (Exception e) {
                log("cleanup handler failed: " + e);
                result = new JsonObject();
                result.addProperty("ok", false);
                result.addProperty("reason", "exception");
            }
            sendJson(ex, 200, gson.toJson(result));
        }
    }

    /** 清理前驗證 code（不消費）：body {code}。只回報有沒有 dns，不回傳主機本身。 */
    private final class VerifyHandler implements HttpHandler {
        /**
         * Returns rc 5 for an empty code, the same as doCleanup. ActivationGate.inspect is used
         * here, while the consuming call is made only inside doCleanup.
         */
        @Override public void handle(HttpExchange ex) throws IOException {
            JsonObject r = new JsonObject();
            try {
                String body = readBody(ex);
                JsonObject req = JsonParser.parseString(body == null || body.isEmpty() ? "{}" : body).getAsJsonObject();
                String code = req.has("code") && req.get("code").isJsonPrimitive() ? req.get("code").getAsString() : "";
                code = code.trim();
                if (code.isEmpty()) { r.addProperty("ok", false); r.addProperty("rc", 5); }
                else {
                    ActivationGate.CheckResult chk = ActivationGate.inspect(code);
                    r.addProperty("ok", chk.rc == 0);
                    r.addProperty("rc", chk.rc);
                    r.addProperty("dns", chk.dns != null && !chk.dns.isEmpty());
                }
            } catch (Exception e) {
                log("verify handler failed: " + e);
                r.addProperty("ok", false);
                r.addProperty("reason", "exception");
            }
            sendJson(ex, 200, gson.toJson(r));
        }
    }

    /** 復原 → doRollback。 */
    private final class RollbackHandler implements HttpHandler {
        /**
         * Any exception escaping doRollback is turned into reason "exception" so the page always
         * gets a JSON reply.
         */
        @Override public void handle(HttpExchange ex) throws IOException {
            JsonObject result;
            try {
                result = doRollback();
            } catch (Exception e) {
                log("rollback handler failed: " + e);
                result = new JsonObject();
                result.addProperty("ok", false);
                result.addProperty("reason", "exception");
            }
            sendJson(ex, 200, gson.toJson(result));
        }
    }

    /**
     * Reads the whole request body as UTF-8 and closes the stream.
     */
    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** report.json 內 autoSafe 推薦數（清理鈕 label 用）。檔不存在或解析失敗回 -1。 */
    private int autoSafeCount() {
        try {
            Path report = cwd.resolve("noir-out").resolve("report.json");
            if (!Files.exists(report)) return -1;
            JsonObject obj = JsonParser.parseString(
                    new String(Files.readAllBytes(report), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!obj.has("recommendations")) return -1;
            int n = 0;
            for (JsonElement r : obj.getAsJsonArray("recommendations")) {
                JsonObject rec = r.getAsJsonObject();
                if (rec.has("autoSafe") && rec.get("autoSafe").getAsBoolean()) n++;
            }
            return n;
        } catch (Exception e) {
            log("autoSafeCount failed: " + e);
            return -1;
        }
    }

    /** report.json 內推薦項總數（含非 autoSafe）。解析失敗回 -1。 */
    private int totalRecCount() {
        try {
            Path report = cwd.resolve("noir-out").resolve("report.json");
            if (!Files.exists(report)) return -1;
            JsonObject obj = JsonParser.parseString(
                    new String(Files.readAllBytes(report), StandardCharsets.UTF_8)).getAsJsonObject();
            return obj.has("recommendations") ? obj.getAsJsonArray("recommendations").size() : -1;
        } catch (Exception e) { return -1; }
    }

    /** 已套上的私人 DNS 主機（marker 內容）；null = 沒套。 */
    private String dnsHost() {
        try {
            Path marker = cwd.resolve("noir-out").resolve("dns-applied.txt");
            if (!Files.exists(marker)) return null;
            String s = new String(Files.readAllBytes(marker), StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? null : s;
        } catch (Exception e) { return null; }
    }

    /** 清理：驗 code → autoSafe>0 時子行程 auto --apply --yes（code 走 NOIR_ACTIVATION_CODE env）；
     *  autoSafe==0 但有 DNS 時只消費 code；最後套 DNS。 */
    private JsonObject doCleanup(String code) {
        JsonObject r = new JsonObject();
        String token = code == null ? "" : code.trim();
        synchronized (this) {
            // Cleanup works on a finished scan's report, so anything but DONE is refused before
            // the busy flag is taken.
            if (!ST_DONE.equals(stage)) { r.addProperty("ok", false); r.addProperty("reason", "not_ready"); return r; }
            if (cleanRunning) { r.addProperty("ok", false); r.addProperty("reason", "busy"); return r; }
            cleanRunning = true;
        }
        try {
            if (token.isEmpty()) { r.addProperty("ok", false); r.addProperty("rc", 5); return r; }
            // inspect checks the code without consuming it; any non-zero rc is returned to the
            // page unchanged.
            ActivationGate.CheckResult chk = ActivationGate.inspect(token);
            if (chk.rc != 0) { r.addProperty("ok", false); r.addProperty("rc", chk.rc); return r; }
            pendingDns = chk.dns;
            // Only an exact 0 gates the branches below; -1 from an unreadable report goes to the
            // CLI branch.
            int auto = autoSafeCount();
            r.addProperty("auto", auto);
            log("cleanup preflight: autoSafe=" + auto + " total=" + totalRecCount() + " dns=" + (pendingDns != null));
            // 沒有可自動執行的項目、也沒有 DNS → 不消費 code
            if (auto == 0 && pendingDns == null) {
                r.addProperty("ok", false);
                r.addProperty("reason", "nothing_auto");
                r.addProperty("total", totalRecCount()); // -1=解析失敗；0=根本沒問題；>0=問題都不在 autoSafe
                log("cleanup blocked: nothing_auto (code not consumed)");
                return r;
            }
            boolean ok;
            JsonObject applied;
            if (auto == 0) {
                // 只有 DNS：不跑 CLI，直接消費 code
                int vrc = ActivationGate.verify(token);
                if (vrc != 0) { r.addProperty("ok", false); r.addProperty("rc", vrc); log("cleanup dns-only consume failed rc=" + vrc); return r; }
                ok = true; r.addProperty("exit", 0);
                applied = new JsonObject(); applied.addProperty("count", 0); applied.add("items", new JsonArray());
                log("cleanup dns-only: code consumed, no auto items");
            } else {
                Map<String, String> env = new HashMap<>();
                // The code reaches the CLI through its environment rather than its argument list.
                env.put("NOIR_ACTIVATION_CODE", token);
                // Timeout is 1,500,000 ms, or 25 minutes; on timeout runCmd returns -9, which
                // makes ok false with reason exec_failed.
                Proc pr = runCmd(cliCommand(new String[]{"auto", "--apply", "--yes", "--out", "noir-out"}), 1_500_000, env);
                r.addProperty("exit", pr.code);
                // applied.txt is read back whatever the exit code, so a partial run still reports
                // what it changed.
                applied = appliedSummary();
                ok = pr.code == 0;
                if (!ok) { log("cleanup subprocess exit=" + pr.code); r.addProperty("reason", "exec_failed"); }
            }
            r.add("applied", applied);
            r.addProperty("ok", ok);
            // The DNS step runs even when the CLI exit was non-zero, and its result is reported
            // separately as "dns".
            String dnsr = applyDnsIfAny(pendingDns);
            if (dnsr != null) r.addProperty("dns", dnsr);
            // cleaned becomes true only when the run succeeded and something actually changed: at
            // least one applied entry or a verified DNS apply.
            if (ok && (applied.get("count").getAsInt() > 0 || "applied".equals(dnsr))) {
                synchronized (this) { cleaned = true; }
            }
            if (ok) log("cleanup done: applied=" + applied.get("count").getAsInt() + " dns=" + dnsr);
            return r;
        } catch (Exception e) {
            log("cleanup failed: " + e);
            r.addProperty("ok", false);
            r.addProperty("reason", "exception");
            return r;
        } finally {
            synchronized (this) { cleanRunning = false; }
        }
    }

    /** 套私人 DNS：mode=hostname + specifier=<host> → 設完回驗。回 null=無事；"applied"/"failed"。 */
    private String applyDnsIfAny(String host) {
        if (host == null || host.isEmpty()) return null;
        try {
            String adb = ActivationGate.adbBinary();
            if (adb == null) { log("dns apply: adb missing"); return "failed"; }
            String ser = ActivationGate.deviceId();
            // Each adb call has 30 seconds; a timeout returns code -9 and so fails the check.
            Proc a = runCmd(Arrays.asList(adb, "-s", ser, "shell", "settings", "put", "global", "private_dns_mode", "hostname"), 30_000, null);
            Proc b = runCmd(Arrays.asList(adb, "-s", ser, "shell", "settings", "put", "global", "private_dns_specifier", host), 30_000, null);
            Proc c = runCmd(Arrays.asList(adb, "-s", ser, "shell", "settings", "get", "global", "private_dns_specifier"), 30_000, null);
            boolean ok = (a.code == 0 && b.code == 0 && c.out != null && host.equals(c.out.trim()));
            if (ok) {
                // marker 檔供狀態輪詢；寫失敗不影響套用結果
                try { Files.write(cwd.resolve("noir-out").resolve("dns-applied.txt"), host.getBytes(StandardCharsets.UTF_8)); } catch (Exception me) { log("dns marker write failed: " + me); }
            }
            log("dns apply -> " + (ok ? "applied" : "failed"));
            return ok ? "applied" : "failed";
        } catch (Exception e) {
            log("dns apply failed: " + e);
            return "failed";
        }
    }

    /** 復原：不驗 code；DNS 有套就 mode off，再逐行執行 rollback.txt 的 adb 命令。 */
    private JsonObject doRollback() {
        JsonObject r = new JsonObject();
        synchronized (this) {
            if (cleanRunning) { r.addProperty("ok", false); r.addProperty("reason", "busy"); return r; }
            cleanRunning = true;
        }
        try {
            Path outDir = cwd.resolve("noir-out");
            boolean dnsMarker = Files.exists(outDir.resolve("dns-applied.txt"));
            // Refuses when applied.txt has no "cmd " lines and no DNS marker exists.
            if (!hasApplied() && !dnsMarker) { r.addProperty("ok", false); r.addProperty("reason", "nothing_to_restore"); log("rollback attempt: nothing_to_restore"); return r; }
            String adb = ActivationGate.adbBinary();
            if (adb == null) { r.addProperty("ok", false); r.addProperty("reason", "adb_missing"); return r; }

            boolean dnsOk = true;
            // Only the mode is set to off; the host setting stays. The marker is deleted only
            // after success, so a failed attempt can be retried.
            if (dnsMarker) { // DNS 一併關（只 mode off 不清 specifier）
                dnsOk = false;
                try {
                    String ser = ActivationGate.deviceId();
                    Proc d = runCmd(Arrays.asList(adb, "-s", ser, "shell", "settings", "put", "global", "private_dns_mode", "off"), 30_000, null);
                    dnsOk = d.code == 0;
                } catch (Exception e) { log("dns off failed: " + e); }
                r.addProperty("dns_restored", dnsOk);
                if (dnsOk) { try { Files.deleteIfExists(outDir.resolve("dns-applied.txt")); } catch (Exception ignore) { } }
            }

            Path rollbackFile = outDir.resolve("rollback.txt");
            List<String> cmds = new ArrayList<>();
            // Keeps only lines starting with "adb ", skipping blanks and '#' comments, so other
            // content in rollback.txt is never executed.
            if (Files.exists(rollbackFile)) {
                for (String ln : Files.readAllLines(rollbackFile, StandardCharsets.UTF_8)) {
                    String t = ln.trim();
                    if (t.isEmpty() || t.startsWith("#")) continue;
                    if (!t.startsWith("adb ")) continue; // 只執行 adb 開頭的行
                    cmds.add(t);
                }
            }
            // DNS-only case. If applied.txt still has entries but rollback.txt yields no commands,
            // the loop below runs zero times and the outcome depends on the DNS result alone.
            if (cmds.isEmpty() && !hasApplied()) {
                // 只剩 DNS 要處理
                r.addProperty("restored", 0);
                r.addProperty("failed", 0);
                r.addProperty("exit", dnsOk ? 0 : 1);
                r.addProperty("ok", dnsOk);
                if (dnsOk) { synchronized (this) { cleaned = false; } log("rollback done: dns only"); }
                else { r.addProperty("reason", "exec_failed"); log("rollback dns-only failed"); }
                return r;
            }
            int restored = 0, failed = 0;
            for (String ln : cmds) {
                // ln = "adb <rest>"，換成絕對 adb 路徑後以空白拆 argv（不處理引號）
                String[] toks = ln.split("\\s+");
                toks[0] = adb;
                try {
                    Proc pr = runCmd(Arrays.asList(toks), 60_000, null);
                    if (pr.code == 0) restored++; else failed++;
                } catch (Exception e) { failed++; log("rollback line failed: " + e); }
            }
            log("rollback exec: restored=" + restored + " failed=" + failed);
            r.addProperty("restored", restored);
            r.addProperty("failed", failed);
            // Success needs every line to exit 0 and the DNS step to succeed; dnsOk stays true
            // when there was no marker.
            boolean effected = failed == 0 && dnsOk;
            r.addProperty("exit", effected ? 0 : 1);
            r.addProperty("ok", effected);
            if (effected) {
                synchronized (this) { cleaned = false; }
                archiveRollbackFiles(); // 搬開已用過的紀錄，避免重開後 hasApplied 仍為真
                log("rollback done: restored=" + restored);
            } else r.addProperty("reason", "exec_failed");
            return r;
        } catch (Exception e) {
            log("rollback failed: " + e);
            r.addProperty("ok", false);
            r.addProperty("reason", "exception");
            return r;
        } finally {
            synchronized (this) { cleanRunning = false; }
        }
    }

    // 復原成功後 applied.txt/rollback.txt 改名加 .rolledback-<ms>，保留歷史。
    private void archiveRollbackFiles() {
        String suffix = ".rolledback-" + System.currentTimeMillis();
        for (String fn : new String[] {"applied.txt", "rollback.txt"}) {
            Path f = cwd.resolve("noir-out").resolve(fn);
            try { if (Files.exists(f)) Files.move(f, f.resolveSibling(fn + suffix)); } catch (Exception e) { log("archive " + fn + " failed: " + e); }
        }
    }

    /** 是否有可復原紀錄（applied.txt 存在且有 "cmd " 行）。 */
    private boolean hasApplied() { return appliedSummary().get("count").getAsInt() > 0; }

    /** 解析 noir-out\applied.txt 的 "cmd " 行 → {count, items}（items 取 tab 前的內容）。 */
    private JsonObject appliedSummary() {
        JsonObject o = new JsonObject();
        JsonArray items = new JsonArray();
        int count = 0;
        try {
            Path f = cwd.resolve("noir-out").resolve("applied.txt");
            if (Files.exists(f)) {
                for (String ln : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                    if (ln.startsWith("cmd ")) {
                        count++;
                        String pkg = ln;
                        int t = pkg.indexOf('\t');
                        if (t > 0) pkg = pkg.substring(0, t);
                        items.add(pkg);
                    }
                }
            }
        } catch (Exception e) { log("appliedSummary failed: " + e); }
        o.addProperty("count", count);
        o.add("items", items);
        return o;
    }

    /**
     * Regenerates or validates the report synchronously, possibly waiting behind the background
     * job on htmlLock, and publishes the result as htmlError before opening the file through its
     * file URI.
     */
    private final class OpenReportHandler implements HttpHandler {
        @Override public void handle(HttpExchange ex) throws IOException {
            Path html = cwd.resolve("noir-out").resolve("report.html");
            JsonObject r = new JsonObject();
            r.addProperty("path", html.toString());
            // 打開前再確保一次報告（缺或舊就補產）；htmlLock 防與背景同時寫檔。失敗原因 → reason 給使用者
            String genErr;
            synchronized (htmlLock) { genErr = ensureReportHtml(); htmlError = genErr; }
            if (!Files.exists(html)) {
                r.addProperty("ok", false);
                r.addProperty("reason", genErr != null ? genErr
                        : "圖文報告不在，也補不出來。請按「重新掃描」再試一次。");
            } else {
                String how = openFile(html.toUri().toString());
                // ok means an opener process was started, not that the report was displayed.
                r.addProperty("ok", how != null); // file:// 交給系統預設開啟器
                if (how == null) r.addProperty("reason",
                        "報告已經準備好了（" + html + "），但系統不讓我們替你打開檔案"
                        + (openError != null && !openError.isEmpty() ? "，原因：" + openError : "")
                        + "。可以直接雙擊上面這個檔案，或把 noir-out\\shell.log 交回來我們查。");
                else r.addProperty("how", how);
            }
            sendJson(ex, 200, gson.toJson(r));
        }
    }

    /**
     * The first heartbeat switches the watchdog from the long never-connected timeout to the short
     * heartbeat grace period.
     */
    private final class HeartbeatHandler implements HttpHandler {
        @Override public void handle(HttpExchange ex) throws IOException {
            synchronized (ShellMain.this) { pageSeen = true; lastHeartbeat = System.currentTimeMillis(); }
            JsonObject r = new JsonObject();
            r.addProperty("ok", true);
            sendJson(ex, 200, gson.toJson(r));
        }
    }

    /**
     * The reply is sent first and shutdown is delayed 200 ms so the response can reach the page
     * before System.exit.
     */
    private final class CloseHandler implements HttpHandler {
        @Override public void handle(HttpExchange ex) throws IOException {
            JsonObject r = new JsonObject();
            r.addProperty("ok", true);
            sendJson(ex, 200, gson.toJson(r));
            new Thread(() -> {
                try { Thread.sleep(200); } catch (InterruptedException ignore) { }
                shutdown("page closed");
            }, "shell-close").start();
        }
    }

    /**
     * Answers the single-instance check done by a second launch.
     */
    private final class PingHandler implements HttpHandler {
        @Override public void handle(HttpExchange ex) throws IOException {
            JsonObject r = new JsonObject();
            r.addProperty("ok", true);
            sendJson(ex, 200, gson.toJson(r));
        }
    }

    /**
     * no-store keeps polled state from being served from a browser cache.
     */
    private void sendJson(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    // ── Watchdog（心跳逾時或始終沒頁面連上 → 關閉）──────────────────────
    private void startWatchdog() {
        long timeoutMs = Long.getLong("noir.shell.watchdogGraceMs", 30_000L);
        long neverSeenMs = Long.getLong("noir.shell.neverSeenMs", 15 * 60_000L);
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "shell-watchdog");
            t.setDaemon(true);
            return t;
        }).scheduleWithFixedDelay(() -> {
            try {
                long now = System.currentTimeMillis();
                long sinceBoot = now - bootAt;
                boolean seen;
                long last;
                // `this` inside the lambda is the ShellMain instance, so this is the same monitor
                // HeartbeatHandler uses.
                synchronized (this) { seen = pageSeen; last = lastHeartbeat; }
                if (seen && System.currentTimeMillis() - last > timeoutMs) {
                    shutdown("heartbeat timeout (window closed)");
                } else if (!seen && sinceBoot > neverSeenMs) {
                    shutdown("no page ever connected");
                }
            } catch (Throwable t) {
                log("watchdog: " + t);
            }
        }, 5, 5, TimeUnit.SECONDS);
    }

    /**
     * Each step is isolated so one failure does not skip the rest. Deleting shell.url keeps the
     * next launch from probing this port.
     */
    private void shutdown(String reason) {
        log("shutdown: " + reason);
        try {
            synchronized (this) {
                if (child != null && child.isAlive()) child.destroyForcibly();
            }
        } catch (Throwable ignore) { }
        try {
            if (server != null) server.stop(0);
        } catch (Throwable ignore) { }
        try {
            Files.deleteIfExists(cwd.resolve("noir-out").resolve("shell.url"));
        } catch (Throwable ignore) { }
        System.exit(0);
    }

    // ── 行程執行（子行程呼叫既有 CLI）──────────────────────────────────────
    private List<String> cliCommand(String[] noirArgs) {
        List<String> cmd = new ArrayList<>();
        cmd.add(javaBin);
        // 固定 UTF-8 輸出與 zh-TW 語系
        cmd.addAll(Arrays.asList("-Dfile.encoding=UTF-8", "-Dstdout.encoding=UTF-8",
                "-Dstderr.encoding=UTF-8", "-Duser.language=zh", "-Duser.country=TW"));
        cmd.add("-cp");
        cmd.add(classPath);
        cmd.add("app.noir.cli.MainKt");
        cmd.addAll(Arrays.asList(noirArgs));
        return cmd;
    }

    /**
     * Result of a finished child: exit code (-9 on timeout) and its merged, ANSI-stripped output.
     */
    private static final class Proc {
        final int code;
        final String out;
        Proc(int code, String out) { this.code = code; this.out = out; }
    }

    private Proc runCli(long timeoutMs, String... noirArgs) throws IOException, InterruptedException {
        return runCmd(cliCommand(noirArgs), timeoutMs);
    }

    private Proc runCmd(List<String> cmd, long timeoutMs) throws IOException, InterruptedException {
        return runCmd(cmd, timeoutMs, null);
    }

    /** 執行外部指令（argv 清單），合併 stdout+stderr，stdin 關閉。env 非 null 時加進子行程環境。逾時回 code -9。 */
    private Proc runCmd(List<String> cmd, long timeoutMs, Map<String, String> env) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(cwd.toFile());
        pb.redirectErrorStream(true);
        if (env != null) pb.environment().putAll(env);
        Process p = pb.start();
        try { p.getOutputStream().close(); } catch (IOException ignore) { } // 不阻塞等 stdin
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Thread pump = new Thread(() -> {
            try {
                byte[] b = new byte[4096];
                int n;
                while ((n = p.getInputStream().read(b)) > 0) buf.write(b, 0, n);
            } catch (IOException ignore) { }
        });
        pump.setDaemon(true);
        pump.start();
        // A false result means the time limit passed before the process exited.
        boolean done = p.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
        if (!done) {
            p.destroyForcibly();
            return new Proc(-9, stripAnsi(buf.toString("UTF-8")));
        }
        pump.join(2000);
        return new Proc(p.exitValue(), stripAnsi(buf.toString("UTF-8")));
    }

    // ── 開啟瀏覽器（Windows：Edge --app 視窗）─────────────────────────────
    // 回傳 "app-window:<edge>" | "<開啟器>" | null（全失敗）。
    private String openBrowser(String targetUrl) {
        if (isWindows()) {
            for (String edge : edgeCandidates()) {
                if (Files.isExecutable(Paths.get(edge))) {
                    try {
                        ProcessBuilder pb = new ProcessBuilder(edge, "--app=" + targetUrl);
                        pb.redirectErrorStream(true);
                        // Output is discarded so the browser process never blocks on a pipe nobody
                        // reads.
                        pb.redirectOutput(ProcessBuilder.Redirect.DISCARD); // 丟棄輸出，不留 pipe
                        pb.start();
                        return "app-window:" + edge;
                    } catch (IOException e) {
                        log("app window failed (" + edge + "): " + e);
                    }
                }
            }
            return openFile(targetUrl); // 找不到/啟不動 Edge → 系統預設瀏覽器
        }
        return openFile(targetUrl);
    }

    // 交給 OS 開任意路徑/網址；成功回開啟器名，全失敗回 null。
    // 失敗原因塞進 openError 給使用者看。
    private String openFile(String target) {
        List<List<String>> attempts = new ArrayList<>();
        if (isWindows()) {
            attempts.add(Arrays.asList("rundll32", "url.dll,FileProtocolHandler", target));
            attempts.add(Arrays.asList("cmd", "/c", "start", "\"\"", target));
        } else if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac")) {
            attempts.add(Arrays.asList("open", target));
        } else {
            attempts.add(Arrays.asList("xdg-open", target));
        }
        String lastError = "";
        for (List<String> cmd : attempts) {
            try {
                ProcessBuilder pb = new ProcessBuilder(cmd);
                pb.redirectErrorStream(true);
                pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
                pb.start();
                log("open file: " + cmd.get(0) + " ← " + target);
                return cmd.get(0);
            } catch (Throwable t) {
                lastError = String.valueOf(t);
                log("open file failed (" + cmd.get(0) + "): " + lastError);
            }
        }
        // Updated only when every attempt fails; a later success leaves the previous message in
        // place.
        openError = lastError;
        return null;
    }

    /**
     * Unset or empty environment variables are skipped, so the list may be empty and openBrowser
     * then goes straight to openFile.
     */
    private List<String> edgeCandidates() {
        List<String> c = new ArrayList<>();
        String pf86 = System.getenv("ProgramFiles(x86)");
        String pf = System.getenv("ProgramFiles");
        String lad = System.getenv("LOCALAPPDATA");
        for (String base : new String[]{pf86, pf, lad}) {
            if (base != null && !base.isEmpty()) {
                c.add(Paths.get(base, "Microsoft", "Edge", "Application", "msedge.exe").toString());
            }
        }
        return c;
    }

    // ── URL 檔 / 存活檢查 ────────────────────────────────────────────────
    private Path urlFile() {
        // Holds the running server's base URL for single-instance reuse.
        return cwd.resolve("noir-out").resolve("shell.url");
    }

    /**
     * A write failure is only logged; the server keeps running, but a second launch will not find
     * it and will start its own.
     */
    private void writeUrl(String u) {
        try {
            Path f = urlFile();
            Files.createDirectories(f.getParent());
            Files.write(f, u.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log("write url failed: " + e);
        }
    }

    /**
     * Returns null for a missing, empty or unreadable file, which sends start() down the
     * fresh-start path.
     */
    private String readExistingUrl() {
        try {
            Path f = urlFile();
            if (!Files.exists(f)) return null;
            String u = new String(Files.readAllBytes(f), StandardCharsets.UTF_8).trim();
            return u.isEmpty() ? null : u;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 800 ms connect and read limits keep a dead port from delaying startup much; any failure or
     * non-200 answer counts as not alive.
     */
    private boolean ping(String baseUrl) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + "/api/ping").openConnection();
            c.setConnectTimeout(800);
            c.setReadTimeout(800);
            int code = c.getResponseCode();
            c.disconnect();
            return code == 200;
        } catch (Throwable t) {
            return false;
        }
    }

    // ── 資源 ─────────────────────────────────────────────────────────────
    private byte[] shellHtml() {
        // 先讀 classpath 資源，沒有再退回讀 cwd 的 shell.html
        try (InputStream in = ShellMain.class.getResourceAsStream("/shell.html")) {
            if (in != null) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                int n;
                while ((n = in.read(b)) > 0) bo.write(b, 0, n);
                return bo.toByteArray();
            }
        } catch (IOException ignore) { }
        try {
            return Files.readAllBytes(cwd.resolve("shell.html"));
        } catch (IOException e) {
            return ("shell.html missing: " + e).getBytes(StandardCharsets.UTF_8);
        }
    }

    // ── 輔助 ─────────────────────────────────────────────────────────────
    static String stripAnsi(String s) {
        // Null becomes "", so callers can use the result without a null check.
        if (s == null) return "";
        return ANSI.matcher(s).replaceAll("");
    }

    /**
     * Flattens line breaks for single-line logs and caps the text at 200 characters plus an
     * ellipsis.
     */
    private static String oneLine(String s) {
        String t = s.replace('\n', ' ').replace('\r', ' ').trim();
        return t.length() > 200 ? t.substring(0, 200) + "…" : t;
    }

    /**
     * Decided by a case-insensitive "win" substring in os.name.
     */
    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /** 把 classpath 裡的 "dir/*" 萬用展開成該目錄下排序過的 .jar 清單；沒有萬用就原樣回傳。 */
    private static String expandClassPath(String cp) {
        if (cp == null || cp.isEmpty() || cp.indexOf('*') < 0) return cp;
        List<String> out = new ArrayList<>();
        for (String entry : cp.split(Pattern.quote(File.pathSeparator))) {
            if (entry.endsWith("*")) {
                File[] jars = new File(entry.substring(0, entry.length() - 1))
                        .listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".jar"));
                if (jars != null) {
                    Arrays.sort(jars);
                    for (File j : jars) out.add(j.getAbsolutePath());
                }
            } else {
                out.add(entry);
            }
        }
        return String.join(File.pathSeparator, out);
    }

    /**
     * Returns "" for a null object, a missing key, JSON null, a non-primitive value, or a
     * conversion error.
     */
    private static String str(JsonObject o, String k) {
        try {
            if (o == null || !o.has(k) || !o.get(k).isJsonPrimitive()) return "";
            return o.get(k).getAsString();
        } catch (Throwable t) {
            return "";
        }
    }

    /** 從混有說明/色碼的輸出抽出最外層 JSON 陣列。 */
    private static JsonArray extractJsonArray(String s) {
        int a = s.indexOf('[');
        int b = s.lastIndexOf(']');
        if (a < 0 || b <= a) return null;
        try {
            JsonElement el = JsonParser.parseString(s.substring(a, b + 1));
            return el.isJsonArray() ? el.getAsJsonArray() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Each line gets an epoch-millisecond prefix and goes to stdout and to noir-out/shell.log,
     * which is opened and appended on every call; file errors are ignored so logging never breaks
     * a caller.
     */
    private void log(String msg) {
        String line = System.currentTimeMillis() + " " + msg + System.lineSeparator();
        System.out.print(line);
        try {
            Path dir = cwd.resolve("noir-out");
            Files.createDirectories(dir);
            Files.write(dir.resolve("shell.log"), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Throwable ignore) { }
    }
}
