// Stand-in for NOIR's activation (licence) server, for runs and tests on this machine only.
// It is not the real server: it answers every /inspect and /verify with rc 1 (refused) and no
// DNS host, so no code is ever accepted. Start: java stubs/ActivationServer.java PORT
// and point NOIR at it with NOIR_ACTIVATION_URL=http://127.0.0.1:PORT
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ActivationServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            byte[] body = "{\"rc\":1,\"dns\":null}".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            try (var os = ex.getResponseBody()) { os.write(body); }
        });
        server.start();
        System.out.println("activation stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
