/*
 * Asks an activation server whether an activation code is valid for the connected phone. The
 * server's base URL comes from the NOIR_ACTIVATION_URL environment variable. inspect only checks
 * the code, while verify consumes it. Both go through ask, which posts a JSON body holding the
 * trimmed code and the serial of the first ready adb device to the base URL followed by the action
 * name. Every local problem or transport failure becomes a fixed rc.
 */
package app.noir.cli;

import app.noir.core.Device;
import app.noir.core.adb.Adb;
import app.noir.core.platform.Platform;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 啟用碼閘門：清理是付費部分，須由啟用伺服器（環境變數 NOIR_ACTIVATION_URL）確認啟用碼。
 * rc 0 = 接受；5 = 空碼；3 = 伺服器未設定或連不上；其他 = 伺服器回的 rc。
 */
public final class ActivationGate {

    /** inspect 的結果：rc 與啟用碼附帶的私人 DNS 主機（可能為 null）。 */
    public static final class CheckResult {
        public final int rc;
        public final String dns;

        CheckResult(int rc, String dns) {
            this.rc = rc;
            this.dns = dns;
        }
    }

    private ActivationGate() {}

    /** 詢問啟用碼對此裝置是否有效，不消費。 */
    public static CheckResult inspect(String code) {
        return ask("inspect", code);
    }

    /** 消費啟用碼。 */
    public static int verify(String code) {
        return ask("verify", code).rc;
    }

    /** adb 路徑；找不到回 null。 */
    public static String adbBinary() {
        return Platform.INSTANCE.findAdb(null);
    }

    /** 已連線（state=device）裝置的序號；沒有回 null。 */
    public static String deviceId() {
        String adb = adbBinary();
        if (adb == null) return null;
        // Only the first device in state device counts, so with several phones attached the serial
        // sent depends on the order adb lists them.
        for (Device d : new Adb(adb).devices()) {
            if ("device".equals(d.getState())) return d.getSerial();
        }
        return null;
    }

    private static CheckResult ask(String action, String code) {
        // A null code is treated like an empty one, and surrounding whitespace is dropped before
        // both the check and the request, so " abc " is sent as "abc".
        String token = code == null ? "" : code.trim();
        if (token.isEmpty()) return new CheckResult(5, null);
        String base = System.getenv("NOIR_ACTIVATION_URL");
        if (base == null || base.isBlank()) return new CheckResult(3, null);
        try {
            JsonObject req = new JsonObject();
            req.addProperty("code", token);
            // deviceId returns null when adb or a ready phone is missing, and the request is still
            // sent in that case.
            req.addProperty("device", deviceId());
            // Trailing slashes are stripped from the base, so a base ending in "/api//" with
            // action verify gives "/api/verify" rather than "/api///verify".
            HttpURLConnection c = (HttpURLConnection) new URL(base.replaceAll("/+$", "") + "/" + action).openConnection();
            c.setConnectTimeout(10_000);
            c.setReadTimeout(20_000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream os = c.getOutputStream()) {
                os.write(req.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 is reported as 3, just like an unreachable server, so
            // callers cannot tell the two apart.
            if (c.getResponseCode() != 200) return new CheckResult(3, null);
            String body;
            try (InputStream in = c.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // The body must be a JSON object with an integer rc; a non-object body or a missing rc
            // throws and ends in the catch as 3. An absent or null dns gives null.
            JsonObject answer = JsonParser.parseString(body).getAsJsonObject();
            JsonElement dns = answer.get("dns");
            return new CheckResult(answer.get("rc").getAsInt(),
                    dns == null || dns.isJsonNull() ? null : dns.getAsString());
        } catch (Exception e) {
            return new CheckResult(3, null);
        }
    }
}
