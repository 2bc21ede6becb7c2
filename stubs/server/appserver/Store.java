// Stand-in for the app's server (the backend behind rest/SBAppInterface): its in-memory store of
// users, feature requests, verified purchases and the outbox of mails it has "sent".
package appserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {

    /** One account. Passwords are kept as given; this store never leaves the process. */
    public static class User {
        public final String id;
        public String firstname;
        public String lastname;
        public String email;
        public String photo;
        public String password;
        public String socialId;
        public String subNewsStatus;
        public String firebaseKey;
        /** The PIN reset code last mailed by ForgotPin, or null once used. */
        public String pinCode;

        User(String id) {
            this.id = id;
        }
    }

    /** A mail the server sent, kept in the outbox instead of being delivered. */
    public static class Mail {
        public final String to;
        public final String subject;
        public final String body;

        Mail(String to, String subject, String body) {
            this.to = to;
            this.subject = subject;
            this.body = body;
        }

        @Override
        public String toString() {
            return "To: " + to + "\nSubject: " + subject + "\n\n" + body;
        }
    }

    public static class FeatureRequest {
        public final String name;
        public final String email;
        public final String desc;

        FeatureRequest(String name, String email, String desc) {
            this.name = name;
            this.email = email;
            this.desc = desc;
        }
    }

    private final Map<String, User> usersById = new LinkedHashMap<>();
    private final List<FeatureRequest> featureRequests = new ArrayList<>();
    /** purchase token -> id of the user who verified it */
    private final Map<String, String> purchases = new LinkedHashMap<>();
    private final List<Mail> outbox = new ArrayList<>();
    private int nextId = 1;

    synchronized User addUser() {
        User user = new User(String.valueOf(nextId++));
        usersById.put(user.id, user);
        return user;
    }

    public synchronized User findById(String id) {
        return id == null ? null : usersById.get(id.trim());
    }

    public synchronized User findByEmail(String email) {
        if (email == null) return null;
        for (User user : usersById.values()) {
            if (user.email != null && user.email.equalsIgnoreCase(email.trim())) return user;
        }
        return null;
    }

    synchronized User findBySocialId(String socialId) {
        for (User user : usersById.values()) {
            if (socialId.equals(user.socialId)) return user;
        }
        return null;
    }

    synchronized void addFeatureRequest(FeatureRequest request) {
        featureRequests.add(request);
    }

    public synchronized List<FeatureRequest> getFeatureRequests() {
        return Collections.unmodifiableList(new ArrayList<>(featureRequests));
    }

    /** Records the token for the user; false when another user already verified that token. */
    synchronized boolean recordPurchase(String token, String userId) {
        String owner = purchases.get(token);
        if (owner != null && !owner.equals(userId)) return false;
        purchases.put(token, userId);
        return true;
    }

    /** The id of the user who verified this purchase token, or null. */
    public synchronized String purchaseOwner(String token) {
        return purchases.get(token);
    }

    synchronized void send(String to, String subject, String body) {
        outbox.add(new Mail(to, subject, body));
    }

    /** Every mail sent so far, oldest first. */
    public synchronized List<Mail> getOutbox() {
        return Collections.unmodifiableList(new ArrayList<>(outbox));
    }

    /** The newest mail sent to this address, or null. */
    public synchronized Mail lastMailTo(String email) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i).to.equalsIgnoreCase(email.trim())) return outbox.get(i);
        }
        return null;
    }
}
