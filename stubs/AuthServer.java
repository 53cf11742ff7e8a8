/*
 * Stand-in for the app's authentication server (not the real one): the six paths of UnikeyUrls,
 * form-encoded, state in memory. Run: java stubs/AuthServer.java PORT; tests call start(0).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps one record per registered plugin, keyed by a random hex id. applyPlugin issues a fresh
 * 32-byte key, and confirmApplyPlugin marks the record confirmed when proof equals the HMAC-SHA256
 * hex of "confirm" plus the id. Every other path is refused until then. Each issued challenge is
 * cleared on its first check, whether it passes or fails. Any thrown error becomes a 400 reply
 * carrying the exception text.
 */
public final class AuthServer {
    private static final class Plugin {
        byte[] key;
        String sign;
        String hash;
        boolean confirmed;
        String challenge;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        AuthServer auth = new AuthServer();
        server.createContext("/", auth::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("listening on " + server.getAddress());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> request = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                request.put(decode(nameValue[0]), decode(nameValue[1]));
            }
        }
        int status = 200;
        String reply;
        try {
            reply = answer(exchange.getRequestURI().getPath(), request);
        } catch (Exception e) {
            status = 400;
            reply = e.toString();
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String path, Map<String, String> request) throws Exception {
        if (path.endsWith("/applyPlugin")) {
            Plugin plugin = new Plugin();
            required(request, "mobile");
            plugin.key = randomBytes(32);
            plugin.sign = required(request, "sign");
            plugin.hash = required(request, "hash");
            String id = UUID.randomUUID().toString().replace("-", "");
            plugins.put(id, plugin);
            return "id=" + id + "&key=" + URLEncoder.encode(Base64.getEncoder().encodeToString(plugin.key), StandardCharsets.UTF_8);
        }
        String id = required(request, "id");
        Plugin plugin = plugins.get(id);
        if (plugin == null) {
            throw new IllegalArgumentException("no plugin " + id);
        }
        if (path.endsWith("/confirmApplyPlugin")) {
            plugin.confirmed = hmacHex(plugin.key, "confirm" + id).equals(request.get("proof"));
            return "result=" + plugin.confirmed;
        }
        if (!plugin.confirmed) {
            throw new IllegalArgumentException("plugin " + id + " is not confirmed");
        }
        if (path.endsWith("/biAuthData")) {
            return "auth=" + hmacHex(plugin.key, required(request, "challenge"));
        }
        if (path.endsWith("/challenge")) {
            plugin.challenge = HexFormat.of().formatHex(randomBytes(16));
            return "challenge=" + plugin.challenge;
        }
        if (path.endsWith("/checkBiAuthData")) {
            String challenge = plugin.challenge;
            plugin.challenge = null;
            boolean passed = challenge != null && hmacHex(plugin.key, challenge).equals(request.get("auth"));
            return "result=" + passed;
        }
        if (path.endsWith("/verifyApp")) {
            return "result=" + (plugin.sign.equals(request.get("sign")) && plugin.hash.equals(request.get("hash")));
        }
        throw new IllegalArgumentException("no such path " + path);
    }

    private static String required(Map<String, String> request, String name) {
        String value = request.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("missing " + name);
        }
        return value;
    }

    private static byte[] hmac(byte[] key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hmacHex(byte[] key, String text) throws Exception {
        return HexFormat.of().formatHex(hmac(key, text));
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
