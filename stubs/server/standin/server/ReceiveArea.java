/*
 * Bank add and modify both build the card through bank(), which refuses an unknown bank_id
 * (10748), a number that is not 14 to 19 digits or an empty username (10201), and a username that
 * differs from a set real name (10778). It also refuses a number already held on any member's
 * card, except the card being modified (10360). Modify removes the old entry and adds the rebuilt
 * one, so it moves to the end of the list. qrCode either creates an entry with a new id and
 * updateCount 0, or raises updateCount on the existing entry and resets its other fields. upelecp
 * takes the type as a request code or as a name and replaces the first QR code of that type;
 * downelecp returns a copy of that first code.
 */
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Base64;

import standin.server.Router.Reply;

/**
 * App-server endpoints of the receive types: bank cards (add, modify, delete) and payment QR codes
 * (the third-party-payment upload check, upload and delete, and the older upelecp / downelecp).
 * They write Member.banks and Member.qrCodes, which MemberInfo and orders carry. There is no
 * reviewer, so an uploaded QR code is "Approved" at once.
 */
final class ReceiveArea {
    private static final String DEVICE = AccountArea.DEVICE;
    /** PayType request codes → response codes. */
    private static final String[][] QR_TYPES = {{"1", "Alipay"}, {"2", "WeChat"}, {"3", "UnionPayAPP"}, {"4", "E-CNY"}};

    private ReceiveArea() {
    }

    static void install(Router r) {
        State s = State.get();

        r.onPrefix("/member/bankadd/", c -> {
            Member m = s.user(s.byAccount(c.tail("/member/bankadd/")));
            c.check(noBlank(m.account + c.p("username") + c.p("bank_id") + c.p("bank_branch") + c.p("bank_account") + c.p("password") + m.token));
            Money.transpass(m, c.p("password"));
            m.banks.add(bank(s, m, c, "B" + State.randomHex(6)));
            return banks(m);
        });

        r.onPrefix("/member/bankmod/", c -> {
            Member m = s.user(s.byAccount(c.tail("/member/bankmod/")));
            String bid = c.p("bid");
            c.check(noBlank(m.account + bid + c.p("username") + c.p("bank_id") + c.p("bank_branch") + c.p("bank_account") + c.p("password") + m.token));
            Money.transpass(m, c.p("password"));
            JsonObject old = OrderArea.find(m.banks, "bid", bid);
            if (old == null) {
                return Reply.code(10308);
            }
            m.banks.remove(old);
            m.banks.add(bank(s, m, c, bid));
            return banks(m);
        });

        r.onPrefix("/member/bankdel/", c -> {
            Member m = s.user(s.byAccount(c.tail("/member/bankdel/")));
            c.check(m.account, c.p("bid"), c.p("password"), m.token);
            Money.transpass(m, c.p("password"));
            JsonObject old = OrderArea.find(m.banks, "bid", c.p("bid"));
            if (old == null) {
                return Reply.code(10308);
            }
            m.banks.remove(old);
            return banks(m);
        });

        r.on("/member/third-party-payment/upload-check", c -> {
            Member m = s.user(s.byAccount(c.p("account")));
            c.check(m.account, c.p("qrType"), DEVICE, m.token);
            String type = qrType(c.p("qrType"));
            if (type == null) {
                return Reply.code(10393);
            }
            JsonObject old = OrderArea.find(m.qrCodes, "qrCodeID", c.p("qrCodeID"));
            if (!c.p("qrCodeID").isEmpty() && old == null) {
                return Reply.code(10203);
            }
            if (!m.realName.isEmpty() && !c.p("name").isEmpty() && !m.realName.equals(c.p("name"))) {
                return Reply.code(10311);
            }
            return Reply.ok();
        });

        r.on("/member/third-party-payment/upload", c -> {
            Member m = s.user(s.byAccount(c.p("account")));
            String res = c.p("resourceUploadID");
            c.check(m.account, c.p("transpass"), c.p("qrType"), res, DEVICE, m.token);
            Money.transpass(m, c.p("transpass"));
            String type = qrType(c.p("qrType"));
            if (type == null) {
                return Reply.code(10393);
            }
            for (String id : new String[]{res, c.p("eCnyWalletResID"), c.p("eCnyRealnameResID")}) {
                if (!id.isEmpty() && !s.files.containsKey(id)) {
                    return Reply.code(10203);
                }
            }
            if (res.isEmpty() && !"E-CNY".equals(type)) {
                return Reply.code(10201);
            }
            JsonObject qr = qrCode(m, c.p("qrCodeID"), type, c.p("name"), res);
            if (qr == null) {
                return Reply.code(10203);
            }
            qr.addProperty("bankNote", c.p("bankNote"));
            qr.addProperty("account", c.p("eCnyWalletID"));
            qr.getAsJsonObject("eCNYData").addProperty("walletID", c.p("eCnyWalletID"));
            return Reply.ok();
        });

        r.on("/member/third-party-payment/delete", c -> {
            Member m = s.user(s.byAccount(c.p("account")));
            c.check(m.account, c.p("transpass"), c.p("qrType"), DEVICE, m.token);
            Money.transpass(m, c.p("transpass"));
            JsonObject old = OrderArea.find(m.qrCodes, "qrCodeID", c.p("qrcodeID"));
            if (old == null) {
                return Reply.code(10203);
            }
            m.qrCodes.remove(old);
            return Reply.ok();
        });

        r.onPrefix("/member/upelecp/", c -> {
            Member m = s.user(s.byAccount(c.tail("/member/upelecp/")));
            String type = c.p("qrtype"), photo = c.p("photo");
            c.check(m.account, type, DEVICE, c.p("name"), c.p("transpass"), photo, m.token);
            Money.transpass(m, c.p("transpass"));
            String code = qrType(type) != null ? qrType(type) : qrType(requestCode(type));
            byte[] bytes;
            try {
                bytes = Base64.getMimeDecoder().decode(photo);
            } catch (IllegalArgumentException e) {
                return Reply.code(10317);
            }
            if (code == null || bytes.length == 0) {
                return Reply.code(code == null ? 10393 : 10317);
            }
            JsonObject old = first(m, code);
            qrCode(m, old == null ? "" : old.get("qrCodeID").getAsString(), code, c.p("name"), s.storeFile("", bytes));
            return Reply.ok();
        });

        r.onPrefix("/member/downelecp/", c -> {
            Member m = s.user(s.byAccount(c.tail("/member/downelecp/")));
            c.check(m.account, c.p("qrtype"), DEVICE, m.token);
            JsonObject qr = first(m, qrType(c.p("qrtype")));
            if (qr == null) {
                return Reply.code(10394);
            }
            JsonObject reply = qr.deepCopy();
            reply.addProperty("errorCode", 0);
            return reply;
        });
    }

