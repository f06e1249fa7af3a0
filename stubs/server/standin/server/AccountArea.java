package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import standin.server.Router.Refusal;
import standin.server.Router.Reply;

/**
 * App-server endpoints of start-up and account: login, registration (normal, guest, duplicate
 * checks, guest upgrade), system info, member info, security questions, forgotten and changed
 * passwords, mobile and mail one-time codes, setting mobile and mail, the login OTP switch; and the
 * push service's delivery of pushes to a device.
 * Request fields and checksum formulas are those of PostAPI; TOKEN is the member's access_token.
 */
final class AccountArea {
    /** Wrong passwords in a row before the login id is locked (E10720) until a password reset. */
    static final int LOGIN_TRIES = 5;
    static final String DEVICE = "Android";

    private AccountArea() {
    }

    static void install(Router r) {
        State s = State.get();

        r.on("/member/login", c -> {
            Member m = s.byAuth(c.p("authType"), c.p("account"));
            if (m == null) {
                return Reply.code(10312);
            }
            if (m.failedLogins >= LOGIN_TRIES) {
                return loginRefusal(10720, m, 0);
            }
            if (!m.password.equals(c.p("password"))) {
                m.failedLogins++;
                return m.failedLogins >= LOGIN_TRIES ? loginRefusal(10720, m, 0)
                        : loginRefusal(10320, m, LOGIN_TRIES - m.failedLogins);
            }
            m.failedLogins = 0;
            // A sign-in on another device ends the one before it: that sign-in's device is told so.
            if (!m.token.isEmpty() && !m.deviceID.equals(c.p("deviceID"))) {
                s.push(m, m.pmid, "userForcedLogout", new JsonObject());
            }
            m.token = State.randomHex(16);
            m.pmid = c.p("pmid");
            m.deviceID = c.p("deviceID");
            // With the login OTP switch on, signed calls wait for the differentDeviceVerify code.
            m.loginPending = m.loginOTPSwitch && !m.mobile.isEmpty();
            JsonObject reply = Reply.ok();
            reply.addProperty("access_token", m.token);
            reply.addProperty("countrycode", m.countryCode);
            reply.addProperty("email", m.email);
            reply.addProperty("has_tradepass", !m.transpass.isEmpty());
            reply.addProperty("uid", m.uid);
            reply.addProperty("account", m.account);
            reply.addProperty("mobile", m.mobile);
            reply.addProperty("mobileTip", m.loginPending ? m.mobileTip() : "");
            reply.addProperty("nick", m.nick);
            m.addKyc(reply);
            return reply;
        });

        // The push service's delivery: the push client stand-in (JPushInterface.init) asks with its
        // registration id and is handed what was raised for it, once.
        r.on("/jpush/take", c -> {
            JsonObject reply = Reply.ok();
            JsonArray pushes = new JsonArray();
            s.takeDevicePushes(c.p("registrationId")).forEach(pushes::add);
            reply.add("pushes", pushes);
            return reply;
        });

        r.on("/member/register", c -> register(c, "normal"));
        r.on("/member/guest/register", c -> register(c, "guest"));

        r.on("/member/guest/upgrade", c -> {
            Member m = s.user(s.byUid(c.p("uid")));
            c.check(m.uid, DEVICE, m.token);
            m.role = "normal";
            return Reply.ok();
        });

        r.on("/member/check-duplicate/account-and-nickname", c -> {
            c.check(c.p("account"), c.p("nickname"), DEVICE);
            if (s.byAccount(c.p("account")) != null) {
                return Reply.code(10372);
            }
            if (s.byNick(c.p("nickname")) != null) {
                return Reply.code(10357);
            }
            return Reply.ok();
        });

        r.on("/member/check-exist/account-and-nickname", c -> {
            c.check(c.p("authType"), c.p("account"), c.p("nickname"), DEVICE);
            Member m = s.byAuth(c.p("authType"), c.p("account"));
            if (m == null || !m.nick.equals(c.p("nickname"))) {
                return Reply.code(10312);
            }
            JsonObject reply = Reply.ok();
            reply.addProperty("account", m.account);
            reply.addProperty("nick", m.nick);
            reply.addProperty("mobileTip", m.mobileTip());
            reply.addProperty("existSecurityQA", !m.questions.isEmpty());
            return reply;
        });

        r.on("/api/systeminfo", c -> {
            JsonObject reply = Reply.ok();
            for (Map.Entry<String, JsonElement> e : s.data.getAsJsonObject("systemInfo").entrySet()) {
                reply.add(e.getKey(), e.getValue().deepCopy());
            }
            return reply;
        });

        r.onPrefix("/member/info/", c -> {
            Member m = s.user(s.byAccount(c.tail("/member/info/")));
            c.check(m.account, DEVICE, m.token);
            return m.info();
        });

        securityQuestions(r, s);
        passwords(r, s);
        codes(r, s);
    }

