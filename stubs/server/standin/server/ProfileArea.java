/*
 * Registers the profile handlers on the Router, all sharing the State singleton. Most handlers
 * first resolve the member through s.user and pass the parameters and the member token to c.check
 * before they change anything. A real-name upload sets the status to "Review" and is refused while
 * it reads Review or Approved. Only the back-office route moves Review to Approved or NotApproved,
 * and it then pushes userRealNameReview. Each KYC stage sets kycSet; the KYC back-office route
 * either sets kycVerified or, on a decline, clears kycSet so the stage can be sent again. Avatar
 * upload tokens and liveness tokens are random hex keys in State maps that point to the member's
 * uid.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Base64;

import standin.server.Router.Reply;

/**
 * App-server endpoints of the profile: avatar upload token and resource id binding, real-name and
 * KYC uploads, live-authentication init, member level tasks, tutorials, blacklist, and the fixed
 * lists read before any user acts (bank list, adverts, news ticker).
 */
final class ProfileArea {
    private static final String DEVICE = AccountArea.DEVICE;

    private ProfileArea() {
    }

    static void install(Router r) {
        State s = State.get();

        r.on("/member/upload-avatar-token", c -> {
            Member m = s.user(s.byUid(c.p("uid")));
            c.check(m.uid, DEVICE, m.token);
            String token = State.randomHex(16);
            s.uploadTokens.put(token, m.uid);
            JsonObject reply = Reply.ok();
            reply.addProperty("accessToken", token);
            return reply;
        });

        r.on("/api/v1/members/set-resource-upload-id", c -> {
            Member m = s.user(s.byAccount(c.p("account")));
            String id = c.p("resourceUploadID");
            c.check(m.account, id, DEVICE, m.token);
            if (!s.files.containsKey(id)) {
                return Reply.code(10203);
            }
            m.avatarId = id;
            return Reply.ok();
        });

        r.on("/member/real-name-authentication/upload-auth", c -> {
            Member m = s.user(s.byUid(c.p("uid")));
            String front = c.p("idCardFrontRes"), back = c.p("idCardBackRes"), inHand = c.p("idCardInHandRes");
            c.check(m.uid, c.p("realName"), c.p("idCardNumber"), c.p("idCardBirthDate"), front, back, inHand, DEVICE, m.token);
            if ("Review".equals(m.realNameStatus) || "Approved".equals(m.realNameStatus)) {
                return Reply.code(10757);
            }
            Money.transpass(m, c.p("password"));
            if (c.p("realName").isEmpty() || c.p("idCardNumber").isEmpty()) {
                return Reply.code(10201);
            }
            // With living detection the third value is the detection data, otherwise an uploaded file.
            if (!s.files.containsKey(front) || !s.files.containsKey(back)
                    || (c.p("eSandToken").isEmpty() && !s.files.containsKey(inHand))) {
                return Reply.code(10203);
            }
            m.realName = c.p("realName");
            m.idCardNumber = c.p("idCardNumber");
            m.idCardBirthDate = c.p("idCardBirthDate");
            m.realNameResources.put("front", front);
            m.realNameResources.put("back", back);
            m.realNameResources.put("inHand", inHand);
            m.realNameResources.put("eSandToken", c.p("eSandToken"));
            m.realNameStatus = "Review";
            JsonObject reply = Reply.ok();
            reply.addProperty("status", m.realNameStatus);
            reply.addProperty("token", "");
            return reply;
        });

        r.on("/member/real-name-authentication/esand/init", c -> {
            Member m = s.user(s.byUid(c.p("uid")));
            c.check(m.uid, c.p("initMsg"), DEVICE, m.token);
            String token = State.randomHex(16);
            s.livenessTokens.put(token, m.uid);
            // the vendor SDK reads its token as JSON naming the vendor's server
            JsonObject vendorToken = new JsonObject();
            vendorToken.addProperty("token", token);
            vendorToken.addProperty("baseURL", "http://127.0.0.1:" + StandInServers.LIVENESS_VENDOR);
            JsonObject reply = Reply.ok();
            reply.addProperty("status", "");
            reply.addProperty("token", vendorToken.toString());
            return reply;
        });

        // Back office (no checksum), as the reviewers would: POST /backoffice/member/real-name with account and status
        // (Approved or NotApproved) decides a real name under review and tells the member's app (userRealNameReview).
        r.on("/backoffice/member/real-name", c -> {
            Member m = s.byAccount(c.p("account"));
            if (m == null || !"Review".equals(m.realNameStatus) || !c.p("status").matches("Approved|NotApproved")) {
                return Reply.error(10201, "no real name under review, or no such decision");
            }
            m.realNameStatus = c.p("status");
            JsonObject push = new JsonObject();
            push.addProperty("realNameStatus", m.realNameStatus);
            s.push(m, "userRealNameReview", push);
            return Reply.ok();
        });

        kyc(r, s);

        r.on("/member/user-level-task", c -> {
            JsonObject reply = s.data.getAsJsonObject("memberLevel").deepCopy();
            reply.addProperty("errorCode", 0);
            return reply;
        });
        r.on("/settings/tutorial/list", c -> fixedList("list", "tutorials"));
        r.on("/bank/list/", c -> fixedList("banks", "banks"));
        r.on("/event/news-ticker/show", c -> fixedList("eventNewsTicker", "newsTicker"));
        r.on("/event/advert/show", c -> {
            JsonObject reply = fixedList("eventAdverts", "eventAdverts");
            reply.add("eventPopup", s.fixed("eventPopup"));
            return reply;
        });

        blacklist(r, s);
    }