    private static JsonObject bank(State s, Member m, Call c, String bid) {
        String bankId = c.p("bank_id"), number = c.p("bank_account");
        String bankName = null;
        for (JsonElement b : s.data.getAsJsonArray("banks")) {
            if (b.getAsJsonObject().get("bank_id").getAsString().equals(bankId)) {
                bankName = b.getAsJsonObject().get("bank_name").getAsString();
            }
        }
        if (bankName == null) {
            throw new Router.Refusal(10748);
        }
        if (!number.matches("\\d{14,19}") || c.p("username").isEmpty()) {
            throw new Router.Refusal(10201);
        }
        if (!m.realName.isEmpty() && !m.realName.equals(c.p("username"))) {
            throw new Router.Refusal(10778);
        }
        for (Member other : s.members.values()) {
            for (JsonElement b : other.banks) {
                JsonObject o = b.getAsJsonObject();
                if (o.get("account").getAsString().equals(number) && !(other == m && o.get("bid").getAsString().equals(bid))) {
                    throw new Router.Refusal(10360);
                }
            }
        }
        JsonObject bank = new JsonObject();
        bank.addProperty("account", number);
        bank.addProperty("bankno", bankId);
        bank.addProperty("bid", bid);
        bank.addProperty("branch", c.p("bank_branch"));
        bank.addProperty("deprecation", false);
        bank.addProperty("name", bankName);
        bank.addProperty("username", c.p("username"));
        return bank;
    }

    private static JsonObject banks(Member m) {
        JsonObject reply = Reply.ok();
        reply.add("banks", m.banks.deepCopy());
        return reply;
    }

    /** Adds a QR code, or updates the member's QR code with this id; null when the id is unknown. */
    private static JsonObject qrCode(Member m, String id, String type, String name, String resId) {
        JsonObject qr = OrderArea.find(m.qrCodes, "qrCodeID", id);
        if (!id.isEmpty() && qr == null) {
            return null;
        }
        if (qr == null) {
            qr = new JsonObject();
            qr.addProperty("qrCodeID", "Q" + State.randomHex(6));
            qr.addProperty("updateCount", 0);
            m.qrCodes.add(qr);
        } else {
            qr.addProperty("updateCount", qr.get("updateCount").getAsInt() + 1);
        }
        qr.addProperty("bankNote", "");
        qr.addProperty("memberID", m.uid);
        qr.addProperty("qrType", type);
        qr.addProperty("name", name);
        qr.addProperty("nameNote", "");
        qr.addProperty("account", "");
        qr.addProperty("resID", resId);
        qr.addProperty("uploadDate", Money.now());
        qr.addProperty("status", "Approved");
        qr.addProperty("callbackURL", "");
        qr.addProperty("expired", false);
        qr.addProperty("currentReviewNote", "");
        JsonObject ecny = new JsonObject();
        ecny.addProperty("nick", name);
        ecny.addProperty("walletID", "");
        qr.add("eCNYData", ecny);
        return qr;
    }

    private static JsonObject first(Member m, String type) {
        for (JsonElement qr : m.qrCodes) {
            if (qr.getAsJsonObject().get("qrType").getAsString().equals(type)) {
                return qr.getAsJsonObject();
            }
        }
        return null;
    }

    private static String qrType(String requestCode) {
        for (String[] t : QR_TYPES) {
            if (t[0].equals(requestCode)) {
                return t[1];
            }
        }
        return null;
    }

    private static String requestCode(String type) {
        for (String[] t : QR_TYPES) {
            if (t[1].equals(type)) {
                return t[0];
            }
        }
        return null;
    }

    /** EditUtil.getNoBlankText: the text without any whitespace. */
    private static String noBlank(String text) {
        return text.replaceAll("\\s", "");
    }
}