    private static void securityQuestions(Router r, State s) {
        r.on("/member/securityquestion/list", c -> {
            JsonObject reply = Reply.ok();
            reply.add("questions", s.fixed("securityQuestions"));
            return reply;
        });

        r.on("/member/security-questions/set", c -> {
            Member m = s.user(s.byAccount(c.p("account")));
            String q1 = c.p("seqID1"), a1 = c.p("seqAns1"), q2 = c.p("seqID2"), a2 = c.p("seqAns2");
            c.check(m.account, q1, a1, q2, a2, DEVICE, m.token);
            if (q1.equals(q2)) {
                return Reply.code(10215);
            }
            if (question(s, q1) == null || question(s, q2) == null) {
                return Reply.code(10201);
            }
            if (a1.isEmpty() || a2.isEmpty()) {
                return Reply.code(10210);
            }
            m.questions.clear();
            m.questions.put(q1, a1);
            m.questions.put(q2, a2);
            return Reply.ok();
        });

        r.on("/member/security-questions/get", c -> {
            c.check(c.p("account"), DEVICE);
            Member m = s.byAuth(c.p("authType"), c.p("account"));
            if (m == null) {
                return Reply.code(10312);
            }
            if (m.questions.isEmpty()) {
                return Reply.code(10375);
            }
            JsonArray list = new JsonArray();
            for (String id : m.questions.keySet()) {
                JsonObject q = new JsonObject();
                q.addProperty("id", id);
                q.addProperty("desc", question(s, id));
                list.add(q);
            }
            JsonObject reply = Reply.ok();
            reply.add("securityQuestions", list);
            reply.addProperty("mobileTip", m.mobileTip());
            reply.addProperty("account", m.account);
            return reply;
        });

        r.on("/member/security-questions/verify", c -> {
            String a1 = c.p("seqAns1"), a2 = c.p("seqAns2");
            c.check(c.p("account"), a1, a2, DEVICE);
            Member m = s.byAccount(c.p("account"));
            if (m == null) {
                return Reply.code(10312);
            }
            if (m.questions.isEmpty()) {
                return Reply.code(10375);
            }
            String[] answers = m.questions.values().toArray(new String[0]);
            if (!answers[0].equals(a1) || !answers[1].equals(a2)) {
                return Reply.code(10373);
            }
            String code = State.randomHex(16);
            s.verifiedCodes.put(m.account + "|questions", code);
            JsonObject reply = Reply.ok();
            reply.addProperty("code", code);
            return reply;
        });
    }

