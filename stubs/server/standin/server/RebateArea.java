/*
 * OrderArea calls earn when an order completes. The introducer is the first other member whose
 * uid, account or usdtUID equals the text the member registered with. The rebate is the quantity
 * times the rebate rate at two decimals; it is stored as a record dated today and added to the
 * rebateToClaim sum. A claim is refused with 10404 when it exceeds that sum; otherwise it lowers
 * the sum, credits the main coin and appends a receipt numbered one past the existing receipts.
 * The report groups the rebate records by date and counts distinct nicknames, while the detail
 * groups one date's records by nickname.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.server.Router.Reply;

/**
 * App-server endpoints of introducer rebates. When a member whose registration named an
 * introducer (uid, account or usdtUID) completes an order, the introducer earns data.json
 * rates.rebate of its quantity (earn, called by OrderArea). The introducer sees the total to
 * claim, claims it into the main coin, and reads the receipts, the daily report and its detail.
 */
final class RebateArea {
    private static final String DEVICE = AccountArea.DEVICE;

    private RebateArea() {
    }

    static void install(Router r) {
        State s = State.get();

        r.on("/member/introducer/rebates/info", c -> {
            Member m = OrderArea.user(s, c);
            c.check(m.uid, DEVICE, m.token);
            int count = 0;
            for (Member other : s.members.values()) {
                if (introducer(s, other) == m) {
                    count++;
                }
            }
            JsonObject reply = Reply.ok();
            reply.addProperty("introduceeCount", count);
            reply.addProperty("quantityCanClaim", Money.text(Money.sum(m, "rebateToClaim")));
            return reply;
        });

        r.on("/member/introducer/rebates/claim", c -> {
            Member m = OrderArea.user(s, c);
            c.check(m.uid, c.p("quantity"), DEVICE, m.token);
            BigDecimal q = Money.amount(c.p("quantity"));
            if (q.compareTo(Money.sum(m, "rebateToClaim")) > 0) {
                return Reply.code(10404);
            }
            Money.addSum(m, "rebateToClaim", q.negate());
            Money.credit(m, Money.mainCoin(), q, true);
            JsonObject receipt = new JsonObject();
            receipt.addProperty("id", String.valueOf(Money.records(m, "rebateReceipts").size() + 1));
            receipt.addProperty("createDate", Money.now());
            receipt.addProperty("quantity", Money.text(q));
            Money.records(m, "rebateReceipts").add(receipt);
            return Reply.ok();
        });

        r.on("/member/introducer/rebates/receipt", c -> {
            Member m = OrderArea.user(s, c);
            c.check(m.uid, c.p("pageSize"), c.p("searchIDStart"), DEVICE, m.token);
            JsonObject reply = Reply.ok();
            reply.add("receipts", Money.after(WalletArea.newestFirst(Money.records(m, "rebateReceipts")), "id", c.p("searchIDStart"), 10));
            return reply;
        });

        r.on("/member/introducer/rebates/report", c -> {
            Member m = OrderArea.user(s, c);
            c.check(m.uid, c.p("pageSize"), c.p("searchIDStart"), DEVICE, m.token);
            Map<String, JsonObject> days = new LinkedHashMap<>();
            for (JsonElement e : WalletArea.newestFirst(Money.records(m, "rebates"))) {
                JsonObject record = e.getAsJsonObject();
                String date = record.get("date").getAsString();
                JsonObject day = days.computeIfAbsent(date, d -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", d);
                    o.addProperty("date", d);
                    o.add("nicknames", new JsonArray());
                    o.addProperty("depositIntroduceeQuantity", BigDecimal.ZERO);
                    o.addProperty("backQuantity", BigDecimal.ZERO);
                    return o;
                });
                if (!day.getAsJsonArray("nicknames").contains(record.get("nickname"))) {
                    day.getAsJsonArray("nicknames").add(record.get("nickname"));
                }
                add(day, "depositIntroduceeQuantity", record.get("depositQuantity").getAsBigDecimal());
                add(day, "backQuantity", record.get("introduceBackQuantity").getAsBigDecimal());
            }
            JsonArray reports = new JsonArray();
            for (JsonObject day : days.values()) {
                day.addProperty("depositIntroduceeCount", day.remove("nicknames").getAsJsonArray().size());
                day.addProperty("depositIntroduceeQuantity", day.get("depositIntroduceeQuantity").getAsString());
                day.addProperty("backQuantity", day.get("backQuantity").getAsString());
                reports.add(day);
            }
            JsonObject reply = Reply.ok();
            reply.add("reports", Money.after(reports, "id", c.p("searchIDStart"), 10));
            return reply;
        });

        r.on("/member/introducer/rebates/report/detail", c -> {
            Member m = OrderArea.user(s, c);
            c.check(m.uid, c.p("date"), DEVICE, m.token);
            Map<String, JsonObject> byNick = new LinkedHashMap<>();
            for (JsonElement e : Money.records(m, "rebates")) {
                JsonObject record = e.getAsJsonObject();
                if (!record.get("date").getAsString().equals(c.p("date"))) {
                    continue;
                }
                JsonObject row = byNick.computeIfAbsent(record.get("nickname").getAsString(), n -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("nickname", n);
                    o.addProperty("introduceBackQuantity", BigDecimal.ZERO);
                    o.addProperty("depositQuantity", BigDecimal.ZERO);
                    return o;
                });
                add(row, "introduceBackQuantity", record.get("introduceBackQuantity").getAsBigDecimal());
                add(row, "depositQuantity", record.get("depositQuantity").getAsBigDecimal());
            }
            JsonArray records = new JsonArray();
            for (JsonObject row : byNick.values()) {
                row.addProperty("introduceBackQuantity", row.get("introduceBackQuantity").getAsString());
                row.addProperty("depositQuantity", row.get("depositQuantity").getAsString());
                records.add(row);
            }
            JsonObject reply = Reply.ok();
            reply.add("records", records);
            return reply;
        });
    }

    /** The introducer of a member who completed an order of q coins earns its rebate. */
    static void earn(State s, Member m, int q) {
        Member introducer = introducer(s, m);
        if (introducer == null) {
            return;
        }
        BigDecimal back = Money.scale(BigDecimal.valueOf(q).multiply(Money.rate("rebate")), 2);
        JsonObject record = new JsonObject();
        record.addProperty("date", Money.today());
        record.addProperty("nickname", m.nick);
        record.addProperty("depositQuantity", q);
        record.addProperty("introduceBackQuantity", back);
        Money.records(introducer, "rebates").add(record);
        Money.addSum(introducer, "rebateToClaim", back);
    }

    private static Member introducer(State s, Member m) {
        if (m.introducer.isEmpty()) {
            return null;
        }
        for (Member other : s.members.values()) {
            if (other != m && (m.introducer.equals(other.uid) || m.introducer.equals(other.account)
                    || m.introducer.equals(other.info().getAsJsonObject("data").get("usdtUID").getAsString()))) {
                return other;
            }
        }
        return null;
    }

    private static void add(JsonObject o, String key, BigDecimal delta) {
        o.addProperty(key, Money.text(o.get(key).getAsBigDecimal().add(delta)));
    }
}
