package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the app's VoIP backend (MyApplication.SERVER, paths under /api/): accounts,
 * balances, rates, call requests and history, caller ID, gifts, vouchers, Google Play purchases
 * and payment pages. Users live in memory, keyed by the cookie the app sends; countries,
 * directions and vouchers come from stubs/data. The app posts form parameters; the payment pages
 * are GET with a query string and only show what would be paid.
 *
 * For tests (they reach the running server from any class loader):
 * lastSmsCode(phone) - the code send-sms-confirmation-code kept for that phone, as no SMS goes out;
 * setBalance(cookie, balance) - sets a user's balance, e.g. 0 for the not-enough-funds dialog.
 */
public class VoipBackend implements HttpHandler {
    static final String MIN_VERSION = "3.7.0";
    static final int SIGNUP_BONUS = 50;
    static final int CHECKIN_BONUS = 5;
    static final int RATE_REWARD = 20;
    static final int BONUS_FOR_REF_INSTALL = 25;
    /** Percent of a referred user's payments that the referrer gets. */
    static final int BONUS_FOR_REF_SPENT = 10;
    /** Credits a user must have paid before caller ID can be set. */
    static final int CALLER_ID_MIN_PAID = 100;
    static final String FREE_USER = "free_mobile_";

    /** Skrill amounts: dollars -> credits, as the app's amount list shows them. */
    static final Map<String, String> PAYMENT_AMOUNTS = new LinkedHashMap<>();
    /** Google Play product id -> credits. */
    static final Map<String, Integer> GOOGLE_PRODUCTS = new LinkedHashMap<>();
    static {
        PAYMENT_AMOUNTS.put("5", "500");
        PAYMENT_AMOUNTS.put("10", "1100");
        PAYMENT_AMOUNTS.put("20", "2400");
        GOOGLE_PRODUCTS.put("credits_500", 500);
        GOOGLE_PRODUCTS.put("credits_1100", 1100);
        GOOGLE_PRODUCTS.put("credits_2400", 2400);
    }

    static final List<String[]> COUNTRIES = read("countries.tsv");
    static final List<String[]> DIRECTIONS = read("directions.tsv");
    static final Map<String, Integer> VOUCHERS = new HashMap<>();
    static {
        for (String[] voucher : read("vouchers.tsv")) {
            VOUCHERS.put(voucher[0], Integer.valueOf(voucher[1]));
        }
    }

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");
    static final SecureRandom RANDOM = new SecureRandom();

    static final Map<String, User> USERS = new HashMap<>();
    static final Map<String, String> SMS_CODES = new HashMap<>();
    static final Set<String> USED_VOUCHERS = new HashSet<>();
    static final Set<String> PROCESSED_ORDERS = new HashSet<>();
    static long nextCallId = 1;
    static int nextReferalId = 1001;

    static class User {
        final String id;
        final String referalId;
        final String sipPassword = Long.toHexString(RANDOM.nextLong());
        String email;
        String password;
        User referrer;
        int balance;
        /** Credits bought so far. */
        int paid;
        boolean ratedApp;
        boolean rateRewarded;
        boolean recording;
        LocalDate lastCheckin;
        String callerId;
        String smsPhone;
        String smsCode;
        /** Newest first. */
        final List<JSONObject> calls = new ArrayList<>();
        final List<JSONObject> history = new ArrayList<>();

        User(String id) {
            this.id = id;
            this.referalId = String.valueOf(nextReferalId++);
        }
    }

    public static synchronized String lastSmsCode(String phone) {
        if (!Backends.isShared(VoipBackend.class)) {
            return (String) Backends.callShared(VoipBackend.class, "lastSmsCode", phone);
        }
        return SMS_CODES.get(phone);
    }

