/*
 * Stand-in for the SDK's ad/config/statistics server, which is not part of this project. It binds
 * the loopback address and computes every answer from the request and its root folder.
 *
 * Routes:
 *   GET  /api/configs        {"configs":[{"name":..,"value":..},..]}: one entry per member of the
 *                            JSON object in <root>/config.json (an empty list when the file is absent)
 *   POST /api/offers         body {"placementId":"p"}: {"pid":"p","ttl":..,"offers":[offer of p]}
 *   POST /api/offers/multi   body {"placementId":"p","ids":["a","b"]}: one offer per id, in order
 *   GET  /images/<id>.png?w=W&h=H   a W x H PNG of one colour computed from <id>
 *   GET  /static/<path>      the file <root>/static/<path>, content type from the extension; 404
 *                            when absent
 *
 * An offer of id X is {"imageUrl":"<url>/images/X.png?w=640&h=360","clickUrl":
 * "https://click.galdenix.example/X","width":640,"height":360}.
 * Rules: an id that starts with "empty" has no offer, so placement "empty..." answers no offers;
 * the answer may be reused for 300 s ("ttl"), except for a placement that starts with "once",
 * whose ttl is 0 (kept only as a fallback). Any other path or method is 404.
 *
 * Run alone: java ... com.galdenix.android.stub.StandInServer <port> <root folder>
 */
package com.galdenix.android.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StandInServer {
    private static final int WIDTH = 640;
    private static final int HEIGHT = 360;
    private final Gson gson = new Gson();
    private final File root;
    private final ConcurrentLinkedQueue<String> answered = new ConcurrentLinkedQueue<>();
    private HttpServer server;

    public StandInServer(File root) {
        this.root = root;
    }

    /** Binds the loopback address on the port (0: a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    public String getUrl() {
        InetAddress address = server.getAddress().getAddress();
        String host = address.getHostAddress();
        return "http://" + (address instanceof Inet6Address ? "[" + host + "]" : host) + ":"
                + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** How many requests were answered whose path starts with the prefix. */
    public int getRequestCount(String pathPrefix) {
        int count = 0;
        for (String path : answered) {
            if (path.startsWith(pathPrefix)) {
                count++;
            }
        }
        return count;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try {
            if ("GET".equals(method) && path.equals("/api/configs")) {
                sendJson(exchange, Collections.singletonMap("configs", configs()));
            } else if ("POST".equals(method) && (path.equals("/api/offers") || path.equals("/api/offers/multi"))) {
                JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                String pid = request.get("placementId").getAsString();
                List<String> ids = new ArrayList<>();
                if (path.endsWith("/multi")) {
                    request.getAsJsonArray("ids").forEach(id -> ids.add(id.getAsString()));
                } else {
                    ids.add(pid);
                }
                sendJson(exchange, placement(pid, ids));
            } else if ("GET".equals(method) && path.matches("/images/[^/]+\\.png")) {
                send(exchange, 200, "image/png", image(path.substring(8, path.length() - 4),
                        exchange.getRequestURI().getQuery()));
            } else if ("GET".equals(method) && path.startsWith("/static/")
                    && new File(root, path.substring(1)).isFile()) {
                send(exchange, 200, contentType(path), Files.readAllBytes(new File(root, path.substring(1)).toPath()));
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private List<Map<String, Object>> configs() throws IOException {
        List<Map<String, Object>> configs = new ArrayList<>();
        File file = new File(root, "config.json");
        if (file.isFile()) {
            Map<?, ?> values = gson.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Map.class);
            for (Map.Entry<?, ?> entry : values.entrySet()) {
                Map<String, Object> config = new LinkedHashMap<>();
                config.put("name", entry.getKey());
                config.put("value", entry.getValue());
                configs.add(config);
            }
        }
        return configs;
    }

    private Map<String, Object> placement(String pid, List<String> ids) {
        List<Map<String, Object>> offers = new ArrayList<>();
        for (String id : ids) {
            if (id.startsWith("empty")) {
                continue;
            }
            Map<String, Object> offer = new LinkedHashMap<>();
            offer.put("imageUrl", getUrl() + "/images/" + id + ".png?w=" + WIDTH + "&h=" + HEIGHT);
            offer.put("clickUrl", "https://click.galdenix.example/" + id);
            offer.put("width", WIDTH);
            offer.put("height", HEIGHT);
            offers.add(offer);
        }
        Map<String, Object> placement = new LinkedHashMap<>();
        placement.put("pid", pid);
        placement.put("ttl", pid.startsWith("once") ? 0 : 300);
        placement.put("offers", offers);
        return placement;
    }

    /** A PNG of the size in the query (w, h; 1 when absent), filled with a colour made from the id. */
    private byte[] image(String id, String query) throws IOException {
        Map<String, Integer> size = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2) {
                    size.put(parts[0], Integer.parseInt(parts[1]));
                }
            }
        }
        BufferedImage image = new BufferedImage(size.getOrDefault("w", 1), size.getOrDefault("h", 1),
                BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, id.hashCode() & 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String contentType(String path) {
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        switch (extension) {
            case "html":
            case "htm":
                return "text/html; charset=utf-8";
            case "js":
                return "application/javascript; charset=utf-8";
            case "css":
                return "text/css; charset=utf-8";
            case "json":
                return "application/json; charset=utf-8";
            case "txt":
                return "text/plain; charset=utf-8";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
                return "image/gif";
            case "svg":
                return "image/svg+xml";
            default:
                return "application/octet-stream";
        }
    }

    private void sendJson(HttpExchange exchange, Object body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        answered.add(exchange.getRequestURI().getPath());
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(new File(args[1]));
        server.start(Integer.parseInt(args[0]));
        System.out.println("stand-in server at " + server.getUrl());
    }
}
