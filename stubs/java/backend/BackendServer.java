package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the app's API server (the real one can't be had here): a small HTTP server on this
 * machine, with its state in memory and its videos from a catalogue file
 * ({"playlists": [{"id", "name", "premium", "videos": [{"id", "name", "duration", "description"}]}]}).
 * It checks each request's signature as the app makes it, and serves the modes the app sends to
 * API.php (playlists_v1, favorites, addToFavorites, registerDevice, login, checkLogin), the device
 * token registration (device/register), and the confirmation links it would mail (confirm). It has
 * no mail: it prints each link, and keeps it in its mailbox.
 *
 * Run: java backend.BackendServer catalogue.json [port]
 */
public class BackendServer {

    private static final String SALT = "YOUR_SIGNATURE_SALT";
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    private final HttpServer http;
    private final JsonArray playlists;
    private final Map<String, JsonObject> usersByEmail = new HashMap<>();
    private final Map<Integer, Set<Integer>> favorites = new HashMap<>();
    private final Map<String, Integer> pendingLinks = new HashMap<>();
    private final Set<Integer> confirmedHashIds = new LinkedHashSet<>();
    private final Map<String, String> deviceTokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long lastDeviceId;
    private int lastUserId;
    /** The confirmation links the server would have mailed, oldest first. */
    public final List<String> mailbox = new ArrayList<>();

