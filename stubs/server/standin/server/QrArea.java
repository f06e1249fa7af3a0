/*
 * Registers the QR handlers on the Router, all sharing the State singleton. Deposit and binding
 * checks compare verificationCode, ignoring case, with the sha256 of the id followed by the member
 * token. A paid deposit id goes into usedDeposits, so deposit() then refuses it with 10387. A
 * remit transfer checks the remit switches, the per-payment bounds, the daily count, the daily
 * quantity and the fee-free balance, in that order. It then debits quantity plus fee from the
 * payer and credits the quantity to the payee. Both members get a record with the same id, and
 * paidToday sums those records back by the "pay" type and today's date prefix.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;

import standin.server.Router.Reply;

/**
 * App-server endpoints of scanned QR codes: merchant deposits (confirm, then verify: data.json
 * "deposits", each paid once, recorded as a merchant record), platform binding (data.json
 * "bindAccounts"), QR payments between members (scan, trial, transfer from fee-free coins, the
 * history, and the "remit" push to the payee), and the merchant records with their switch.
 */
final class QrArea {
    private static final String DEVICE = AccountArea.DEVICE;

    private QrArea() {
    }

    static void install(Router r) {
        State s = State.get();

        r.on("/api/v1/members/confirm-before-deposit", c -> {
            Member m = OrderArea.user(s, c);
            c.check(m.uid, c.p("depositID"), DEVICE, m.token);
            JsonObject deposit = deposit(s, c.p("depositID"));
            JsonObject reply = Reply.ok();
            reply.addProperty("shopName", deposit.get("shopName").getAsString());
            reply.addProperty("amount", deposit.get("amount").getAsString());
            reply.addProperty("coinType", deposit.get("coinType").getAsString());
            return reply;
        });

        r.on("/api/v1/members/deposit-id-verify", c -> {
            Member m = OrderArea.user(s, c);
            String id = c.p("depositID");
            if (!c.p("verificationCode").equalsIgnoreCase(Call.sha256(id + m.token))) {
                return Reply.code(10202);
            }
            JsonObject deposit = deposit(s, id);
            BigDecimal amount = deposit.get("amount").getAsBigDecimal();
            Money.credit(m, deposit.get("coinType").getAsString(), amount, true);
            s.usedDeposits.add(id);
            JsonObject record = new JsonObject();
            record.addProperty("date", Money.now());
            record.addProperty("action", "withdraw"); // the records list shows "withdraw" as a receipt (+)
            record.addProperty("amount", amount.doubleValue());
            record.addProperty("orderID", id);
            Money.records(m, "merchantRecords").add(record);
            return Reply.ok();
        });

        r.on("/api/v1/members/bind-account-id-verify", c -> {
            Member m = OrderArea.user(s, c);
            String id = c.p("bindAccountID");
            if (!c.p("verificationCode").equalsIgnoreCase(Call.sha256(id + m.token))) {
                return Reply.code(10202);
            }
            boolean known = false;
            for (JsonElement e : s.data.getAsJsonArray("bindAccounts")) {
                known |= e.getAsString().equals(id);
            }
            if (!known) {
                return Reply.code(10388);
            }
            m.settings.addProperty("platformBinding", true);
            m.settings.addProperty("platformBindingOnce", true);
            return Reply.ok();
        });

        remit(r, s);

        r.on("/member/merchant/record", c -> {
            Member m = OrderArea.user(s, c);
            String order = c.p("searchOrder"), amount = c.p("searchAmount");
            c.check(m.uid, order, amount, DEVICE, m.token);
            JsonArray found = new JsonArray();
            for (JsonElement e : WalletArea.newestFirst(Money.records(m, "merchantRecords"))) {
                JsonObject record = e.getAsJsonObject();
                if (record.get("orderID").getAsString().contains(order) && (amount.isEmpty()
                        || record.get("amount").getAsBigDecimal().compareTo(new BigDecimal(amount)) == 0)) {
                    found.add(record.deepCopy());
                }
            }
            JsonObject reply = Reply.ok();
            reply.add("merchantRecords", found);
            return reply;
        });

        r.on("/member/merchant/record/switch/app", c -> {
            Member m = OrderArea.user(s, c);
            c.check(m.uid, c.p("switch"), DEVICE, m.token);
            m.settings.addProperty("merchantRecordSwitchForAPP", Boolean.parseBoolean(c.p("switch")));
            return Reply.ok();
        });
    }

