package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;

import standin.server.Router.Reply;

/**
 * App-server endpoints of the voucher mall: the home page (adverts and categories), the vouchers
 * of a category with their stock (data.json "coupons", counted down in this run's copy), the
 * trial, the exchange (paid from the main coin, one serial number and password per voucher) and
 * the history of redeemed vouchers.
 */
final class CouponArea {
    private static final String DEVICE = AccountArea.DEVICE;

    private CouponArea() {
    }

    static void install(Router r) {
        State s = State.get();

        r.on("/coupon/homepage/show", c -> {
            JsonObject reply = Reply.ok();
            reply.add("couponAdverts", s.fixed("couponAdverts"));
            reply.add("couponCategory", s.fixed("couponCategories"));
            return reply;
        });

        r.on("/coupon/getcoupons", c -> {
            JsonElement coupons = s.data.getAsJsonObject("coupons").get(c.p("categoryId"));
            JsonObject reply = Reply.ok();
            reply.add("data", coupons == null ? new JsonArray() : coupons.deepCopy());
            return reply;
        });

        r.on("/coupon/takecoupon", c -> {
            Member m = OrderArea.user(s, c);
            c.check(m.uid, c.p("cpname"), c.p("amount"), c.p("count"), DEVICE, m.token);
            JsonObject info = info(s, c.p("cpname"), c.p("amount"));
            int count = Money.amount(c.p("count")).intValue();
            if (info == null || count < 1) {
                return Reply.code(10201);
            }
            if (count > info.get("count").getAsInt()) {
                return Reply.code(10461);
            }
            BigDecimal price = info.get("quantity").getAsBigDecimal().multiply(BigDecimal.valueOf(count));
            if (price.compareTo(Money.get(m, Money.mainCoin(), "available")) > 0) {
                return Reply.code(20503);
            }
            JsonObject trial = WalletArea.trial(s, m, "coupon");
            trial.addProperty("cpname", c.p("cpname"));
            trial.addProperty("amount", c.p("amount"));
            trial.addProperty("count", count);
            JsonObject reply = Reply.ok();
            reply.addProperty("exid", trial.get("id").getAsString());
            return reply;
        });

        r.on("/coupon/trans", c -> {
            Member m = OrderArea.user(s, c);
            c.check(m.uid, c.p("exchangeID"), DEVICE, m.token);
            Money.transpass(m, c.p("transpass"));
            JsonObject trial = WalletArea.spend(s, m, c.p("exchangeID"), "coupon");
            JsonObject info = info(s, trial.get("cpname").getAsString(), trial.get("amount").getAsString());
            int count = trial.get("count").getAsInt();
            if (info == null || count > info.get("count").getAsInt()) {
                return Reply.code(10461);
            }
            BigDecimal price = info.get("quantity").getAsBigDecimal().multiply(BigDecimal.valueOf(count));
            Money.debit(m, Money.mainCoin(), price, 20503);
            info.addProperty("count", info.get("count").getAsInt() - count);
            for (int i = 1; i <= count; i++) {
                JsonObject coupon = new JsonObject();
                coupon.addProperty("cpname", trial.get("cpname").getAsString());
                coupon.addProperty("sn", State.randomDigits(16));
                coupon.addProperty("cpw", State.randomHex(6));
                coupon.addProperty("amount", trial.get("amount").getAsString());
                coupon.addProperty("exdate", Money.now());
                coupon.addProperty("ctype", "card");
                coupon.addProperty("endAt", Money.later(365L * 24 * 3600));
                coupon.addProperty("exid", trial.get("id").getAsString() + "-" + i);
                Money.records(m, "coupons").add(coupon);
            }
            return Reply.ok();
        });

        r.on("/coupon/getstore", c -> {
            Member m = OrderArea.user(s, c);
            c.check(m.uid, c.p("exid"), c.p("pagesize"), DEVICE, m.token);
            JsonObject reply = Reply.ok();
            reply.add("data", Money.after(WalletArea.newestFirst(Money.records(m, "coupons")), "exid", c.p("exid"), 10));
            return reply;
        });
    }

    /** The stock entry (amounts = denomination, quantity = price, count = left) of a voucher. */
    private static JsonObject info(State s, String cpname, String denomination) {
        for (java.util.Map.Entry<String, JsonElement> category : s.data.getAsJsonObject("coupons").entrySet()) {
            for (JsonElement option : category.getValue().getAsJsonArray()) {
                if (!option.getAsJsonObject().get("cpname").getAsString().equals(cpname)) {
                    continue;
                }
                for (JsonElement info : option.getAsJsonObject().getAsJsonArray("info")) {
                    if (info.getAsJsonObject().get("amounts").getAsString().equals(denomination)) {
                        return info.getAsJsonObject();
                    }
                }
            }
        }
        return null;
    }
}