    public static synchronized void setBalance(String cookie, int balance) {
        if (!Backends.isShared(VoipBackend.class)) {
            Backends.callShared(VoipBackend.class, "setBalance", cookie, balance);
            return;
        }
        try {
            User user = user(cookie);
            if (user == null) {
                throw new IllegalArgumentException("no user with cookie " + cookie);
            }
            user.balance = balance;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "text/plain";
        String body;
        byte[] bytes = null;
        try {
            Map<String, String> params = params(exchange);
            Object answer;
            synchronized (VoipBackend.class) {
                answer = answer(exchange.getRequestURI().getPath().substring("/api/".length()), params);
            }
            if (answer == null) {
                status = 404;
                body = "no such endpoint";
            } else {
                body = answer.toString();
                if (answer instanceof byte[]) {
                    type = "audio/wav";
                    bytes = (byte[]) answer;
                } else if (answer instanceof JSONObject || answer instanceof JSONArray) {
                    type = "application/json";
                } else if (body.startsWith("<")) {
                    type = "text/html";
                }
            }
        } catch (Exception e) {
            status = 500;
            body = e.toString();
        }
        if (bytes == null) {
            bytes = body.getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The answer to one request: a JSONObject, a JSONArray or text; null for an unknown endpoint.
     */
    private static Object answer(String endpoint, Map<String, String> p) throws JSONException {
        switch (endpoint) {
            case "register":
                return register(p);
            case "login":
                User known = byEmail(p.get("email"));
                return known != null && known.password.equals(p.get("password")) ? known.id : "null";
            case "veldatro-countries":
                JSONArray countries = new JSONArray();
                for (String[] c : COUNTRIES) {
                    countries.put(new JSONObject().put("name", c[0]).put("isoCode", c[1])
                            .put("phonePrefix", c[2]).put("minPrice", c[3]));
                }
                return countries;
            case "veldatro-directions":
                return directions(p.get("isoCountryName"));
        }
        if (endpoint.startsWith("recording/")) {
            return recording();
        }
        User user = user(p.get("cookie"));
        if (user == null) {
            return "null";
        }
        switch (endpoint) {
            case "get-user-data":
                return userData(user, p.get("version"));
            case "get-balance":
                return new JSONObject().put("balance", user.balance);
            case "getDirectionByPhone":
                String[] direction = direction(p.get("phone"));
                if (direction == null) {
                    return new JSONObject();
                }
                return new JSONObject().put("price", direction[4])
                        .put("duration", (int) (user.balance / Double.parseDouble(direction[4])));
            case "requestFreeCall":
                return new JSONObject().put("errorCode", requestFreeCall(user, p.get("phone")));
            case "call-history":
                int limit = Integer.parseInt(p.get("limit"));
                // offset is a page number: 0 and 1 are both the first page.
                int from = Math.max(Integer.parseInt(p.get("offset")) - 1, 0) * limit;
                return new JSONArray(user.calls.subList(Math.min(from, user.calls.size()),
                        Math.min(from + limit, user.calls.size())));
            case "delete-call":
                for (JSONObject call : user.calls) {
                    if (String.valueOf(call.getLong("id")).equals(p.get("callId"))) {
                        user.calls.remove(call);
                        return new JSONObject().put("result", "success");
                    }
                }
                return new JSONObject().put("result", "not_found");
            case "get-balance-history":
                return new JSONArray(user.history);
            case "checkin":
                boolean first = !LocalDate.now().equals(user.lastCheckin);
                if (first) {
                    user.lastCheckin = LocalDate.now();
                    credit(user, "CHECKIN_BONUS", CHECKIN_BONUS);
                }
                return new JSONObject().put("result", first).put("balance", user.balance);
            case "rateApp":
                user.ratedApp = true;
                return new JSONObject().put("result", "success");
            case "rateAppAndReward":
                user.ratedApp = true;
                boolean reward = !user.rateRewarded;
                if (reward) {
                    user.rateRewarded = true;
                    credit(user, "CPA_PAYMENT", RATE_REWARD);
                }
                return new JSONObject().put("result", reward);
            case "enable-recording":
                user.recording = !user.recording;
                return new JSONObject().put("enableCallRecording", user.recording);
            case "get-caller-id":
                return callerId(user);
            case "send-sms-confirmation-code":
                String phone = p.get("phone").trim();
                boolean sent = user.paid >= CALLER_ID_MIN_PAID && validPhone(phone);
                if (sent) {
                    user.smsPhone = phone;
                    user.smsCode = String.format("%04d", RANDOM.nextInt(10000));
                    SMS_CODES.put(phone, user.smsCode);
                }
                return new JSONObject().put("result", sent);
            case "confirm-phone-number":
                if (user.smsCode == null || !user.smsCode.equals(p.get("code").trim())) {
                    return new JSONObject().put("success", false);
                }
                user.callerId = user.smsPhone;
                user.smsCode = null;
                return new JSONObject().put("success", true).put("phone", user.callerId);
            case "reset-caller-id":
                user.callerId = null;
                user.smsCode = null;
                return new JSONObject().put("result", "success");
            case "send-credits":
                return new JSONObject().put("response", sendCredits(user, p.get("to"), p.get("amount")));
            case "activate-voucher":
                String code = p.get("code").trim();
                if (!VOUCHERS.containsKey(code)) {
                    return new JSONObject().put("result", "invalid_code");
                }
                if (!USED_VOUCHERS.add(code)) {
                    return new JSONObject().put("result", "already_activated");
                }
                pay(user, VOUCHERS.get(code));
                return new JSONObject().put("result", "success");
            case "get-google-wallet-payment-order":
                return new JSONObject().put("orderId", UUID.randomUUID().toString());
            case "google-wallet-purchase":
                Integer credits = GOOGLE_PRODUCTS.get(p.get("productId"));
                if (credits == null) {
                    return new JSONObject().put("result", "unknown_product");
                }
                if (!PROCESSED_ORDERS.add(p.get("orderId"))) {
                    return new JSONObject().put("result", "already_processed");
                }
                pay(user, credits);
                return new JSONObject().put("result", "success").put("balance", user.balance);
            case "create-moneybookers-view":
                return page(user, "Skrill (Moneybookers)", p.get("amount") + " $");
            case "create-payapal-view":
                return page(user, "PayPal", p.get("amount") + " $");
            case "yandexkassa":
                String method = "PC".equals(p.get("type")) ? "Yandex Money" : "WM".equals(p.get("type")) ? "WebMoney" : "Bank card";
                return page(user, method, "to choose: " + String.join(", ", PAYMENT_AMOUNTS.keySet()) + " $");
        }
        return null;
    }

    /**
     * A new user's id, or "null" when the email is taken. The sign-up bonus goes to devices that
     * have not had it; a referrer named by referralId gets the install bonus.
     */
    private static String register(Map<String, String> p) throws JSONException {
        if (byEmail(p.get("email")) != null) {
            return "null";
        }
        User user = newUser(UUID.randomUUID().toString().replace("-", ""));
        user.email = p.get("email").trim();
        user.password = p.get("password");
        for (User other : USERS.values()) {
            if (other != user && other.referalId.equals(p.get("referralId"))) {
                user.referrer = other;
                credit(other, "REF_BONUS", BONUS_FOR_REF_INSTALL);
            }
        }
        if (!"true".equals(p.get("balanceReceived"))) {
            credit(user, "PAYMENT", SIGNUP_BONUS);
        }
        return user.id;
    }

    private static User newUser(String id) {
        User user = new User(id);
        USERS.put(id, user);
        return user;
    }

    /**
     * The user of a cookie; a cookie of a user who skipped login makes one on first use.
     */
    private static User user(String cookie) throws JSONException {
        User user = USERS.get(cookie);
        if (user == null && cookie != null && cookie.startsWith(FREE_USER)) {
            user = newUser(cookie);
            credit(user, "PAYMENT", SIGNUP_BONUS);
        }
        return user;
    }

    private static User byEmail(String email) {
        for (User user : USERS.values()) {
            if (user.email != null && email != null && user.email.equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    private static JSONObject userData(User user, String version) throws JSONException {
        return new JSONObject()
                .put("balance", user.balance)
                .put("sipServer", "voip-server.example")
                .put("sipLogin", user.referalId)
                .put("sipPassword", user.sipPassword)
                .put("sipPort", "5060")
                .put("updateRequired", olderThanMinimum(version))
                .put("ratedApp", user.ratedApp)
                .put("walletEnabled", true)
                .put("moneybookersEnabled", true)
                .put("adAppsEnabled", true)
                .put("enableCallRecording", user.recording)
                .put("referalId", user.referalId)
                .put("codec", "PCMU/8000/1")
                .put("bonusForRefInstall", BONUS_FOR_REF_INSTALL)
                .put("bonusForRefSpent", BONUS_FOR_REF_SPENT)
                .put("paymentAmounts", new JSONObject(PAYMENT_AMOUNTS))
                .put("googleProducts", new JSONArray(GOOGLE_PRODUCTS.keySet()));
    }

    /**
     * Compares dotted versions by number: "3.6.9" is older than "3.7.0", "3.10" is not.
     */
    static boolean olderThanMinimum(String version) {
        String[] parts = String.valueOf(version).split("\\.");
        String[] minimum = MIN_VERSION.split("\\.");
        for (int i = 0; i < minimum.length; i++) {
            String digits = i < parts.length ? parts[i].replaceFirst("\\D.*", "") : "";
            int part = digits.isEmpty() ? 0 : Integer.parseInt(digits);
            if (part != Integer.parseInt(minimum[i])) {
                return part < Integer.parseInt(minimum[i]);
            }
        }
        return false;
    }

    private static JSONObject directions(String countryName) throws JSONException {
        String iso = null;
        for (String[] country : COUNTRIES) {
            if (country[0].equals(countryName)) {
                iso = country[1];
            }
        }
        JSONArray mobile = new JSONArray();
        JSONArray landline = new JSONArray();
        for (String[] d : DIRECTIONS) {
            if (d[0].equals(iso)) {
                (d[1].equals("mobile") ? mobile : landline).put(new JSONObject().put("name", d[2]).put("price", d[4]));
            }
        }
        return new JSONObject().put("mobileDirections", mobile).put("landlineDirections", landline);
    }

    /**
     * The direction row (isoCode, type, name, prefix, price) with the longest prefix of the
     * number's digits, or null.
     */
    private static String[] direction(String phone) {
        String digits = String.valueOf(phone).replaceAll("\\D", "");
        String[] best = null;
        for (String[] d : DIRECTIONS) {
            if (digits.startsWith(d[3]) && (best == null || d[3].length() > best[3].length())) {
                best = d;
            }
        }
        return best;
    }

    /**
     * Digits with an optional leading "+", 5 to 15 of them; spaces, dashes and brackets are
     * allowed between.
     */
    private static boolean validPhone(String phone) {
        return phone.replaceAll("[ ()-]", "").matches("\\+?\\d{5,15}");
    }

    /**
     * A CallFragment.CallCodeError name. A call that may go ahead is recorded in the history.
     */
    private static String requestFreeCall(User user, String phone) throws JSONException {
        if (phone == null || !validPhone(phone)) {
            return "invalid_phone_number";
        }
        String[] direction = direction(phone);
        if (direction == null) {
            return "unsupported_direction";
        }
        if (user.balance < Double.parseDouble(direction[4])) {
            return "not_enought_funds";
        }
        JSONObject call = new JSONObject().put("id", nextCallId++).put("duration", 0)
                .put("phone", phone).put("date", LocalDateTime.now().format(DATE));
        if (user.recording) {
            call.put("downloadUrl", "https://voip-server.example/api/recording/" + call.getLong("id"));
        }
        user.calls.add(0, call);
        return "success";
    }

    private static JSONObject callerId(User user) throws JSONException {
        if (user.paid < CALLER_ID_MIN_PAID) {
            return new JSONObject().put("callerIdStatus", "NOT_ALLOWED")
                    .put("remainingCredits", String.valueOf(CALLER_ID_MIN_PAID - user.paid));
        }
        if (user.callerId != null) {
            return new JSONObject().put("callerIdStatus", "CONFIRMED").put("callerId", user.callerId);
        }
        return new JSONObject().put("callerIdStatus", user.smsCode != null ? "SMS_SENT" : "NOT_SET");
    }

    /**
     * Moves credits to the user with that referral id: "success" or the reason it failed.
     */
    private static String sendCredits(User user, String to, String amountText) throws JSONException {
        User receiver = null;
        for (User other : USERS.values()) {
            if (other != user && other.referalId.equals(to)) {
                receiver = other;
            }
        }
        if (receiver == null) {
            return "unknown_recipient";
        }
        int amount;
        try {
            amount = Integer.parseInt(amountText);
        } catch (NumberFormatException e) {
            return "invalid_amount";
        }
        if (amount <= 0) {
            return "invalid_amount";
        }
        if (amount > user.balance) {
            return "not_enough_funds";
        }
        credit(user, "REF_BONUS", -amount);
        credit(receiver, "REF_BONUS", amount);
        return "success";
    }

    /**
     * Credits bought credits; the user's referrer gets their share.
     */
    private static void pay(User user, int credits) throws JSONException {
        user.paid += credits;
        credit(user, "PAYMENT", credits);
        int share = credits * BONUS_FOR_REF_SPENT / 100;
        if (user.referrer != null && share > 0) {
            credit(user.referrer, "REF_BONUS", share);
        }
    }

    /**
     * Changes the balance and records it in the balance history (a BalanceHistoryViewType name).
     */
    private static void credit(User user, String type, int amount) throws JSONException {
        user.balance += amount;
        user.history.add(0, new JSONObject().put("date", LocalDateTime.now().format(DATE))
                .put("type", type).put("amount", amount));
    }

    private static String page(User user, String method, String amount) {
        return "<html><body><h2>" + method + "</h2>"
                + "<p>Account: " + (user.email != null ? user.email : user.referalId) + "</p>"
                + "<p>Amount: " + amount + "</p>"
                + "<p>No payment service is reached from here.</p></body></html>";
    }

    /**
     * The query string and the form body, decoded.
     */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String form : new String[] {exchange.getRequestURI().getRawQuery(), body}) {
            if (form == null || form.isEmpty()) {
                continue;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /**
     * A call's recording: no audio goes through the SIP stand-in, so it is a second of silence
     * (8 kHz, 16-bit mono WAV).
     */
    private static byte[] recording() {
        ByteBuffer wav = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 16000)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(16000);
        return wav.array();
    }

    /**
     * Rows of a tab-separated file in stubs/data; lines starting with "#" are comments.
     */
    private static List<String[]> read(String file) {
        List<String[]> rows = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get("stubs", "data", file))) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    rows.add(line.split("\t"));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows;
    }
}