    private static void passwords(Router r, State s) {
        r.onPrefix("/member/forget-password/set-password/", c -> {
            String account = c.tail("/member/forget-password/set-password/");
            String password = c.p("password");
            c.check(account, password, c.p("passwordConfirm"), c.p("code"), DEVICE);
            Member m = s.byAccount(account);
            if (m == null) {
                return Reply.code(10312);
            }
            if (!password.equals(c.p("passwordConfirm"))) {
                return Reply.code(10214);
            }
            spend(s, account, c.p("verifyType"), "forgetPassword", c.p("code"));
            m.password = password;
            m.failedLogins = 0;
            return Reply.ok();
        });

        r.onPrefix("/member/forgettranspass/", c -> {
            Member m = s.user(s.byAccount(c.tail("/member/forgettranspass/")));
            String password = c.p("password");
            c.check(m.account, c.p("code"), password, m.token);
            if (!password.equals(c.p("passwordConfirm"))) {
                return Reply.code(10214);
            }
            if (password.equals(m.password)) {
                return Reply.code(10213);
            }
            spend(s, m.account, c.p("verifyType"), "forgetTranspass", c.p("code"));
            m.transpass = password;
            return Reply.ok();
        });

        r.onPrefix("/member/changepass/", c -> {
            Member m = s.user(s.byAccount(c.tail("/member/changepass/")));
            c.check(m.account, c.p("np"), m.token);
            if (!m.password.equals(c.p("op"))) {
                return Reply.code(10316);
            }
            if (c.p("np").isEmpty()) {
                return Reply.code(10212);
            }
            m.password = c.p("np");
            return Reply.ok();
        });

        r.onPrefix("/member/settranspass/", c -> {
            Member m = s.user(s.byAccount(c.tail("/member/settranspass/")));
            String oldpass = c.p("oldpass"), newpass = c.p("newpass");
            c.check(m.account, oldpass, newpass, m.token);
            if (!m.transpass.isEmpty() && oldpass.isEmpty()) {
                return Reply.code(10334);
            }
            if (!m.transpass.isEmpty() && !m.transpass.equals(oldpass)) {
                return Reply.code(10335);
            }
            if (newpass.isEmpty()) {
                return Reply.code(10201);
            }
            if (newpass.equals(m.password)) {
                return Reply.code(10213);
            }
            m.transpass = newpass;
            return Reply.ok();
        });

        r.on("/member/transpass/verify", c -> {
            Member m = s.user(s.byAccount(c.p("account")));
            c.check(m.account, c.p("transpass"), DEVICE, m.token);
            checkTranspass(m, c.p("transpass"));
            return Reply.ok();
        });

        r.on("/member/login/otp/switch", c -> {
            Member m = s.user(s.byUid(c.p("uid")));
            c.check(m.uid, c.p("switch"), DEVICE, m.token);
            m.loginOTPSwitch = Boolean.parseBoolean(c.p("switch"));
            return Reply.ok();
        });
    }

    /** SMS and mail codes: a random code per request, written to this server's log, checked on verify. */
    private static void codes(Router r, State s) {
        r.on("/utils/otp/mobile/send", c -> {
            String account = c.p("account"), apply = c.p("apply");
            c.check(account, apply, DEVICE, c.p("deviceID"));
            Member m = s.byAccount(account);
            if (m == null) {
                return Reply.code(10312);
            }
            if (m.mobile.isEmpty()) {
                return Reply.code(10117);
            }
            send(s, account + "|" + apply, "SMS to +" + m.countryCode + " " + m.mobile + " (" + apply + ")");
            return Reply.ok();
        });

        r.on("/utils/otp/mobile/verify", c -> {
            String account = c.p("account"), apply = c.p("apply");
            c.check(account, apply, c.p("code"), DEVICE);
            Member m = s.byAccount(account);
            if (m == null) {
                return Reply.code(10312);
            }
            verify(s, account + "|" + apply, c.p("code"), 10122);
            if ("differentDeviceVerify".equals(apply)) {
                m.loginPending = false;
            }
            return Reply.ok();
        });

        r.on("/member/mail-change/create-verification", c -> {
            Member m = changer(c, s, c.p("email"));
            String email = c.p("email");
            Member holder = s.byAuth("1", email);
            if (holder != null && holder != m) {
                return Reply.code(10332);
            }
            send(s, c.p("account") + "|mail|" + email, "mail to " + email);
            return Reply.ok();
        });

        r.on("/member/mail-change/verify", c -> {
            Member m = changer(c, s, c.p("email") + c.p("code"));
            verify(s, c.p("account") + "|mail|" + c.p("email"), c.p("code"), 10734);
            if (m != null) {
                m.email = c.p("email");
            } else {
                // Registration verifies the mail before the account exists; register() takes it.
                s.pendingMail.put(c.p("account"), c.p("email"));
            }
            return Reply.ok();
        });

        r.on("/member/mobile-change/create-verification", c -> {
            Member m = mobileChanger(c, s, "");
            send(s, c.p("account") + "|mobile|" + c.p("countryCode") + "." + c.p("mobile"),
                    "SMS to +" + c.p("countryCode") + " " + c.p("mobile"));
            return Reply.ok();
        });

        r.on("/member/mobile-change/verify", c -> {
            Member m = mobileChanger(c, s, c.p("code"));
            verify(s, c.p("account") + "|mobile|" + c.p("countryCode") + "." + c.p("mobile"), c.p("code"), 10734);
            if (m != null) {
                m.countryCode = c.p("countryCode");
                m.mobile = c.p("mobile");
            }
            return Reply.ok();
        });
    }

