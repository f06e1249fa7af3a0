package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;

import standin.server.Router.Reply;

/**
 * App-server endpoints of the member's messages (data.json "messages", type "system" or "pm"):
 * the list by type (top ones first, then newest), the content, marking read, the unread counts,
 * and claiming a message's reward (main coins, once per member).
 */
final class MessageArea {
    private static final String DEVICE = AccountArea.DEVICE;
    private static final String[] TYPES = {"system", "pm"};

    private MessageArea() {
    }

    static void install(Router r) {
        State s = State.get();

        r.on("/messages/read/list", c -> {
            Member m = s.user(s.byAccount(c.p("account")));
            c.check(m.account, c.p("messageType"), c.p("orderCase"), c.p("page"), c.p("pageSize"), DEVICE, m.token);
            JsonArray list = new JsonArray();
            for (boolean top : new boolean[]{true, false}) {
                JsonArray all = s.data.getAsJsonArray("messages");
                for (int i = all.size() - 1; i >= 0; i--) {
                    JsonObject message = all.get(i).getAsJsonObject();
                    if (message.get("type").getAsString().equals(c.p("messageType")) && message.get("top").getAsBoolean() == top) {
                        list.add(item(m, message));
                    }
                }
            }
            JsonArray page = Money.page(list, c.p("page"), 10);
            JsonObject reply = Reply.ok();
            if (page.size() > 0) {
                reply.add("messages", page);
            }
            return reply;
        });

        r.on("/messages/read/content", c -> {
            Member m = s.user(s.byAccount(c.p("account")));
            c.check(m.account, c.p("messageID"), DEVICE, m.token);
            JsonObject reply = Reply.ok();
            reply.addProperty("message", message(s, c.p("messageID")).get("content").getAsString());
            return reply;
        });

        r.on("/messages/set/read", c -> {
            Member m = s.user(s.byAccount(c.p("account")));
            c.check(m.account, c.p("messageID"), DEVICE, c.p("status"), m.token);
            message(s, c.p("messageID"));
            if (!has(m, "readMessages", c.p("messageID"))) {
                Money.records(m, "readMessages").add(c.p("messageID"));
            }
            return Reply.ok();
        });

        r.on("/messages/member/read-status", c -> {
            Member m = s.user(s.byAccount(c.p("account")));
            c.check(m.account, DEVICE, m.token);
            JsonArray status = new JsonArray();
            for (String type : TYPES) {
                int unread = 0;
                for (JsonElement e : s.data.getAsJsonArray("messages")) {
                    JsonObject message = e.getAsJsonObject();
                    if (message.get("type").getAsString().equals(type) && !has(m, "readMessages", message.get("messageID").getAsString())) {
                        unread++;
                    }
                }
                JsonObject item = new JsonObject();
                item.addProperty("type", type);
                item.addProperty("unread", unread);
                status.add(item);
            }
            JsonObject result = new JsonObject();
            result.add("status", status);
            JsonObject reply = Reply.ok();
            reply.add("result", result);
            return reply;
        });

        r.on("/member/claimreward", c -> {
            Member m = s.user(s.byAccount(c.p("account")));
            c.check(m.account, c.p("messageID"), DEVICE, m.token);
            JsonObject message = message(s, c.p("messageID"));
            String reward = message.get("reward").getAsString();
            if (reward.isEmpty() || !reward.equals(c.p("rewardString"))) {
                return Reply.code(10201);
            }
            if (has(m, "claimedRewards", c.p("messageID"))) {
                return Reply.code(21003);
            }
            Money.credit(m, Money.mainCoin(), new BigDecimal(reward), true);
            Money.records(m, "claimedRewards").add(c.p("messageID"));
            JsonObject reply = Reply.ok();
            reply.addProperty("amount", reward);
            return reply;
        });
    }

    /** A MyMessage of the list, with this member's read and reward state. */
    private static JsonObject item(Member m, JsonObject message) {
        String id = message.get("messageID").getAsString();
        JsonObject item = new JsonObject();
        item.addProperty("createDate", message.get("createDate").getAsString());
        item.addProperty("messageID", id);
        item.addProperty("reward", message.get("reward").getAsString());
        item.addProperty("readStatus", has(m, "readMessages", id));
        item.addProperty("subject", message.get("subject").getAsString());
        item.addProperty("rewardStatus", message.get("reward").getAsString().isEmpty() ? "0" : has(m, "claimedRewards", id) ? "-1" : "1");
        item.addProperty("top", message.get("top").getAsBoolean());
        return item;
    }

    private static JsonObject message(State s, String id) {
        for (JsonElement e : s.data.getAsJsonArray("messages")) {
            if (e.getAsJsonObject().get("messageID").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new Router.Refusal(10203);
    }

    private static boolean has(Member m, String kind, String id) {
        for (JsonElement e : Money.records(m, kind)) {
            if (e.getAsString().equals(id)) {
                return true;
            }
        }
        return false;
    }
}