    private static void remit(Router r, State s) {
        r.on("/member/remit/scan", c -> {
            Member m = s.user(s.byUid(c.p("payerUID")));
            c.check(m.uid, DEVICE, c.p("receiverUID"), m.token);
            Member payee = payee(s, m, c.p("receiverUID"));
            JsonObject reply = Reply.ok();
            reply.addProperty("no_charged", Money.text(Money.get(m, Money.mainCoin(), "noCharged")));
            reply.addProperty("daily_remain_count", String.valueOf(limit(s, "remitDailyCount").intValue() - paidToday(m, true).intValue()));
            reply.addProperty("daily_remain_quantity", Money.text(limit(s, "remitDailyQuantity").subtract(paidToday(m, false))));
            reply.addProperty("receiver_nickname", payee.nick);
            return reply;
        });

        r.on("/member/remit/trial", c -> {
            Member m = OrderArea.user(s, c);
            c.check(m.uid, DEVICE, c.p("quantity"), m.token);
            BigDecimal q = Money.amount(c.p("quantity"));
            BigDecimal fee = fee(q);
            BigDecimal free = Money.get(m, Money.mainCoin(), "noCharged");
            if (q.add(fee).compareTo(free) > 0) {
                return Reply.code(20503);
            }
            JsonObject reply = Reply.ok();
            reply.addProperty("quantity", Money.text(q));
            reply.addProperty("fee", Money.text(fee));
            reply.addProperty("total", Money.text(q.add(fee)));
            reply.addProperty("remain_no_charged", Money.text(free.subtract(q).subtract(fee)));
            return reply;
        });

        r.on("/member/remit/trans", c -> {
            Member m = s.user(s.byUid(c.p("payerUID")));
            c.check(m.uid, DEVICE, c.p("receiverUID"), c.p("quantity"), m.token);
            Member payee = payee(s, m, c.p("receiverUID"));
            BigDecimal q = Money.amount(c.p("quantity"));
            BigDecimal fee = fee(q);
            JsonObject info = m.info().getAsJsonObject("data");
            if (!info.get("canRemit").getAsBoolean() || !info.get("remitSwitch").getAsBoolean()) {
                return Reply.code(20529);
            }
            if (q.compareTo(info.get("remitPerQuantityLowerBound").getAsBigDecimal()) < 0
                    || q.compareTo(info.get("remitPerQuantityUpperBound").getAsBigDecimal()) > 0) {
                return Reply.code(20532);
            }
            if (paidToday(m, true).compareTo(limit(s, "remitDailyCount")) >= 0) {
                return Reply.code(20531);
            }
            if (paidToday(m, false).add(q).compareTo(limit(s, "remitDailyQuantity")) > 0) {
                return Reply.code(20534);
            }
            if (q.add(fee).compareTo(Money.get(m, Money.mainCoin(), "noCharged")) > 0) {
                return Reply.code(20503);
            }
            Money.debit(m, Money.mainCoin(), q.add(fee), 20503);
            Money.credit(payee, Money.mainCoin(), q, true);
            String id = "R" + State.randomHex(6);
            Money.records(m, "remits").add(remitRecord(id, "pay", payee, q, fee));
            Money.records(payee, "remits").add(remitRecord(id, "receive", m, q, BigDecimal.ZERO));
            JsonObject push = new JsonObject();
            push.addProperty("payerNickname", m.nick);
            s.push(payee, "remit", push);
            return Reply.ok();
        });

        r.on("/member/remit/list-finish", c -> {
            Member m = OrderArea.user(s, c);
            c.check(m.uid, DEVICE, c.p("date"), c.p("page"), c.p("pageSize"), m.token);
            String date = c.p("date").isEmpty() ? Money.now() : c.p("date");
            JsonArray found = new JsonArray();
            for (JsonElement e : WalletArea.newestFirst(Money.records(m, "remits"))) {
                if (e.getAsJsonObject().get("create_date").getAsString().compareTo(date) <= 0) {
                    found.add(e);
                }
            }
            JsonObject reply = Reply.ok();
            reply.addProperty("date", date);
            reply.add("remits", Money.page(found, c.p("page"), 10));
            return reply;
        });
    }

    private static JsonObject deposit(State s, String id) {
        JsonElement deposit = s.data.getAsJsonObject("deposits").get(id);
        if (deposit == null) {
            throw new Router.Refusal(10386);
        }
        if (s.usedDeposits.contains(id)) {
            throw new Router.Refusal(10387);
        }
        return deposit.getAsJsonObject();
    }

    private static Member payee(State s, Member payer, String uid) {
        Member payee = s.byUid(uid);
        if (payee == null) {
            throw new Router.Refusal(10312);
        }
        if (payee == payer) {
            throw new Router.Refusal(10784);
        }
        return payee;
    }

    private static BigDecimal fee(BigDecimal q) {
        return Money.scale(q.multiply(Money.rate("remitFee")), 6);
    }

    private static BigDecimal limit(State s, String key) {
        return s.data.getAsJsonObject("rates").get(key).getAsBigDecimal();
    }

    /** The member's payments today: how many (count) or how much. */
    private static BigDecimal paidToday(Member m, boolean count) {
        BigDecimal total = BigDecimal.ZERO;
        for (JsonElement e : Money.records(m, "remits")) {
            JsonObject remit = e.getAsJsonObject();
            if ("pay".equals(remit.get("trade_type").getAsString()) && remit.get("create_date").getAsString().startsWith(Money.today())) {
                total = total.add(count ? BigDecimal.ONE : remit.get("quantity").getAsBigDecimal());
            }
        }
        return total;
    }

    private static JsonObject remitRecord(String id, String type, Member trader, BigDecimal q, BigDecimal fee) {
        JsonObject remit = new JsonObject();
        remit.addProperty("id", id);
        remit.addProperty("trade_type", type);
        remit.addProperty("trader_id", trader.uid);
        remit.addProperty("trader_nickname", trader.nick);
        remit.addProperty("quantity", Money.text(q));
        remit.addProperty("fee", Money.text(fee));
        remit.addProperty("create_date", Money.now());
        return remit;
    }
}
