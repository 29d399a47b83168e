/*
 * Splices a reading guide and a glossary, as two HTML sections, into report.html inside an output
 * folder and rewrites that file in place. enhance reads the whole file, stops if the marker text
 * is already there, chooses an insertion point and inserts the markup returned by sections().
 * sections() passes every text line through esc before adding it. Missing files, unknown layouts
 * and any thrown error all end without an exception reaching the caller.
 */
package app.noir.cli;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 報告導讀＋術語對照（「報告怎麼看」段落）。
 * {@link #enhance(File)} 把本段原地插進輸出資料夾內的 report.html。
 * 永不 hard-fail（try/catch、避免重複注入）。
 */
public final class ReportGuide {

    /**
     * Serves two purposes: it is the attribute written on each injected section, and its presence
     * anywhere in the file counts as already injected, even if it appears in unrelated text.
     */
    static final String MARKER = "data-guide";

    private ReportGuide() {}

    /** 在資料夾內的 report.html 原地插入導讀段（插在第一個報告段落之前；找不到落點則插到 footer 前）。 */
    public static void enhance(File outDir) {
        try {
            if (outDir == null) return;
            File htmlFile = new File(outDir, "report.html");
            if (!htmlFile.isFile()) return;
            // The whole file is decoded as UTF-8 and later written back the same way.
            String html = new String(Files.readAllBytes(htmlFile.toPath()), StandardCharsets.UTF_8);
            // Keeps repeated calls idempotent: a second run finds the attribute written by the
            // first and leaves the file alone.
            if (html.contains(MARKER)) return; // 已注入過，避免重複
            // 插在第一個 <section>（或更前面的 data-permflag 段）之前；都找不到則退回 footer 前
            int at = html.indexOf("<section>");
            int pf = html.indexOf("<section " + PermFlag.MARKER);
            // The earlier of the two wins; for example, a plain section at offset 500 and a
            // PermFlag section at 300 give at = 300.
            if (pf >= 0 && (at < 0 || pf < at)) at = pf;
            // The footer is used only when neither kind of section was found.
            if (at < 0) at = html.indexOf("<footer>");
            if (at < 0) return; // 不認識的版型：不碰，保行為不變
            // The guide goes immediately before the chosen tag, so that tag and everything after
            // it follow the injected block.
            String out = html.substring(0, at) + sections() + html.substring(at);
            // Overwrites report.html with the spliced content.
            Files.write(htmlFile.toPath(), out.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            // 永不 hard-fail：導讀注入失敗就保留原 report.html
            System.err.println("[guide] 報告導讀略過：" + t);
        }
    }

    /** 導讀＋術語對照兩個段落（繁中白話）。 */
    static String sections() {
        StringBuilder sb = new StringBuilder();
        // Both sections carry the marker attribute with value v1, which is what the contains check
        // in enhance detects on later runs.
        sb.append("<section ").append(MARKER).append("=\"v1\">\n");
        sb.append("  <h2>這份報告怎麼看（先讀這段）</h2>\n");
        sb.append("  <ul>\n");
        String[] steps = {
                "這份報告是 NOIR 在你的手機上就地掃描出來的，只寫進這台電腦的 noir-out 資料夾，沒有上傳到任何伺服器。",
                "最上面三個數字（高／中／低）是「建議處置」的分級，只涵蓋符合建議規則的應用，所以加總會比「共標記 N 個項目」少；「共標記」＝這次掃描有發現、被列進清單的應用數量，兩者本來就不是同一個算法。",
                "「側載 App 清單」＝不是從商店裝的 App（用安裝檔自己裝的、或安裝來源查不到的），請逐一確認你認識它。",
                "「特別注意」＝權限開得比較大的 App：符合 2 個條件叫特別注意，符合 3 個以上叫高度注意，理由都寫在那一列。",
                "權限開得比較大的 App 集中列在「特別注意」區（這段的下面），每一列都寫明它開了哪些權限、以及為什麼被列出，可從那裡開始看。",
                "「所有應用程式」＝本次掃描的完整清單，風險分數越高越值得你先看一眼。",
                "這份報告只做盤點與說明。清理類功能屬付費版（需要啟用碼），本報告不會改動你手機裡的任何設定。",
        };
        // Each step becomes one escaped list item.
        for (String s : steps) sb.append("    <li>").append(esc(s)).append("</li>\n");
        sb.append("  </ul>\n</section>\n\n");

        sb.append("<section ").append(MARKER).append("=\"v1\">\n");
        sb.append("  <h2>術語對照</h2>\n");
        sb.append("  <table class=\"risk-table\">\n");
        sb.append("    <thead><tr><th>名詞</th><th>白話意思</th></tr></thead>\n    <tbody>\n");
        // Each row is a pair: index 0 is the term and index 1 is its plain explanation.
        String[][] terms = {
                {"套件名稱", "App 的唯一識別碼，例如 com.example.app。"},
                {"系統 App", "手機出廠就內建的程式，通常無法直接移除。"},
                {"側載（Sideload）", "不是從商店裝的 App，可能是用安裝檔（APK）自己裝的。"},
                {"安裝來源", "這個 App 當初是誰裝進來的（商店、安裝器、或查不到）。"},
                {"權限", "App 向手機申請的能力，例如讀簡訊、定位、在其他畫面上方顯示畫面。"},
                {"敏感資料類別", "報告把資料分成位置、簡訊、通訊錄等類別，用來看 App 會碰到哪些資料。"},
                {"風險分", "NOIR 給每個 App 的分數，分數越高代表越值得你優先看一眼。"},
                {"標記", "出現在報告清單裡的 App（有發現、被列出），不等於它一定有問題。"},
                {"高／中／低（HIGH／MED／LOW）", "建議處置的優先度：高＝先處理，中＝評估後決定，低＝有空再看。"},
                {"特別注意／高度注意", "權限組合的評估等級：符合 2 條件＝特別注意，3 條件以上＝高度注意。"},
                {"上傳端點", "App 會連出去的網址，報告用它來看資料可能送到哪裡。"},
                {"追蹤網域", "常用來收集使用行為的網域，可考慮在網路層封鎖。"},
                {"遙測／統計", "App 自動回報使用狀況的類別。"},
                {"app-ops", "Android 的細部開關，改了可以回滾；本報告只列出計畫，不會替你執行。"},
                {"DNS 攔截", "在網路層擋住對某些網域的連線（要在路由器或本機自行設定，NOIR 不會代改）。"},
        };
        for (String[] t : terms) {
            // The term is bolded and both cells are escaped separately.
            sb.append("      <tr><td><strong>").append(esc(t[0])).append("</strong></td><td>")
              .append(esc(t[1])).append("</td></tr>\n");
        }
        sb.append("    </tbody>\n  </table>\n");
        sb.append("  <p class=\"dim\">導讀與術語由 NOIR 外殼核心版自動附加（guide v1）。</p>\n");
        sb.append("</section>\n\n");
        // Trailing HTML comment after the second section, invisible when the page is rendered.
        sb.append("<!-- guide v1 -->\n");
        return sb.toString();
    }

    /**
     * Ampersand is replaced first so the entities produced by later replacements are not escaped
     * again; for example, "<a>" becomes "&lt;a&gt;", and null yields an empty string.
     */
    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
