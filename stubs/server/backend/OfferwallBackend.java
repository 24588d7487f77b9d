// Stand-in for the offerwall's ad service (https://offers.example/backend/...). Plain: the offers
// come from stubs/data/offers.json, each user's progress through them lives in memory, and every
// open of the app counts as the open of the next day the offer asks for.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /backend/connect {"cookie", "appId"} answers {"userId", "secret", "offers": count of the
 * offers not yet completed}; the same cookie and app id get the same user back.
 * The other endpoints take {"ts", "hash": md5(ts + secret), "userId"} and answer 403 on a wrong hash:
 * apps/list {"result": [offer, ...]} (the offers not yet completed), apps/dostart/{id}
 * {"success"} (new to to_install), apps/doinstall/{id} offer (to_install to to_open),
 * apps/doopen/{id} {"package"} (to_open to to_next_open, one open per day left, then completed),
 * apps/id/{id} offer. An offer: the data file's fields with the user's "status" and "openCount"
 * (opens still to do).
 */
public class OfferwallBackend implements HttpHandler {

    private final JSONArray offers;

    private final Map<String, User> usersByCookie = new HashMap<>();

    private final Map<Integer, User> users = new HashMap<>();

    private final SecureRandom random = new SecureRandom();

    private static class User {
        final int id;
        final String secret;
        final Map<Integer, Progress> progress = new HashMap<>();

        User(int id, String secret) {
            this.id = id;
            this.secret = secret;
        }
    }

    private static class Progress {
        String status = "new";
        int openCount;
    }

    public OfferwallBackend() {
        try {
            offers = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/data/offers.json")),
                    StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/backend/connect")) {
                send(exchange, 200, connect(body.getString("cookie"), body.getString("appId")));
                return;
            }
            User user = users.get(Integer.parseInt(body.getString("userId")));
            if (user == null || !md5(body.getString("ts") + user.secret).equals(body.getString("hash"))) {
                send(exchange, 403, new JSONObject().put("error", "wrong hash"));
                return;
            }
            if (path.equals("/backend/apps/list")) {
                JSONArray result = new JSONArray();
                for (int i = 0; i < offers.length(); i++) {
                    JSONObject offer = offerOf(user, offers.getJSONObject(i));
                    if (!offer.getString("status").equals("completed")) {
                        result.put(offer);
                    }
                }
                send(exchange, 200, new JSONObject().put("result", result));
                return;
            }
            String[] parts = path.split("/");
            JSONObject data = parts.length == 5 && parts[2].equals("apps") ? find(Integer.parseInt(parts[4])) : null;
            if (data == null) {
                send(exchange, 404, new JSONObject().put("error", "not found"));
                return;
            }
            Progress progress = progressOf(user, data.getInt("id"));
            switch (parts[3]) {
                case "dostart":
                    boolean started = progress.status.equals("new");
                    if (started) {
                        progress.status = "to_install";
                    }
                    send(exchange, 200, new JSONObject().put("success", started));
                    break;
                case "doinstall":
                    if (progress.status.equals("to_install")) {
                        progress.status = "to_open";
                    }
                    send(exchange, 200, offerOf(user, data));
                    break;
                case "doopen":
                    open(progress, data.getString("days"));
                    send(exchange, 200, new JSONObject().put("package", data.getString("package")));
                    break;
                case "id":
                    send(exchange, 200, offerOf(user, data));
                    break;
                default:
                    send(exchange, 404, new JSONObject().put("error", "not found"));
            }
        } catch (JSONException | NumberFormatException e) {
            send(exchange, 400, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private JSONObject connect(String cookie, String appId) throws JSONException {
        User user = usersByCookie.get(appId + "/" + cookie);
        if (user == null) {
            user = new User(users.size() + 1, new BigInteger(128, random).toString(16));
            users.put(user.id, user);
            usersByCookie.put(appId + "/" + cookie, user);
        }
        int open = 0;
        for (int i = 0; i < offers.length(); i++) {
            if (!progressOf(user, offers.getJSONObject(i).getInt("id")).status.equals("completed")) {
                open++;
            }
        }
        return new JSONObject().put("userId", user.id).put("secret", user.secret).put("offers", open);
    }

    /** The first open completes an offer without days; each later one uses up one day. */
    private static void open(Progress progress, String days) {
        if (progress.status.equals("to_open")) {
            progress.openCount = days.isEmpty() ? 0 : days.split(",").length;
        } else if (progress.status.equals("to_next_open")) {
            progress.openCount--;
        } else {
            return;
        }
        progress.status = progress.openCount == 0 ? "completed" : "to_next_open";
    }

    private JSONObject find(int id) throws JSONException {
        for (int i = 0; i < offers.length(); i++) {
            if (offers.getJSONObject(i).getInt("id") == id) {
                return offers.getJSONObject(i);
            }
        }
        return null;
    }

    private static Progress progressOf(User user, int offerId) {
        return user.progress.computeIfAbsent(offerId, id -> new Progress());
    }

    private static JSONObject offerOf(User user, JSONObject data) throws JSONException {
        Progress progress = progressOf(user, data.getInt("id"));
        return new JSONObject(data.toString())
                .put("status", progress.status)
                .put("openCount", progress.openCount);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, Object answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
