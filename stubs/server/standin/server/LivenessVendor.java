package standin.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stands in for the face-liveness vendor's service (com.valmeza.livingdetection.util.HTTPClient):
 * POST {baseURL}/api/living-detection/verify with the JSON {"token", "verifyMsg"} answers HTTP 200
 * {"code","msg","recID"}. "0000" only for a token the app server handed out at
 * /member/real-name-authentication/esand/init (State.livenessTokens), whole or as the "token" of
 * the JSON token the SDK is given, and a verifyMsg that is a JSON object; other codes refuse.
 */
final class LivenessVendor {
    static final String OK = "0000";
    static final String BAD_TOKEN = "1001";
    static final String BAD_VERIFY_MSG = "1002";

    private LivenessVendor() {
    }

    static void install(Router r) {
        State s = State.get();
        r.on("/api/living-detection/verify", c -> {
            String token = inner(c.p("token"));
            String uid = null;
            for (String issued : s.livenessTokens.keySet()) {
                if (!token.isEmpty() && token.equals(inner(issued))) {
                    uid = s.livenessTokens.get(issued);
                }
            }
            if (uid == null) {
                return answer(BAD_TOKEN, "token is not valid", "");
            }
            try {
                JsonParser.parseString(c.p("verifyMsg")).getAsJsonObject();
            } catch (RuntimeException e) {
                return answer(BAD_VERIFY_MSG, "verifyMsg is not valid", "");
            }
            String recID = "rec" + State.randomHex(12);
            s.livenessRecords.put(recID, uid);
            return answer(OK, "success", recID);
        });
    }

    /** The "token" field of a JSON token ({"token","baseURL"}), or the text itself. */
    private static String inner(String token) {
        try {
            JsonObject json = JsonParser.parseString(token).getAsJsonObject();
            return json.has("token") ? json.get("token").getAsString() : token;
        } catch (RuntimeException e) {
            return token;
        }
    }

    private static JsonObject answer(String code, String msg, String recID) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        reply.addProperty("recID", recID);
        return reply;
    }
}
