package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in servers' memory: members and what their calls stored, uploaded files, one-time
 * codes and tokens. Fixed data the app needs before any user acts comes from data.json.
 * Everything is lost when the servers stop; start() begins with a fresh State.
 */
public final class State {
    static final String DATA_FILE = "stubs/server/standin/server/data.json";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static State current;

    public final JsonObject data;
    /** Members by uid, in order of registration. */
    public final Map<String, Member> members = new LinkedHashMap<>();
    /** Stored files (/api/file-upload, data.json "resources") by file id. */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    /** Upload tokens handed out by /member/upload-avatar-token → uid. */
    public final Map<String, String> uploadTokens = new LinkedHashMap<>();
    /** Codes sent and not yet verified, keyed by account + "|" + purpose (+ "|" + target). */
    public final Map<String, String> sentCodes = new LinkedHashMap<>();
    /** Codes verified and not yet spent (OTP before a password reset, answers before a reset). */
    public final Map<String, String> verifiedCodes = new LinkedHashMap<>();
    /** Mail/mobile verified before the account was registered: account → value. */
    public final Map<String, String> pendingMail = new LinkedHashMap<>();
    /** Liveness sessions from /member/real-name-authentication/esand/init: token → uid. */
    public final Map<String, String> livenessTokens = new LinkedHashMap<>();
    /** Calls to /version.php answered (the login screen's last start check). */
    public int versionChecks;
    /** Log files received by the log server, in order. */
    public final List<String> uploadedLogs = new ArrayList<>();
    /** Orders posted on the market (data.json "marketOrders" and orderadd), oldest first. */
    public final List<Trade> orders = new ArrayList<>();
    /** Fee trials (orders, USDT, coupons) by trial id, spent by the call that follows them. */
    public final Map<String, JsonObject> trials = new LinkedHashMap<>();
    /** Deposit QR ids already paid out (/api/v1/members/deposit-id-verify). */
    public final List<String> usedDeposits = new ArrayList<>();
    /** Push payloads raised for each registration id (the device their member held when they were raised), not yet taken. */
    public final Map<String, List<String>> devicePushes = new LinkedHashMap<>();
    /** Customer-service chat rooms opened by /csservice/callcs, by room id (CustomerServiceArea). */
    public final Map<String, ChatRoom> chatRooms = new LinkedHashMap<>();
    /** Feedback sent through /csservice/app-feedback/add, in order. */
    public final List<JsonObject> feedback = new ArrayList<>();
    /** Verifications the liveness vendor stand-in accepted: recID → uid. */
    public final Map<String, String> livenessRecords = new LinkedHashMap<>();
    private int nextUid = 100001;
    private int nextFile = 1;

    private State(JsonObject data) {
        this.data = data;
        if (data.has("resources")) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("resources").entrySet()) {
                files.put(e.getKey(), Base64.getDecoder().decode(e.getValue().getAsString()));
            }
        }
    }

    public static synchronized State get() {
        if (current == null) {
            current = new State(loadData());
        }
        return current;
    }

    static synchronized void reset() {
        current = null;
    }

    /** data.json from the project root (the working dir of mvn and tests), else from the classpath. */
    private static JsonObject loadData() {
        try {
            Path path = Paths.get(DATA_FILE);
            if (Files.exists(path)) {
                return JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            InputStream in = State.class.getResourceAsStream("/standin/server/data.json");
            if (in == null) {
                throw new IllegalStateException(DATA_FILE + " not found from " + Paths.get("").toAbsolutePath());
            }
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Raises a push (the JSON PushTypeFactory reads from CustomMessage.extra) for the member: as the
     * push service would, it goes to the registration id the member holds now, and nowhere when none.
     */
    public void push(Member to, String type, JsonObject payload) {
        push(to, to.pmid, type, payload);
    }

    /** Raises a push for the member on the device of this registration id (on none when it is ""). */
    public void push(Member to, String registrationId, String type, JsonObject payload) {
        payload.addProperty("type", type);
        payload.addProperty("userId", to.uid);
        if (!registrationId.isEmpty()) {
            devicePushes.computeIfAbsent(registrationId, k -> new ArrayList<>()).add(payload.toString());
        }
    }

    /** What the push service hands the device of this registration id (the push client stand-in asks for it), once. */
    public List<String> takeDevicePushes(String registrationId) {
        List<String> taken = devicePushes.remove(registrationId);
        return taken == null ? new ArrayList<>() : taken;
    }

    /** The pushes raised for this account that its device has not taken yet, oldest first, taken from that device's queue. */
    public static List<String> takePushes(String account) {
        synchronized (State.class) {
            Member m = get().byAccount(account);
            List<String> taken = new ArrayList<>();
            List<String> queue = m == null ? null : get().devicePushes.get(m.pmid);
            if (queue != null) {
                for (String push : queue) {
                    if (JsonParser.parseString(push).getAsJsonObject().get("userId").getAsString().equals(m.uid)) {
                        taken.add(push);
                    }
                }
                queue.removeAll(taken);
            }
            return taken;
        }
    }

    public JsonElement fixed(String key) {
        return data.get(key).deepCopy();
    }

    public synchronized String newUid() {
        return String.valueOf(nextUid++);
    }

    public synchronized String storeFile(String id, byte[] bytes) {
        if (id == null || id.isEmpty() || !files.containsKey(id)) {
            id = "res" + (nextFile++) + randomHex(4);
        }
        files.put(id, bytes);
        return id;
    }

    public Member byUid(String uid) {
        return members.get(uid);
    }

    /**
     * The member of a signed call: refused with E10312 when unknown, E10301 when not logged in
     * (never, or still waiting for the login OTP).
     */
    public Member user(Member m) {
        if (m == null) {
            throw new Router.Refusal(10312);
        }
        if (m.token.isEmpty() || m.loginPending) {
            throw new Router.Refusal(10301);
        }
        return m;
    }

    public Member byAccount(String account) {
        for (Member m : members.values()) {
            if (m.account.equals(account)) {
                return m;
            }
        }
        return null;
    }

    public Member byNick(String nick) {
        for (Member m : members.values()) {
            if (m.nick.equals(nick)) {
                return m;
            }
        }
        return null;
    }

    /** authType as LoginActivity sends it: "0" account, "1" mail, "2" countryCode + "." + mobile. */
    public Member byAuth(String authType, String login) {
        for (Member m : members.values()) {
            if ("1".equals(authType) ? !m.email.isEmpty() && m.email.equalsIgnoreCase(login)
                    : "2".equals(authType) ? !m.mobile.isEmpty() && (m.countryCode + "." + m.mobile).equals(login)
                    : m.account.equals(login)) {
                return m;
            }
        }
        return null;
    }

    public Member byMobile(String countryCode, String mobile) {
        for (Member m : members.values()) {
            if (!m.mobile.isEmpty() && m.mobile.equals(mobile) && m.countryCode.equals(countryCode)) {
                return m;
            }
        }
        return null;
    }

    public static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) {
            hex.append(String.format("%02x", x));
        }
        return hex.toString();
    }

    public static String randomDigits(int n) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < n; i++) {
            digits.append(RANDOM.nextInt(10));
        }
        return digits.toString();
    }

    public static JsonArray array(Iterable<? extends JsonElement> items) {
        JsonArray array = new JsonArray();
        for (JsonElement item : items) {
            array.add(item);
        }
        return array;
    }
}
