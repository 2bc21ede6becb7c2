// Stand-in for the app's server (the backend behind rest/SBAppInterface): a small HTTP server on
// 127.0.0.1 that serves every call of that interface from its own in-memory Store.
package appserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Form-encoded POSTs in; LoginResponse JSON ({@code code} 1 = ok, {@code message}, {@code data} =
 * users) out, except the two .php calls, which answer plain text. Mails go to the Store's outbox.
 */
public class AppServer {

    /** The port of the app's setting res/values/server.xml (server_url). */
    public static final int DEFAULT_PORT = 18080;
    /** Digits of the PIN the app uses, so a mailed reset code fits its PIN view. */
    static final int PIN_LENGTH = 4;

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String ALPHANUM = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";

    private final Store store = new Store();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private HttpServer http;

    /** Starts a new server on 127.0.0.1 at the given port (0 picks a free one). */
    public static AppServer start(int port) throws IOException {
        AppServer server = new AppServer();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        AppServer server = start(port);
        System.out.println("App server stand-in listening on http://127.0.0.1:" + server.getPort() + "/");
        Thread.currentThread().join();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public Store getStore() {
        return store;
    }

    /** Every mail the server has sent, oldest first (each has to, subject, body). */
    public List<Store.Mail> getOutbox() {
        return store.getOutbox();
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final String body;

        Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply = text(405, "Only POST is served");
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reply = route(exchange.getRequestURI().getPath(), parseForm(body));
            }
        } catch (RuntimeException e) {
            reply = text(500, "Server error: " + e);
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(String path, Map<String, String> f) {
        switch (path.replaceFirst("^/+", "")) {
            case "Login/index_post": return login(f);
            case "Registration/index_post": return register(f);
            case "ForgotPin/index_post": return forgotPin(f);
            case "ResetPin/index_post": return resetPin(f);
            case "EditProfile/index_post": return editProfile(f);
            case "RequestFeature/index_post": return requestFeature(f);
            case "ForgotPassword/index_post": return forgotPassword(f);
            case "ResetPassword/index_post": return resetPassword(f);
            case "verifyAndroidRecepitReal.php": return verifyReceipt(f);
            case "changeNewsSubStatus.php": return changeNewsSubStatus(f);
            default: return text(404, "Not found: " + path);
        }
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    // ---- endpoints -------------------------------------------------------------------------

    private Reply login(Map<String, String> f) {
        String type = value(f, "type");
        if ("custom".equals(type)) {
            Store.User user = store.findByEmail(value(f, "email"));
            String password = value(f, "password");
            if (user == null || user.password == null || password.isEmpty() || !user.password.equals(password)) {
                return fail("Invalid email or password");
            }
            return ok("Login successful", user);
        }
        if ("social".equals(type)) {
            String socialId = value(f, "social_id");
            Store.User user = socialId.isEmpty() ? null : store.findBySocialId(socialId);
            // code 0 for an unknown social account: the app then registers it
            return user == null ? fail("Account not found") : ok("Login successful", user);
        }
        return fail("Unknown login type");
    }

    private Reply register(Map<String, String> f) {
        String type = value(f, "type");
        String email = value(f, "email");
        String password = value(f, "password");
        String socialId = value(f, "social_id");
        if (!EMAIL.matcher(email).matches()) return fail("A valid email is required");
        if ("custom".equals(type) && password.isEmpty()) return fail("Password is required");
        if ("social".equals(type) && socialId.isEmpty()) return fail("Social id is required");
        if (!"custom".equals(type) && !"social".equals(type)) return fail("Unknown registration type");
        synchronized (store) {
            if (store.findByEmail(email) != null) return fail("This email is already registered");
            if (!socialId.isEmpty() && store.findBySocialId(socialId) != null) {
                return fail("This account is already registered");
            }
            Store.User user = store.addUser();
            user.email = email;
            user.firstname = firstNonEmpty(f, "fname", "firstname");
            user.lastname = firstNonEmpty(f, "lname", "lastname");
            user.photo = value(f, "photo");
            user.password = "custom".equals(type) ? password : null;
            user.socialId = "social".equals(type) ? socialId : null;
            user.subNewsStatus = "1".equals(value(f, "sub_news")) ? "1" : "0";
            String token = value(f, "fcm_token");
            user.firebaseKey = token.isEmpty() ? null : token;
            return ok("Registration successful", user);
        }
    }

    private Reply forgotPin(Map<String, String> f) {
        Store.User user = store.findByEmail(value(f, "email"));
        if (user == null) return fail("No account found for this email");
        String code = randomDigits(PIN_LENGTH);
        synchronized (store) {
            user.pinCode = code;
        }
        store.send(user.email, "Your PIN reset code",
                "Enter this code on the PIN screen to set a new PIN: " + code);
        return ok("A PIN reset code has been sent to " + user.email);
    }

    /** Accepts the code ForgotPin mailed to this user, once; the app then sets a new PIN. */
    private Reply resetPin(Map<String, String> f) {
        Store.User user = store.findById(value(f, "id"));
        if (user == null) return fail("User not found");
        synchronized (store) {
            if (user.pinCode == null || !user.pinCode.equals(value(f, "pin"))) return fail("Invalid code");
            user.pinCode = null;
        }
        return ok("Code verified", user);
    }

    /** Stores the push token when firebase_key is sent, else changes first name and email. */
    private Reply editProfile(Map<String, String> f) {
        Store.User user = store.findById(value(f, "id"));
        if (user == null) return fail("User not found");
        if (f.containsKey("firebase_key")) {
            String token = value(f, "firebase_key");
            if (token.isEmpty()) return fail("Token is required");
            synchronized (store) {
                user.firebaseKey = token;
            }
            return ok("Token updated", user);
        }
        String email = value(f, "email");
        String firstname = value(f, "firstname");
        if (firstname.isEmpty()) return fail("Name is required");
        if (!EMAIL.matcher(email).matches()) return fail("A valid email is required");
        synchronized (store) {
            Store.User other = store.findByEmail(email);
            if (other != null && other != user) return fail("This email is already registered");
            user.firstname = firstname;
            user.email = email;
        }
        return ok("Profile updated", user);
    }

    private Reply requestFeature(Map<String, String> f) {
        String desc = value(f, "desc");
        if (desc.isEmpty()) return fail("Please describe the feature");
        store.addFeatureRequest(new Store.FeatureRequest(value(f, "name"), value(f, "email"), desc));
        return ok("Thank you, your request has been received");
    }

    /** Sets a new temporary password and mails it. */
    private Reply forgotPassword(Map<String, String> f) {
        Store.User user = store.findByEmail(value(f, "email"));
        if (user == null) return fail("No account found for this email");
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 8; i++) password.append(ALPHANUM.charAt(random.nextInt(ALPHANUM.length())));
        synchronized (store) {
            user.password = password.toString();
        }
        store.send(user.email, "Your new password",
                "Your temporary password is: " + password + "\nSign in with it and change it in the app.");
        return ok("A new password has been sent to " + user.email);
    }

    private Reply resetPassword(Map<String, String> f) {
        Store.User user = store.findById(value(f, "id"));
        if (user == null) return fail("User not found");
        String newPassword = value(f, "newpassword");
        synchronized (store) {
            if (user.password == null || !user.password.equals(value(f, "oldpassword"))) {
                return fail("Old password is incorrect");
            }
            if (newPassword.isEmpty()) return fail("New password is required");
            if (!newPassword.equals(value(f, "confirmpassword"))) return fail("Passwords do not match");
            user.password = newPassword;
        }
        return ok("Password changed successfully");
    }

    /**
     * The app sends this only after its billing client reported the purchase as bought and
     * acknowledged it; the request holds purchased_product_id, purchaseToken, user_email and id,
     * nothing that tells a trial from a paid period, and there is no store to ask. So the plainest
     * honest answer: a complete request from a known user (id and email match) whose token no other
     * user has verified is recorded and answered SUBSCRIPTION_PURCHASED; anything else is refused
     * with a 4xx text. Trial_Active is never answered, since nothing sent shows a trial.
     */
    private Reply verifyReceipt(Map<String, String> f) {
        Store.User user = store.findById(value(f, "id"));
        String token = value(f, "purchaseToken");
        if (user == null || user.email == null || !user.email.equalsIgnoreCase(value(f, "user_email"))) {
            return text(404, "USER_NOT_FOUND");
        }
        if (token.isEmpty() || value(f, "purchased_product_id").isEmpty()) return text(400, "INVALID_REQUEST");
        if (!store.recordPurchase(token, user.id)) return text(409, "PURCHASE_TOKEN_IN_USE");
        return text(200, "SUBSCRIPTION_PURCHASED");
    }

    private Reply changeNewsSubStatus(Map<String, String> f) {
        Store.User user = store.findById(value(f, "id"));
        if (user == null) return text(404, "USER_NOT_FOUND");
        String status = value(f, "status");
        if (!status.equals("0") && !status.equals("1")) return text(400, "INVALID_STATUS");
        synchronized (store) {
            user.subNewsStatus = status;
        }
        return text(200, "STATUS_UPDATED");
    }

    // ---- helpers ---------------------------------------------------------------------------

    private static String value(Map<String, String> f, String key) {
        String v = f.get(key);
        return v == null ? "" : v.trim();
    }

    private static String firstNonEmpty(Map<String, String> f, String... keys) {
        for (String key : keys) {
            if (!value(f, key).isEmpty()) return value(f, key);
        }
        return "";
    }

    private String randomDigits(int n) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < n; i++) digits.append(random.nextInt(10));
        return digits.toString();
    }

    private Reply ok(String message, Store.User... users) {
        return json(1, message, users);
    }

    private Reply fail(String message) {
        return json(0, message);
    }

    private Reply json(int code, String message, Store.User... users) {
        List<Map<String, String>> data = new ArrayList<>();
        synchronized (store) {
            for (Store.User user : users) {
                Map<String, String> entry = new LinkedHashMap<>();
                entry.put("id", user.id);
                entry.put("firstname", user.firstname);
                entry.put("lastname", user.lastname);
                entry.put("email", user.email);
                entry.put("photo", user.photo);
                entry.put("sub_news_status", user.subNewsStatus);
                data.add(entry);
            }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("message", message);
        body.put("data", data);
        return new Reply(200, "application/json", gson.toJson(body));
    }

    private static Reply text(int status, String body) {
        return new Reply(status, "text/plain", body);
    }
}
