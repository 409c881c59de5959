// Stand-in for the admins' crash server (the one behind the Everwyn Watch app), here only: takes
// the crash reporter's uploads on 127.0.0.1 and saves them as FOLDER/PLAYER/FILE.
package dev.velvavo.stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import com.sun.net.httpserver.HttpServer;

public final class CrashServer {

    /** Arguments: port, key, folder, and optionally the largest unpacked body in bytes. */
    public static void main(String[] args) throws IOException {
        int max = args.length > 3 ? Integer.parseInt(args[3]) : Integer.MAX_VALUE - 8;
        HttpServer server = start(Integer.parseInt(args[0]), args[1], Path.of(args[2]), max);
        System.out.println("[crash server] on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Port 0 takes a free one. */
    public static HttpServer start(int port, String key, Path folder, int maxBytes) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/crash", exchange -> {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            Map<String, String> q = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : (query == null ? "" : query).split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            Path target = folder.resolve(q.getOrDefault("player", "")).resolve(q.getOrDefault("file", ""));
            int status = 200;
            if (!key.equals(exchange.getRequestHeaders().getFirst("X-Crash-Key"))) {
                status = 401;
            } else {
                try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                    byte[] body = in.readNBytes(maxBytes);
                    if (in.read() >= 0) {
                        status = 413;
                    } else if (Files.exists(target)) {
                        status = 409;
                    } else {
                        Files.createDirectories(target.getParent());
                        Files.write(target, body);
                        String line = q.get("kind") + " " + q.get("file") + " player=" + q.get("player")
                                + " pack=" + q.get("pack") + " mods=" + q.get("mods") + " bytes=" + body.length;
                        System.out.println("[crash server] " + line);
                        Files.writeString(folder.resolve("received.txt"), line + "\n",
                                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    }
                }
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