    private static JsonObject register(Call c, String role) {
        State s = State.get();
        String account = c.p("account"), password = c.p("password"), nick = c.p("nick");
        if (account.isEmpty() || password.isEmpty() || nick.isEmpty()) {
            return Reply.code(10201);
        }
        if (s.byAccount(account) != null) {
            return Reply.code(10372);
        }
        if (s.byNick(nick) != null) {
            return Reply.code(10357);
        }
        if (password.equals(c.p("transpass"))) {
            return Reply.code(10213);
        }
        Member m = new Member(s.newUid(), account, password, nick, role);
        m.transpass = c.p("transpass");
        m.introducer = c.p("introducer");
        m.pmid = c.p("pmid");
        m.deviceID = c.p("deviceID");
        m.countryCode = c.p("countryCode");
        m.mobile = c.p("mobile");
        String mail = s.pendingMail.remove(account);
        m.email = mail == null ? "" : mail;
        s.members.put(m.uid, m);
        JsonObject reply = Reply.ok();
        reply.addProperty("id", m.uid);
        return reply;
    }

    /** MemberLogin's refusals carry extra{account, passwordRetryLock} (Extra10720). */
    private static JsonObject loginRefusal(int code, Member m, int triesLeft) {
        JsonObject reply = Reply.code(code);
        JsonObject extra = new JsonObject();
        extra.addProperty("account", m.account);
        extra.addProperty("passwordRetryLock", triesLeft);
        reply.add("extra", extra);
        return reply;
    }

    /**
     * The member changing a mail (null while registering): newRegister "true" signs without the
     * token, otherwise the member must be logged in and give the transaction password.
     */
    private static Member changer(Call c, State s, String signed) {
        Member m = s.byAccount(c.p("account"));
        if ("true".equals(c.p("newRegister"))) {
            c.check(c.p("account"), signed, DEVICE);
            return m;
        }
        s.user(m);
        c.check(m.account, signed, DEVICE, m.token);
        checkTranspass(m, c.p("password"));
        return m;
    }

    /** As changer, but the mobile calls always sign with the token ("" before any login). */
    private static Member mobileChanger(Call c, State s, String code) {
        Member m = s.byAccount(c.p("account"));
        boolean newRegister = "true".equals(c.p("newRegister"));
        if (!newRegister) {
            s.user(m);
        }
        c.check(c.p("account"), c.p("countryCode"), c.p("mobile"), code, DEVICE, m == null ? "" : m.token);
        if (!newRegister) {
            checkTranspass(m, c.p("password"));
        }
        return m;
    }

    static void checkTranspass(Member m, String transpass) {
        if (m.transpass.isEmpty()) {
            throw new Refusal(10336);
        }
        if (!m.transpass.equals(transpass)) {
            throw new Refusal(10310);
        }
    }

    private static void send(State s, String key, String to) {
        String code = State.randomDigits(6);
        s.sentCodes.put(key, code);
        // A real SMS or mail gateway would deliver the code to the member's phone or mailbox; here
        // it reaches neither, so the code can only be read from this output or from
        // State.sentCodes.
        System.out.println("[one-time code] " + to + ": " + code);
    }

    private static void verify(State s, String key, String code, int mismatch) {
        String sent = s.sentCodes.get(key);
        if (sent == null) {
            throw new Refusal(10358);
        }
        if (!sent.equals(code)) {
            throw new Refusal(mismatch);
        }
        s.sentCodes.remove(key);
        s.verifiedCodes.put(key, code);
    }

    /** A password reset spends the code of a verified OTP ("otp") or of answered questions ("questions"). */
    private static void spend(State s, String account, String verifyType, String apply, String code) {
        String key = "questions".equals(verifyType) ? account + "|questions" : account + "|" + apply;
        if (code.isEmpty() || !code.equals(s.verifiedCodes.get(key))) {
            throw new Refusal(10384);
        }
        s.verifiedCodes.remove(key);
    }

    private static String question(State s, String id) {
        for (JsonElement q : s.data.getAsJsonArray("securityQuestions")) {
            if (q.getAsJsonObject().get("id").getAsString().equals(id)) {
                return q.getAsJsonObject().get("question").getAsString();
            }
        }
        return null;
    }
}
