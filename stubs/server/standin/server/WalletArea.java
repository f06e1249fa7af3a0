package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;

import standin.server.Router.Refusal;
import standin.server.Router.Reply;

/**
 * App-server endpoints of the USDT wallet: deposit addresses, withdrawal (trial, then out),
 * exchange between the main coin and USDT (rate, trial, exchange), and their histories. There is
 * no chain behind it: a withdrawal leaves the wallet at once and is recorded as finished, and a
 * back-office call books a deposit to a deposit address as the chain would.
 * Chains: address/out send ""(ERC20) or "TRON", the history sends "ETHER" or "TRON".
 */
final class WalletArea {
    private static final String DEVICE = AccountArea.DEVICE;
    private static final String USDT = "USDT";

    private WalletArea() {
    }

    static void install(Router r) {
        State s = State.get();

        r.on("/api/v1/wallets/get-wallet-address", c -> {
            Member m = OrderArea.user(s, c);
            c.check(m.uid, c.p("chain"), USDT, DEVICE, m.token);
            String chain = chain(c.p("chain"));
            JsonObject address = OrderArea.find(Money.records(m, "addresses"), "chain", chain);
            if (address == null) {
                address = new JsonObject();
                address.addProperty("chain", chain);
                address.addProperty("address", "TRON".equals(chain) ? "T" + State.randomHex(16) + "x" : "0x" + State.randomHex(20));
                Money.records(m, "addresses").add(address);
            }
            JsonObject reply = Reply.ok();
            reply.addProperty("address", address.get("address").getAsString());
            return reply;
        });

        r.on("/api/v1/tokens/usdt/transaction-out-trial", c -> {
            Member m = OrderArea.user(s, c);
            c.check(m.uid, c.p("amount"), c.p("chain"), c.p("transAddress"), DEVICE, m.token);
            BigDecimal amount = Money.amount(c.p("amount"));
            BigDecimal fee = Money.rate("usdtOutFee");
            JsonObject info = m.info().getAsJsonObject("data");
            if (!info.get("canTransactionOut").getAsBoolean()) {
                return Reply.code(10742);
            }
            if (amount.compareTo(info.get("transactionOutUpperBound").getAsBigDecimal()) > 0) {
                return Reply.code(20532);
            }
            if (amount.compareTo(fee) <= 0) {
                return Reply.code(20528);
            }
            if (amount.compareTo(Money.get(m, USDT, "noCharged")) > 0) {
                return Reply.code(20503);
            }
            if (c.p("transAddress").trim().isEmpty()) {
                return Reply.code(10201);
            }
            JsonObject trial = trial(s, m, "out");
            trial.addProperty("amount", amount);
            trial.addProperty("fee", fee);
            trial.addProperty("chain", chain(c.p("chain")));
            trial.addProperty("address", c.p("transAddress"));
            JsonObject reply = Reply.ok();
            reply.addProperty("trialID", trial.get("id").getAsString());
            reply.addProperty("amount", Money.text(amount));
            reply.addProperty("actual", Money.text(amount.subtract(fee)));
            reply.addProperty("fee", Money.text(fee));
            reply.addProperty("create_date", trial.get("date").getAsString());
            reply.add("extra", extra(m, USDT));
            return reply;
        });

        r.on("/api/v1/tokens/usdt/transaction-out", c -> {
            Member m = OrderArea.user(s, c);
            c.check(m.uid, c.p("trialID"), DEVICE, m.token);
            Money.transpass(m, c.p("transpass"));
            JsonObject trial = spend(s, m, c.p("trialID"), "out");
            BigDecimal amount = trial.get("amount").getAsBigDecimal();
            if (amount.compareTo(Money.get(m, USDT, "noCharged")) > 0) {
                return Reply.code(20503);
            }
            Money.debit(m, USDT, amount, 20503);
            book(m, trial.get("id").getAsString(), trial.get("chain").getAsString(), "trans_out",
                    amount.subtract(trial.get("fee").getAsBigDecimal()), trial.get("fee").getAsBigDecimal(), trial.get("address").getAsString());
            return Reply.ok();
        });

        // Back office (no checksum), as the chain would: POST /backoffice/usdt/deposit with address and amount
        // books an on-chain deposit to the member whose deposit address it is, finished, with a txid.
        r.on("/backoffice/usdt/deposit", c -> {
            BigDecimal amount = Money.amount(c.p("amount"));
            for (Member m : s.members.values()) {
                JsonObject address = OrderArea.find(Money.records(m, "addresses"), "address", c.p("address"));
                if (address != null) {
                    Money.credit(m, USDT, amount, true);
                    book(m, "D" + State.randomHex(8), address.get("chain").getAsString(), "trans_in", amount, BigDecimal.ZERO, c.p("address"));
                    return Reply.ok();
                }
            }
            return Reply.error(10203, "no member has this deposit address");
        });

        r.on("/api/token/exchange_rate/query", c -> {
            Member m = OrderArea.user(s, c);
            c.check(m.uid, c.p("fromCoinType"), c.p("toCoinType"), DEVICE, m.token);
            JsonObject reply = Reply.ok();
            reply.addProperty("ratio", ratio(c.p("fromCoinType"), c.p("toCoinType")));
            return reply;
        });

        r.on("/api/v1/tokens/usdt/exchange-trial", c -> {
            Member m = OrderArea.user(s, c);
            String from = c.p("fromCoinType"), to = c.p("toCoinType");
            c.check(m.uid, c.p("amount"), from, to, DEVICE, m.token);
            BigDecimal amount = Money.amount(c.p("amount"));
            BigDecimal ratio = ratio(from, to);
            if (amount.compareTo(Money.get(m, from, "available")) > 0) {
                return Reply.code(20503);
            }
            BigDecimal toAmount = Money.scale(amount.multiply(ratio), USDT.equals(to) ? 6 : 2);
            JsonObject trial = trial(s, m, "exchange");
            trial.addProperty("from", from);
            trial.addProperty("to", to);
            trial.addProperty("fromAmount", amount);
            trial.addProperty("toAmount", toAmount);
            trial.addProperty("ratio", ratio);
            JsonObject reply = Reply.ok();
            reply.addProperty("trialID", trial.get("id").getAsString());
            reply.addProperty("fromAmount", Money.text(amount));
            reply.addProperty("toAmount", Money.text(toAmount));
            reply.addProperty("rate", Money.text(ratio));
            reply.addProperty("trialDate", trial.get("date").getAsString());
            reply.add("extra", extra(m, from));
            return reply;
        });

        r.on("/api/v1/tokens/usdt/exchange", c -> {
            Member m = OrderArea.user(s, c);
            c.check(m.uid, c.p("trialID"), DEVICE, m.token);
            Money.transpass(m, c.p("transpass"));
            JsonObject trial = spend(s, m, c.p("trialID"), "exchange");
            Money.debit(m, trial.get("from").getAsString(), trial.get("fromAmount").getAsBigDecimal(), 20503);
            Money.credit(m, trial.get("to").getAsString(), trial.get("toAmount").getAsBigDecimal(), true);
            JsonObject e = new JsonObject();
            e.addProperty("from_coin_type", trial.get("from").getAsString());
            e.addProperty("to_coin_type", trial.get("to").getAsString());
            e.addProperty("from_amount", Money.text(trial.get("fromAmount").getAsBigDecimal()));
            e.addProperty("to_amount", Money.text(trial.get("toAmount").getAsBigDecimal()));
            e.addProperty("approve_ratio", trial.get("ratio").getAsDouble());
            e.addProperty("create_date", Money.now());
            Money.records(m, "usdtExchanges").add(e);
            return Reply.ok();
        });

        r.on("/api/v1/tokens/usdt/transaction-list", c -> {
            Member m = OrderArea.user(s, c);
            c.check(m.uid, c.p("chain"), c.p("transType"), c.p("date"), c.p("page"), c.p("pageSize"), DEVICE, m.token);
            String date = c.p("date").isEmpty() ? Money.now() : c.p("date");
            JsonArray found = new JsonArray();
            for (JsonElement e : newestFirst(Money.records(m, "usdtTransactions"))) {
                JsonObject t = e.getAsJsonObject();
                if (t.get("chain").getAsString().equals(chain(c.p("chain"))) && t.get("transType").getAsString().equals(c.p("transType"))
                        && t.get("create_date").getAsString().compareTo(date) <= 0) {
                    found.add(t);
                }
            }
            JsonObject reply = Reply.ok();
            reply.addProperty("date", date);
            reply.add("transactions", Money.page(found, c.p("page"), 10));
            return reply;
        });

        r.on("/api/v1/tokens/usdt/exchange-history", c -> {
            Member m = OrderArea.user(s, c);
            c.check(m.uid, c.p("date"), c.p("page"), c.p("pageSize"), DEVICE, m.token);
            String date = c.p("date").isEmpty() ? Money.now() : c.p("date");
            JsonArray found = new JsonArray();
            for (JsonElement e : newestFirst(Money.records(m, "usdtExchanges"))) {
                if (e.getAsJsonObject().get("create_date").getAsString().compareTo(date) <= 0) {
                    found.add(e);
                }
            }
            JsonObject reply = Reply.ok();
            reply.addProperty("date", date);
            reply.add("exchanges", Money.page(found, c.p("page"), 10));
            return reply;
        });
    }

