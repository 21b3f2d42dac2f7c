/*
 * Stand-in for the publisher's servers, which are not part of this project: one small HTTP server
 * that the app's hard-coded hosts reach through the JVM's http.proxyHost/http.proxyPort settings.
 *  - data: the PVRT: and ATC: URLs of res/raw/data get the files listed in res/raw/installer_res
 *    (installer_res_atc for ATC), read from the placeholder data folder, in list order, packed
 *    into one zlib-deflated stream;
 *  - licence (validate_key.php): always refuses, with HTTP 403;
 *  - tracking (tryandbuy/notifications/): SUCCESS|<action> for a notification that carries the
 *    game and an action, FAILURE|2 otherwise; each event is printed as a TRACK line;
 *  - update check (update_check.php): VERSION_AVAILABLE/DOWNLOAD_URL from --version and --url, or
 *    "Error: No live release" when no version was given.
 * Run: java stubs/server/Publisher.java [--port N] [--res src/main/res/raw] [--data stubs/gamedata]
 *      [--version V --url U]. It prints "Publisher listening on PORT" once it is ready.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

public class Publisher {
    static final Map<String, String> options = new HashMap<>();
    static final Map<String, String> dataLists = new HashMap<>();

    public static void main(String[] args) throws IOException {
        for (int i = 0; i + 1 < args.length; i += 2)
            options.put(args[i].substring(2), args[i + 1]);
        Path res = Paths.get(options.getOrDefault("res", "src/main/res/raw"));
        for (String line : read(res.resolve("data")).split("\r")) {
            String list = line.startsWith("ATC:") ? "installer_res_atc" : "installer_res";
            dataLists.put(URI.create(line.substring(line.indexOf(':') + 1).trim()).getPath(), list);
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(options.getOrDefault("port", "0"))), 0);
        server.createContext("/", Publisher::handle);
        server.start();
        System.out.println("Publisher listening on " + server.getAddress().getPort());
    }

    static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        try {
            if (dataLists.containsKey(path)) {
                send(exchange, 200, pack(dataLists.get(path)));
            } else if (path.endsWith("/validate_key.php")) {
                System.out.println("LICENCE refused imei=" + query.get("imei"));
                send(exchange, 403, "Licence refused".getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/tryandbuy/notifications/")) {
                String game = query.get("game"), action = query.get("action");
                boolean ok = game != null && !game.isEmpty() && action != null && !action.isEmpty();
                System.out.println("TRACK " + (ok ? action + " game=" + game + " model=" + query.get("android_build_model")
                        + " d=" + query.get("d") : "FAILURE " + raw));
                send(exchange, 200, (ok ? "SUCCESS|" + action : "FAILURE|2").getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/update_check.php")) {
                String version = options.get("version");
                String body = version == null ? "Error: No live release"
                        : "VERSION_AVAILABLE: " + version + " DOWNLOAD_URL: " + options.get("url");
                System.out.println("UPDATE " + query.get("key") + " -> " + body);
                send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (IOException e) {
            send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    // Like a web server's query parsing: a '%' that starts no escape stays as it is.
    static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return value;
        }
    }

    // The listed files one after another, deflated as one zlib stream.
    static byte[] pack(String list) throws IOException {
        Path res = Paths.get(options.getOrDefault("res", "src/main/res/raw"));
        Path data = Paths.get(options.getOrDefault("data", "stubs/gamedata"));
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(packed)) {
            for (String name : read(res.resolve(list)).split("#enter")[0].split(","))
                out.write(Files.readAllBytes(data.resolve(name.trim())));
        }
        System.out.println("DATA " + list + " " + packed.size() + " bytes");
        return packed.toByteArray();
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
