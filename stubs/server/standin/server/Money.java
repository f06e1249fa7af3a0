package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import standin.server.Router.Refusal;

/**
 * Wallet arithmetic and dates shared by the server areas. A wallet (MemberInfo.wallets[]) keeps
 * balance = available + guarantee + frozen, and available = noCharged + charged (noCharged: coins
 * that may leave without a fee). Dates are ISO-8601 UTC to the second; "unset" is year 1.
 */
final class Money {
    static final String UNSET = "0001-01-01T00:00:00Z";

    private Money() {
    }

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    static String later(long seconds) {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).plusSeconds(seconds).toString();
    }

    static String later(String date, long seconds) {
        return Instant.parse(date).plusSeconds(seconds).toString();
    }

    static long seconds(String date) {
        return Instant.parse(date).getEpochSecond();
    }

    static String today() {
        return now().substring(0, 10);
    }

    static String mainCoin() {
        return State.get().data.get("mainCoinType").getAsString();
    }

    /** A positive amount sent by the app; refused with E10404 when it is not one. */
    static BigDecimal amount(String text) {
        try {
            BigDecimal value = new BigDecimal(text.trim());
            if (value.signum() > 0) {
                return value;
            }
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new Refusal(10404);
    }

    static BigDecimal rate(String key) {
        return State.get().data.getAsJsonObject("rates").get(key).getAsBigDecimal();
    }

    /** Plain text of an amount ("100", "12.5"), for the string fields the app parses. */
    static String text(BigDecimal value) {
        return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
    }

    static BigDecimal scale(BigDecimal value, int scale) {
        return value.setScale(scale, RoundingMode.HALF_UP);
    }

    static JsonObject wallet(Member m, String coin) {
        for (JsonElement w : m.wallets) {
            if (w.getAsJsonObject().get("coinType").getAsString().equals(coin)) {
                return w.getAsJsonObject();
            }
        }
        throw new Refusal(20704);
    }

    static BigDecimal get(Member m, String coin, String key) {
        return wallet(m, coin).get(key).getAsBigDecimal();
    }

    private static void add(Member m, String coin, String key, BigDecimal delta) {
        JsonObject w = wallet(m, coin);
        w.addProperty(key, new BigDecimal(text(w.get(key).getAsBigDecimal().add(delta))));
    }

    static void credit(Member m, String coin, BigDecimal q, boolean feeFree) {
        add(m, coin, "available", q);
        add(m, coin, "balance", q);
        add(m, coin, feeFree ? "noCharged" : "charged", q);
    }

    /** Takes q from the available coins, the fee-free ones first, and returns the fee-free part; refused with the code when short. */
    static BigDecimal debit(Member m, String coin, BigDecimal q, int shortCode) {
        if (get(m, coin, "available").compareTo(q) < 0) {
            throw new Refusal(shortCode);
        }
        BigDecimal free = get(m, coin, "noCharged").min(q);
        add(m, coin, "noCharged", free.negate());
        add(m, coin, "charged", free.subtract(q));
        add(m, coin, "available", q.negate());
        add(m, coin, "balance", q.negate());
        return free;
    }

    /** Moves main coins from available to guarantee (a seller's coins while an order runs); returns the fee-free part taken. */
    static BigDecimal hold(Member m, BigDecimal q) {
        BigDecimal free = debit(m, mainCoin(), q, 20403);
        add(m, mainCoin(), "guarantee", q);
        add(m, mainCoin(), "balance", q);
        return free;
    }

    /** Gives q held coins back to available, up to free of them as fee-free and the rest as charged; returns the fee-free part still held. */
    static BigDecimal release(Member m, BigDecimal q, BigDecimal free) {
        BigDecimal back = free.min(q);
        spendHeld(m, q);
        credit(m, mainCoin(), back, true);
        credit(m, mainCoin(), q.subtract(back), false);
        return free.subtract(back);
    }

    static void spendHeld(Member m, BigDecimal q) {
        add(m, mainCoin(), "guarantee", q.negate());
        add(m, mainCoin(), "balance", q.negate());
    }

    /** A member's records of one kind (USDT transfers, remits, coupons…), created empty. */
    static JsonArray records(Member m, String kind) {
        return m.records.computeIfAbsent(kind, k -> new JsonArray());
    }

    static BigDecimal sum(Member m, String key) {
        return m.amounts.getOrDefault(key, BigDecimal.ZERO);
    }

    static void addSum(Member m, String key, BigDecimal delta) {
        m.amounts.put(key, sum(m, key).add(delta));
    }

    /** One page (1-based) of a list that is kept newest first. */
    static JsonArray page(JsonArray all, String page, int size) {
        int p;
        try {
            p = Math.max(1, Integer.parseInt(page));
        } catch (NumberFormatException e) {
            p = 1;
        }
        JsonArray out = new JsonArray();
        for (int i = (p - 1) * size; i < all.size() && i < p * size; i++) {
            out.add(all.get(i).deepCopy());
        }
        return out;
    }

    /** The records after the one whose key equals cursor ("" = from the start), at most size. */
    static JsonArray after(JsonArray all, String key, String cursor, int size) {
        JsonArray out = new JsonArray();
        boolean on = cursor.isEmpty();
        for (JsonElement e : all) {
            if (on && out.size() < size) {
                out.add(e.deepCopy());
            } else if (e.getAsJsonObject().get(key).getAsString().equals(cursor)) {
                on = true;
            }
        }
        return out;
    }

    /** Verifies the transaction password as AccountArea does (E10336 unset, E10310 wrong). */
    static void transpass(Member m, String transpass) {
        AccountArea.checkTranspass(m, transpass);
    }
}