    /** Records a finished on-chain USDT transaction of the member (its USDT history), with a txid. */
    private static void book(Member m, String id, String chain, String transType, BigDecimal amount, BigDecimal fee, String address) {
        JsonObject t = new JsonObject();
        t.addProperty("id", id);
        t.addProperty("chain", chain);
        t.addProperty("transType", transType);
        t.addProperty("amount", amount);
        t.addProperty("fee", fee);
        t.addProperty("status", "finish");
        t.addProperty("txid", "0x" + State.randomHex(32));
        t.addProperty("trans_address", address);
        t.addProperty("create_date", Money.now());
        t.addProperty("update_date", Money.now());
        Money.records(m, "usdtTransactions").add(t);
    }

    /** "" is ERC20, which the history calls "ETHER". */
    private static String chain(String chain) {
        return chain.isEmpty() || "ERC20".equals(chain) ? "ETHER" : chain;
    }

    private static BigDecimal ratio(String from, String to) {
        JsonElement rate = State.get().data.getAsJsonObject("rates").get(from + "-" + to);
        if (rate == null) {
            throw new Refusal(from.equals(to) ? 20508 : 20533);
        }
        return rate.getAsBigDecimal();
    }

    static JsonObject trial(State s, Member m, String kind) {
        JsonObject trial = new JsonObject();
        String id = "T" + State.randomHex(8);
        trial.addProperty("id", id);
        trial.addProperty("uid", m.uid);
        trial.addProperty("kind", kind);
        trial.addProperty("date", Money.now());
        s.trials.put(id, trial);
        return trial;
    }

    /** The member's trial of this kind, removed; E10446 when there is none. */
    static JsonObject spend(State s, Member m, String id, String kind) {
        JsonObject trial = s.trials.get(id);
        if (trial == null || !trial.get("uid").getAsString().equals(m.uid) || !trial.has("kind") || !kind.equals(trial.get("kind").getAsString())) {
            throw new Refusal(10446);
        }
        s.trials.remove(id);
        return trial;
    }

    /** Extra20707 of the trials: the coin, its fee-free balance, the lowest quantity. */
    static JsonObject extra(Member m, String coin) {
        JsonObject extra = new JsonObject();
        extra.addProperty("coinType", coin);
        extra.addProperty("noCharge", Money.text(Money.get(m, coin, "noCharged")));
        extra.addProperty("quantityLowerBound", "0");
        return extra;
    }

    static JsonArray newestFirst(JsonArray records) {
        JsonArray out = new JsonArray();
        for (int i = records.size() - 1; i >= 0; i--) {
            out.add(records.get(i));
        }
        return out;
    }
}