    /** /kyc/…/{mobile}/{countryCode}: three uploads, each waiting for a reviewer (the back office) once sent. */
    private static void kyc(Router r, State s) {
        for (int stage = 1; stage <= 3; stage++) {
            final int i = stage - 1;
            final String field = stage == 1 ? "idno" : stage == 2 ? "idphoto" : "pidphoto";
            r.onPrefix("/kyc/kycupload" + stage + "/", c -> {
                String[] mobileAndCode = c.tail("/kyc/kycupload" + (i + 1) + "/").split("/");
                Member m = s.user(mobileAndCode.length == 2 ? s.byMobile(mobileAndCode[1], mobileAndCode[0]) : null);
                String value = c.p(field);
                c.check(m.countryCode, m.mobile, DEVICE, value, i == 0 ? c.p("name") : "", m.token);
                if (value.isEmpty() || (i == 0 && c.p("name").isEmpty())) {
                    return Reply.code(10201);
                }
                if (i > 0) {
                    try {
                        Base64.getMimeDecoder().decode(value);
                    } catch (IllegalArgumentException e) {
                        return Reply.code(10317);
                    }
                }
                m.kycData[i] = i == 0 ? value + "/" + c.p("name") : value;
                m.kycSet[i] = true;
                return Reply.ok();
            });
        }
        // Back office: POST /backoffice/member/kyc with account, stage (1-3) and approved (true or false) decides a stage
        // sent for review: approved, it reads verified; declined, it reads not sent and may be sent again.
        r.on("/backoffice/member/kyc", c -> {
            Member m = s.byAccount(c.p("account"));
            int i = c.p("stage").matches("[123]") ? Integer.parseInt(c.p("stage")) - 1 : -1;
            if (m == null || i < 0 || !m.kycSet[i] || m.kycVerified[i]) {
                return Reply.error(10201, "no such KYC stage waiting for a reviewer");
            }
            m.kycVerified[i] = "true".equals(c.p("approved"));
            m.kycSet[i] = m.kycVerified[i];
            return Reply.ok();
        });
        r.onPrefix("/kyc/info/", c -> {
            String[] mobileAndCode = c.tail("/kyc/info/").split("/");
            Member m = s.user(mobileAndCode.length == 2 ? s.byMobile(mobileAndCode[1], mobileAndCode[0]) : null);
            c.check(m.countryCode, m.mobile, DEVICE, m.token);
            JsonObject reply = Reply.ok();
            m.addKyc(reply);
            return reply;
        });
    }

    private static void blacklist(Router r, State s) {
        r.on("/order/trade-with/get-banned", c -> {
            Member m = s.user(s.byUid(c.p("uid")));
            c.check(m.uid, DEVICE, m.token);
            JsonArray names = new JsonArray();
            for (String uid : m.banned) {
                JsonObject name = new JsonObject();
                name.addProperty("uid", uid);
                name.addProperty("nickname", s.byUid(uid).nick);
                name.addProperty("isSelect", false);
                names.add(name);
            }
            JsonObject reply = Reply.ok();
            reply.add("nameList", names);
            return reply;
        });
        r.on("/order/trade-with/add-banned", c -> {
            Member m = s.user(s.byUid(c.p("uid")));
            c.check(m.uid, DEVICE, c.p("banneds"), m.token);
            String[] uids = c.p("banneds").split(",");
            for (String uid : uids) {
                if (s.byUid(uid.trim()) == null || uid.trim().equals(m.uid)) {
                    return Reply.code(10306);
                }
            }
            for (String uid : uids) {
                m.banned.add(uid.trim());
            }
            return Reply.ok();
        });
        r.on("/order/trade-with/delete-banned", c -> {
            Member m = s.user(s.byUid(c.p("uid")));
            c.check(m.uid, DEVICE, c.p("banneds"), m.token);
            for (String uid : c.p("banneds").split(",")) {
                m.banned.remove(uid.trim());
            }
            return Reply.ok();
        });
    }

    private static JsonObject fixedList(String key, String dataKey) {
        JsonObject reply = Reply.ok();
        reply.add(key, State.get().fixed(dataKey));
        return reply;
    }
}
