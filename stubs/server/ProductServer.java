// Stand-in for the customer's web product, which can't be had here: the paths the app calls and no
// more, keeping what the app posted so that a run can read it back. Started in-process by the tests
// and the start command; alone: java stubs/server/ProductServer.java 8080 alice:secret [user:password ...]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ProductServer {
    public static final String SESSION_COOKIE = "rockstar_st";

    private final Map<String, String> users;
    /** Session id to its user's name. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Session id to the device details last posted with it. */
    public final Map<String, Map<String, String>> deviceDetails = new ConcurrentHashMap<>();
    /** Outbox entry to the fields last posted with its notification status. */
    public final Map<String, Map<String, String>> notificationStatus = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ProductServer(int port, Map<String, String> users) throws IOException {
        this.users = users;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = exchange.getRequestMethod().equals("POST");
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String session = sessionOf(exchange);
        int status = 200;
        String body = "<html><body><h1>" + path + "</h1></body></html>";

        if (post && path.equals("/public/dologin")) {
            String username = form.getOrDefault("username", "");
            if (!username.isEmpty() && form.getOrDefault("password", "").equals(users.get(username))) {
                String id = UUID.randomUUID().toString();
                sessions.put(id, username);
                exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + id + "; Path=/; HttpOnly");
                exchange.getResponseHeaders().add("Location", "/home/" + username);
                status = 302;
                body = "";
            } else {
                status = 401;
                body = "The username or password is incorrect.";
            }
        } else if (post && session == null) {
            status = 403;
            body = "Not logged in.";
        } else if (post && path.equals("/public/dologout")) {
            sessions.remove(session);
            body = "Logged out.";
        } else if (post && path.equals("/public/rockstar/store_mobile_device_details")) {
            deviceDetails.put(session, form);
        } else if (post && path.equals("/public/rockstar/mobile_notification_status_update")) {
            notificationStatus.put(form.getOrDefault("outbox_fk", ""), form);
        } else if (path.equals("/public/logged_out")) {
            body = "<html><body><h1>You are logged out</h1></body></html>";
        } else if (post) {
            status = 404;
            body = "Not found.";
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The session id of the request's cookie, when it names a live session. */
    private String sessionOf(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies == null) return null;
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && sessions.containsKey(pair[1])) return pair[1];
        }
        return null;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** Arguments: the port, then each user as name:password. */
    public static void main(String[] args) throws IOException {
        Map<String, String> users = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] user = args[i].split(":", 2);
            users.put(user[0], user[1]);
        }
        new ProductServer(Integer.parseInt(args[0]), users);
        System.out.println("Product server stand-in on http://localhost:" + args[0] + " with users " + users.keySet());
    }
}
