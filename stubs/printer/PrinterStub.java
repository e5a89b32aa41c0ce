// Stand-in for a SmartSDK printer: a small HTTP server on loopback that keeps its installed apps in
// memory and answers ricoh.rxop.rxinst.DeviceSession. It is no real device.
package printer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

/** Start: {@code <port> <user> <password> [full-native] [productId:version:active:autorun ...]}. */
public class PrinterStub {

    /** Starts the printer and prints its port. */
    public static void main(String[] args) throws IOException {
        System.out.println("printer listening on port " + start(args).getAddress().getPort());
    }

    /** Starts the printer; port 0 takes a free one. */
    public static HttpServer start(String[] args) throws IOException {
        String authorization = "Basic " + Base64.getEncoder().encodeToString(
            (args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
        Map<String, String[]> apps = new LinkedHashMap<>();
        boolean fullNative = false;
        for (int i = 3; i < args.length; i++) {
            String[] app = args[i].split(":");
            if (app.length == 4) {
                apps.put(app[0], app);
            } else {
                fullNative |= args[i].equals("full-native");
            }
        }
        String type = fullNative ? "full-native" : "standard";
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            // command[/productId[/version]]
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            String[] app = path.length > 1 ? apps.get(path[1]) : null;
            String body = "";
            int status = 200;
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else if (path[0].equals("apps")) {
                for (String[] a : apps.values()) {
                    body += String.join(":", a) + "\n";
                }
            } else if (path[0].equals("type")) {
                body = type;
            } else if (path[0].equals("reboot")) {
                apps.values().forEach(a -> a[2] = a[3]);
            } else if (path[0].equals("install") && app == null
                    || path[0].equals("update") && app != null) {
                apps.put(path[1], new String[] {path[1], path[2], "false", "true"});
            } else if (path[0].equals("uninstall") && app != null) {
                apps.remove(path[1]);
            } else if (path[0].equals("start") && app != null) {
                app[2] = "true";
            } else {
                status = 409;
            }
            System.out.println(exchange.getRequestURI() + " -> " + status);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }
}