    public BackendServer(String catalogueFile, int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(catalogueFile))) {
            playlists = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("playlists");
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Backend stand-in at " + server.url());
    }

    /** The base URL for the app's api.url setting. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
        Map<String, String> query = parse(rawQuery);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            switch (path) {
                case "/API.php":
                    api(exchange, rawQuery, query, body);
                    break;
                case "/device/register":
                    Map<String, String> form = parse(body);
                    if (form.getOrDefault("regID", "").isEmpty()) throw new Failure(400, "regID is missing");
                    deviceTokens.put(form.get("regID"), form.getOrDefault("userData", ""));
                    reply(exchange, 200, status("ok"));
                    break;
                case "/confirm":
                    Integer hashId = pendingLinks.remove(query.getOrDefault("token", ""));
                    if (hashId == null) throw new Failure(404, "This link is not valid");
                    confirmedHashIds.add(hashId);
                    reply(exchange, 200, status("ok"));
                    break;
                default:
                    throw new Failure(404, "No such page");
            }
        } catch (Failure failure) {
            JsonObject error = status("error");
            error.addProperty("error_message", failure.getMessage());
            reply(exchange, failure.code, error);
        }
    }

    private void api(HttpExchange exchange, String rawQuery, Map<String, String> query, String body) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String signed = String.join("&", rawPairsDecoded(rawQuery));
        String signature;
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            signature = multipartField(body, contentType.substring(contentType.indexOf("boundary=") + 9), "signature");
            signed += SALT;
        } else {
            Map<String, String> form = parse(body);
            signature = form.get("signature");
            signed += SALT + form.getOrDefault("jsonData", "");
        }
        if (signature == null || !signature.equals(sha1(signed))) throw new Failure(403, "Bad signature");

        String mode = query.getOrDefault("mode", "");
        switch (mode) {
            case "playlists_v1": {
                JsonObject answer = new JsonObject();
                answer.add("data", playlists);
                reply(exchange, 200, answer);
                break;
            }
            case "favorites": {
                JsonArray videos = new JsonArray();
                for (int videoId : favorites.getOrDefault(userId(query), Set.of())) {
                    videos.add(video(videoId));
                }
                JsonObject list = new JsonObject();
                list.add("videos", videos);
                JsonObject answer = new JsonObject();
                answer.add("favorites", list);
                reply(exchange, 200, answer);
                break;
            }
            case "addToFavorites": {
                int videoId = number(query, "videoID");
                video(videoId);
                Set<Integer> list = favorites.computeIfAbsent(userId(query), id -> new LinkedHashSet<>());
                boolean added = list.add(videoId) || !list.remove(videoId);
                JsonObject answer = status("ok");
                answer.addProperty("in_favorites", added ? 1 : 0);
                reply(exchange, 200, answer);
                break;
            }
            case "registerDevice": {
                JsonObject answer = status("ok");
                answer.addProperty("device_id", ++lastDeviceId);
                reply(exchange, 200, answer);
                break;
            }
            case "login":
                reply(exchange, 200, login(query));
                break;
            case "checkLogin": {
                JsonObject answer = new JsonObject();
                answer.addProperty("logged", confirmedHashIds.contains(number(query, "hash_id")) ? 1 : 0);
                reply(exchange, 200, answer);
                break;
            }
            default:
                throw new Failure(400, "Unknown mode " + mode);
        }
    }

    /**
     * Finds or makes the user by email. Without a name this is the login by email link: the link
     * is "mailed", and checkLogin reports logged 1 once it is opened. Transactions record the
     * subscription that they name.
     */
    private JsonObject login(Map<String, String> query) {
        String email = query.getOrDefault("email", "");
        if (!email.contains("@")) throw new Failure(400, "A valid email is needed");
        JsonObject user = usersByEmail.get(email);
        if (user == null) {
            user = new JsonObject();
            user.addProperty("id", ++lastUserId);
            user.addProperty("hash_id", 1 + random.nextInt(Integer.MAX_VALUE - 1));
            user.addProperty("email", email);
            user.addProperty("name", "");
            user.addProperty("last_name", "");
            user.addProperty("paid", 0);
            user.addProperty("uhd", 0);
            user.add("sub_statuses", new JsonObject());
            usersByEmail.put(email, user);
        }
        if (!query.containsKey("name")) {
            String token = UUID.randomUUID().toString();
            pendingLinks.put(token, user.get("hash_id").getAsInt());
            String link = url() + "confirm?token=" + token;
            mailbox.add(link);
            System.out.println("Mail to " + email + ": open " + link + " to sign in");
        } else {
            if (!query.get("name").isEmpty()) user.addProperty("name", query.get("name"));
            if (!query.getOrDefault("last_name", "").isEmpty()) user.addProperty("last_name", query.get("last_name"));
        }
        if (query.containsKey("transactions")) {
            for (JsonElement element : JsonParser.parseString(query.get("transactions")).getAsJsonObject().getAsJsonArray("transactions")) {
                subscribe(user, element.getAsJsonObject());
            }
        }
        user.addProperty("days", Math.max(0, (user.has("active_to") ? user.get("active_to").getAsLong() - System.currentTimeMillis() : 0) / DAY));
        JsonObject answer = new JsonObject();
        answer.add("user", user);
        return answer;
    }

    /**
     * GooglePlay: the payload is the purchase's JSON, whose productId is the period and quality
     * ("month_hd", "year_uhd"). Amazon: the receipt id begins with the sku.
     */
    private void subscribe(JsonObject user, JsonObject transaction) {
        String store = transaction.get("Store").getAsString();
        String sku;
        long from = System.currentTimeMillis();
        if ("GooglePlay".equals(store)) {
            JsonObject purchase = JsonParser.parseString(transaction.get("Payload").getAsString()).getAsJsonObject();
            sku = purchase.get("productId").getAsString();
            from = purchase.get("purchaseTime").getAsLong();
        } else if ("Amazon".equals(store)) {
            sku = transaction.get("TransactionID").getAsString().split(":")[0];
        } else {
            throw new Failure(400, "Unknown store " + store);
        }
        String period = sku.contains("year_") ? "year" : sku.contains("month_") ? "month" : null;
        if (period == null) throw new Failure(400, "Unknown product " + sku);
        user.addProperty("paid", 1);
        user.addProperty("uhd", sku.endsWith("_uhd") ? 1 : 0);
        user.addProperty("licence_period", period);
        user.addProperty("platform_pay", store);
        user.addProperty("canceled", 0);
        user.addProperty("active_to", from + ("year".equals(period) ? 365 : 30) * DAY);
        user.getAsJsonObject("sub_statuses").addProperty(store, "ACTIVE");
    }

    private int userId(Map<String, String> query) {
        int id = number(query, "userID");
        for (JsonObject user : usersByEmail.values()) {
            if (user.get("id").getAsInt() == id) return id;
        }
        throw new Failure(404, "No user " + id);
    }

    private JsonObject video(int id) {
        for (JsonElement playlist : playlists) {
            for (JsonElement video : playlist.getAsJsonObject().getAsJsonArray("videos")) {
                if (video.getAsJsonObject().get("id").getAsInt() == id) return video.getAsJsonObject();
            }
        }
        throw new Failure(404, "No video " + id);
    }

    private static int number(Map<String, String> query, String key) {
        try {
            return Integer.parseInt(query.getOrDefault(key, ""));
        } catch (NumberFormatException e) {
            throw new Failure(400, key + " must be a number");
        }
    }

    private static JsonObject status(String status) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        return answer;
    }

    private static void reply(HttpExchange exchange, int code, JsonObject answer) throws IOException {
        byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** "k=v" pairs in the order sent, each decoded: the text the app signed. */
    private static List<String> rawPairsDecoded(String raw) {
        List<String> pairs = new ArrayList<>();
        for (String pair : raw.split("&")) {
            if (!pair.isEmpty()) pairs.add(URLDecoder.decode(pair, StandardCharsets.UTF_8));
        }
        return pairs;
    }

    private static Map<String, String> parse(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String multipartField(String body, String boundary, String name) {
        for (String part : body.split("--" + boundary)) {
            int end = part.indexOf("\r\n\r\n");
            if (end > 0 && part.substring(0, end).contains("name=\"" + name + "\"")) {
                return part.substring(end + 4, part.lastIndexOf("\r\n"));
            }
        }
        return null;
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
