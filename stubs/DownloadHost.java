// Stand-in for the two download hosts that `noir setup` fetches from (dl.google.com for adb's
// platform-tools, github.com for jadx); neither is reachable here. Not those hosts: a single-file
// HTTPS server on 127.0.0.1:443 that serves, at the paths of Setup's ADB_* and JADX_ZIP URLs, zips
// made from the adb and jadx stand-ins in stubs/, in the layout Setup unpacks (platform-tools/adb,
// bin/jadx). It makes its own self-signed certificate for the two host names with keytool.
//
// Start from the project root: java stubs/DownloadHost.java [DIR]
// It writes DIR/hosts and DIR/truststore.jks (DIR defaults to noir-download-host in the temp
// folder) and prints the JVM settings that point a run at it.
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DownloadHost {
    static final char[] PASS = "noir-stand-in".toCharArray();

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args.length > 0 ? args[0] : System.getProperty("java.io.tmpdir") + "/noir-download-host");
        Path stubs = Path.of("stubs").toAbsolutePath();
        Files.createDirectories(dir);
        Path keys = dir.resolve("host.p12");
        Path trust = dir.resolve("truststore.jks");
        Files.deleteIfExists(keys);
        Files.deleteIfExists(trust);
        keytool("-genkeypair", "-alias", "host", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=dl.google.com", "-ext", "SAN=dns:dl.google.com,dns:github.com",
                "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", new String(PASS));
        Path cert = dir.resolve("host.cer");
        keytool("-exportcert", "-alias", "host", "-keystore", keys.toString(), "-storepass", new String(PASS), "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", "host", "-file", cert.toString(), "-storetype", "JKS",
                "-keystore", trust.toString(), "-storepass", new String(PASS));
        Path hosts = dir.resolve("hosts");
        Files.writeString(hosts, "127.0.0.1 dl.google.com\n127.0.0.1 github.com\n");

        byte[] adbZip = zip(Map.of("platform-tools/adb", stubs.resolve("adb"), "platform-tools/device", stubs.resolve("device")));
        byte[] jadxZip = zip(Map.of("bin/jadx", stubs.resolve("jadx"), "bin/JadxStub.java", stubs.resolve("JadxStub.java"),
                "bin/jadx-pom.xml", stubs.resolve("jadx-pom.xml")));
        Map<String, byte[]> files = Map.of(
                "/android/repository/platform-tools-latest-linux.zip", adbZip,
                "/android/repository/platform-tools-latest-darwin.zip", adbZip,
                "/android/repository/platform-tools-latest-windows.zip", adbZip,
                "/skylot/jadx/releases/download/v1.5.6/jadx-1.5.6.zip", jadxZip);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys.toFile())) { ks.load(in, PASS); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            byte[] body = files.get(ex.getRequestURI().getPath());
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", "application/zip");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.start();
        System.out.println("download stand-in on https://127.0.0.1:443 | -Djdk.net.hosts.file=" + hosts
                + " -Djavax.net.ssl.trustStore=" + trust);
    }

    static void keytool(String... args) throws Exception {
        String bin = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        String[] cmd = new String[args.length + 1];
        cmd[0] = bin;
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
    }

    /** Zips each file, or each folder's files, under the entry name it is mapped to. */
    static byte[] zip(Map<String, Path> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, Path> e : entries.entrySet()) {
                try (var walk = Files.walk(e.getValue())) {
                    for (Path f : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
                        String rel = e.getValue().relativize(f).toString().replace(File.separatorChar, '/');
                        zip.putNextEntry(new ZipEntry(rel.isEmpty() ? e.getKey() : e.getKey() + "/" + rel));
                        zip.write(Files.readAllBytes(f));
                        zip.closeEntry();
                    }
                }
            }
        }
        return bytes.toByteArray();
    }
}
