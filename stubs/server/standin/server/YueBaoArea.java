package standin.server;

import com.google.gson.JsonObject;

import java.math.BigDecimal;

import standin.server.Router.Reply;

/**
 * App-server endpoints of YueBao, the interest-bearing balance: its info (with data.json
 * rates.yuebao* limits), moving main coins in and out, and the receipts of those moves.
 */
final class YueBaoArea {
    private static final String DEVICE = AccountArea.DEVICE;

    private YueBaoArea() {
    }

    static void install(Router r) {
        State s = State.get();

        r.on("/member/yuebao/info", c -> {
            Member m = OrderArea.user(s, c);
            c.check(m.uid, DEVICE, m.token);
            JsonObject reply = Reply.ok();
            reply.addProperty("available", Money.text(Money.get(m, Money.mainCoin(), "available")));
            reply.addProperty("yuebaoBalance", Money.text(Money.sum(m, "yuebao")));
            reply.addProperty("yuebaoInterestRate", Money.rate("yuebaoInterest").doubleValue());
            reply.addProperty("transInQuantityNeed", Money.text(Money.rate("yuebaoMinimum")));
            reply.addProperty("principalDoRemainQuantity", Money.text(dailyLeft(m)));
            reply.addProperty("principalRemainQuantity", Money.text(Money.rate("yuebaoTotalLimit").subtract(Money.sum(m, "yuebao"))));
            return reply;
        });

        r.on("/member/yuebao/trans/in", c -> {
            Member m = OrderArea.user(s, c);
            c.check(m.uid, c.p("transpass"), c.p("quantity"), DEVICE, m.token);
            Money.transpass(m, c.p("transpass"));
            BigDecimal q = Money.amount(c.p("quantity"));
            if (q.compareTo(Money.rate("yuebaoMinimum")) < 0 || q.compareTo(dailyLeft(m)) > 0
                    || Money.sum(m, "yuebao").add(q).compareTo(Money.rate("yuebaoTotalLimit")) > 0) {
                return Reply.code(10404);
            }
            Money.debit(m, Money.mainCoin(), q, 20503);
            Money.addSum(m, "yuebao", q);
            Money.addSum(m, "yuebaoIn" + Money.today(), q);
            receipt(m, q, "transIn");
            return Reply.ok();
        });

        r.on("/member/yuebao/trans/out", c -> {
            Member m = OrderArea.user(s, c);
            c.check(m.uid, c.p("transpass"), c.p("quantity"), DEVICE, m.token);
            Money.transpass(m, c.p("transpass"));
            BigDecimal q = Money.amount(c.p("quantity"));
            if (q.compareTo(Money.sum(m, "yuebao")) > 0) {
                return Reply.code(20503);
            }
            Money.addSum(m, "yuebao", q.negate());
            Money.credit(m, Money.mainCoin(), q, false);
            receipt(m, q, "transOut");
            return Reply.ok();
        });

        r.on("/member/yuebao/receipt", c -> {
            Member m = OrderArea.user(s, c);
            c.check(m.uid, c.p("pageSize"), c.p("searchIDStart"), DEVICE, m.token);
            JsonObject reply = Reply.ok();
            reply.add("receipts", Money.after(WalletArea.newestFirst(Money.records(m, "yuebaoReceipts")), "id", c.p("searchIDStart"), 10));
            return reply;
        });
    }

    private static BigDecimal dailyLeft(Member m) {
        return Money.rate("yuebaoDailyLimit").subtract(Money.sum(m, "yuebaoIn" + Money.today())).max(BigDecimal.ZERO);
    }

    private static void receipt(Member m, BigDecimal q, String kind) {
        JsonObject receipt = new JsonObject();
        receipt.addProperty("id", String.valueOf(Money.records(m, "yuebaoReceipts").size() + 1));
        receipt.addProperty("quantity", Money.text(q));
        receipt.addProperty("case", kind);
        receipt.addProperty("createDate", Money.now());
        Money.records(m, "yuebaoReceipts").add(receipt);
    }
}
