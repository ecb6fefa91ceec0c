/*
 * Stand-in for the game's update server, which can't be had here; for the example only.
 * Serves the files of a folder by path on 127.0.0.1. "/login/" (whatever the query) is the version
 * call UpdateActivity makes and answers the folder's ver.json, with "${host}" in it replaced by the
 * request's Host so that its urls point back here. A "Range: bytes=a-b" header gets 206 and that
 * slice, as DownloadTask resumes with it; a missing file gets 404.
 *
 * Run: java stubs/UpdateServer.java <folder> <port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        Path root = Paths.get(args[0]).toAbsolutePath().normalize();
        int port = Integer.parseInt(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> serve(root, exchange));
        server.start();
        System.out.println("UpdateServer: serving " + root + " on http://127.0.0.1:" + port);
    }

    static void serve(Path root, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean verCall = path.startsWith("/login/");
        Path file = root.resolve(verCall ? "ver.json" : path.substring(1)).normalize();
        int status = 404;
        byte[] body = new byte[0];
        if (file.startsWith(root) && Files.isRegularFile(file)) {
            status = 200;
            body = Files.readAllBytes(file);
            if (verCall) {
                String host = exchange.getRequestHeaders().getFirst("Host");
                body = new String(body, StandardCharsets.UTF_8).replace("${host}", host).getBytes(StandardCharsets.UTF_8);
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=")) {
                String[] bounds = range.substring("bytes=".length()).split("-", 2);
                int from = Integer.parseInt(bounds[0].trim());
                int to = bounds[1].trim().isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(bounds[1].trim()), body.length - 1);
                if (from > to) {
                    status = 416;
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                    body = new byte[0];
                } else {
                    status = 206;
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                    body = Arrays.copyOfRange(body, from, to + 1);
                }
            }
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status + " (" + body.length + " bytes)");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
