/*
 * Stand-in for the update server and the builds feed host, which can't be reached here.
 * It serves, on 127.0.0.1, the builds listed in builds.txt of its folder:
 *   GET /api/client/update?versionCode=N  an empty body when no build is newer than N, else the
 *                                         newest build as {"versionName":..,"url":..,"branch":..}
 *   GET /anything/else                     that file of the folder, 404 when missing
 * builds.txt has one build a line: versionCode versionName branch apkFile.
 * Start: java stubs/server/updateserver/UpdateServer.java PORT FOLDER
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("update server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts serving the folder on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/api/client/update")) {
                    answerUpdate(exchange, folder);
                } else {
                    File file = new File(folder, path);
                    if (file.isFile()) {
                        send(exchange, 200, Files.readAllBytes(file.toPath()));
                    } else {
                        send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                    }
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void answerUpdate(HttpExchange exchange, File folder) throws IOException {
        int installed;
        try {
            installed = Integer.parseInt(queryParameter(exchange.getRequestURI().getRawQuery(), "versionCode"));
        } catch (NumberFormatException e) {
            send(exchange, 400, "bad versionCode".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String[] newest = null;
        for (String line : Files.readAllLines(new File(folder, "builds.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] build = line.trim().split("\\s+");
            if (build.length == 4 && Integer.parseInt(build[0]) > installed
                    && (newest == null || Integer.parseInt(build[0]) > Integer.parseInt(newest[0]))) {
                newest = build;
            }
        }
        String body = "";
        if (newest != null) {
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + newest[3];
            body = "{\"versionName\":\"" + newest[1] + "\",\"url\":\"" + url + "\",\"branch\":\"" + newest[2] + "\"}";
        }
        send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private static String queryParameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
