package app.measure.loin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the app's update server (the server can't be had here), on this machine (127.0.0.1).
 * It holds one APK (name, version, bytes). A form POST to /UpdateView.php (the body MainActivity
 * sends: revision=1&app_version=...) is answered with JSON {"operation":1,"url":"http://.../name"}
 * when the held version is newer than the posted app_version, else {"operation":0,"url":""}.
 * A GET of /name serves the APK bytes with their length. Point the app at it with
 * System.setProperty("update.url", updateUrl()) before UpdateManager is created.
 */
public class UpdateServerStandIn {
    private final String version;
    private final String apkName;
    private final byte[] apk;
    private final int port;
    private HttpServer server;

    /** port 0 picks a free port. */
    public UpdateServerStandIn(int port, String version, String apkName, byte[] apk) {
        this.port = port;
        this.version = version;
        this.apkName = apkName;
        this.apk = apk;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/UpdateView.php", this::answer);
        server.createContext("/" + apkName, exchange -> send(exchange, apk));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String updateUrl() {
        return base() + "/UpdateView.php";
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String posted = "";
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals("app_version")) {
                posted = URLDecoder.decode(kv[1], "UTF-8");
            }
        }
        boolean newer = compare(version, posted) > 0;
        String json = newer ? "{\"operation\":1,\"url\":\"" + base() + "/" + apkName + "\"}" : "{\"operation\":0,\"url\":\"\"}";
        send(exchange, json.getBytes(StandardCharsets.UTF_8));
    }

    /** Compares dotted versions number by number ("1.10" > "1.9"). */
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(number(x, i), number(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
