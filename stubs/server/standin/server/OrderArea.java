package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import standin.server.Router.Refusal;
import standin.server.Router.Reply;

/**
 * App-server endpoints of the exchange: fee trials, order settings, posting, the market list,
 * locking, the handshake of waiting orders, paid / reached / extend / cancel / delete / stop,
 * order detail and sync, the receipts list, trading partners (history, favourites). Coins move
 * as Trade describes; each step raises the push the other party's app gets (State.push).
 * data.json "traders" become members (they may log in) and "marketOrders" their orders.
 */
final class OrderArea {
    private static final String DEVICE = AccountArea.DEVICE;
    /** Seconds a waiting order (needHandshake) waits for the adder's answer. */
    private static final int HANDSHAKE_SECONDS = 180;

    private OrderArea() {
    }

    static void install(Router r) {
        State s = State.get();
        market(s);

        r.on("/order/ordertrial", c -> {
            Member m = user(s, c);
            c.check(m.uid, c.p("want"), DEVICE, m.token);
            int want = quantity(c.p("want"));
            BigDecimal free = Money.get(m, Money.mainCoin(), "noCharged");
            BigDecimal charged = BigDecimal.valueOf(want).subtract(free).max(BigDecimal.ZERO);
            BigDecimal fee = charged.multiply(Money.rate("orderFee")).setScale(0, RoundingMode.CEILING);
            if (Money.get(m, Money.mainCoin(), "available").compareTo(BigDecimal.valueOf(want)) < 0) {
                return Reply.code(20403);
            }
            String id = "T" + State.randomHex(8);
            JsonObject trial = new JsonObject();
            trial.addProperty("uid", m.uid);
            trial.addProperty("kind", "order");
            trial.addProperty("fee", fee);
            trial.addProperty("quantity", want - fee.intValue());
            s.trials.put(id, trial);
            JsonObject reply = Reply.ok();
            reply.addProperty("trialId", id);
            reply.addProperty("want", want);
            reply.addProperty("charged", charged);
            reply.addProperty("noCharged", BigDecimal.valueOf(want).subtract(charged));
            reply.addProperty("fee", fee);
            reply.addProperty("quantity", want - fee.intValue());
            reply.add("extra", extra(s, m));
            return reply;
        });

        r.on("/order/trans-amount-settings", c -> {
            Member m = user(s, c);
            c.check(m.uid, c.p("type"), DEVICE, m.token);
            JsonObject reply = s.data.getAsJsonObject("transactionAmountSetting").deepCopy();
            reply.addProperty("errorCode", 0);
            return reply;
        });

        r.on("/order/orderadd", c -> add(s, c));
        r.on("/order/orderquery-with-filter", c -> query(s, c));
        r.on("/order/orderlock", c -> lock(s, c));

        r.on("/order/orderhandshakeack", c -> {
            Member m = user(s, c);
            c.check(m.uid, c.p("orderid"), c.p("serialNo"), c.p("action"), DEVICE, m.token);
            Trade.Lock l = lockOf(s, m, c);
            if (!"wait".equals(l.status)) {
                return Reply.code(20422);
            }
            if ("allow".equals(c.p("action")) && m == l.trade().adder) {
                start(s, l);
                JsonObject push = lockPush(l);
                push.addProperty("lockUserNick", m.nick);
                s.push(l.locker, "orderAckAllow", push);
            } else if ("cancel".equals(c.p("action"))) {
                cancel(s, l, m, "waitAckCancel", "orderAckCancel");
            } else {
                return Reply.code(10201);
            }
            return Reply.ok();
        });

        r.on("/order/ordersetpaymentproof", c -> {
            Member m = user(s, c);
            c.check(m.uid, c.p("orderid"), c.p("serialNo"), c.p("paymentProof"), DEVICE, m.token);
            Trade.Lock l = openLock(s, m, c);
            if (l.payer() != m) {
                return Reply.code(10422);
            }
            if (!s.files.containsKey(c.p("paymentProof"))) {
                return Reply.code(10203);
            }
            l.paymentProof = c.p("paymentProof");
            return Reply.ok();
        });

        r.on("/order/ordersetpaid", c -> {
            Member m = user(s, c);
            c.check(m.uid, c.p("orderid"), c.p("serialNo"), DEVICE, m.token);
            Trade.Lock l = openLock(s, m, c);
            if (l.payer() != m || !"lock".equals(l.status)) {
                return Reply.code(10422);
            }
            if (l.paid) {
                return Reply.code(10426);
            }
            l.paid = true;
            l.paidDate = Money.now();
            JsonObject push = new JsonObject();
            push.addProperty("orderId", l.trade().orderId);
            push.addProperty("serialNo", l.serial);
            push.addProperty("paidUserNick", m.nick);
            JsonObject payee = l.trade().isSell() ? l.adderPayment : l.lockerPayment;
            push.addProperty("paidBank", payee.get("name").getAsString());
            push.addProperty("paidQRType", payee.get("qrType").getAsString());
            s.push(l.seller(), "orderPaid", push);
            return Reply.ok();
        });

        r.on("/order/ordersetreached", c -> {
            Member m = user(s, c);
            c.check(m.uid, c.p("orderid"), c.p("serialNo"), DEVICE, m.token);
            Trade.Lock l = openLock(s, m, c);
            if (l.seller() != m) {
                return Reply.code(l.trade().isSell() ? 20410 : 20411);
            }
            if (!l.paid) {
                return Reply.code(20426);
            }
            l.status = "finish";
            l.endDate = Money.now();
            BigDecimal q = BigDecimal.valueOf(l.quantity);
            Money.spendHeld(m, q);
            if (l.trade().isSell()) {
                l.trade().heldFree = l.trade().heldFree.subtract(q).max(BigDecimal.ZERO);
            }
            Money.credit(l.payer(), Money.mainCoin(), q, false);
            RebateArea.earn(s, m, l.quantity);
            RebateArea.earn(s, l.payer(), l.quantity);
            JsonObject push = new JsonObject();
            push.addProperty("orderId", l.trade().orderId);
            push.addProperty("serialNo", l.serial);
            push.addProperty("nick", m.nick);
            s.push(l.payer(), "orderFinish", push);
            JsonObject reply = l.json();
            reply.addProperty("errorCode", 0);
            return reply;
        });

        r.on("/order/orderdetail", c -> {
            Member m = user(s, c);
            c.check(m.uid, c.p("orderid"), c.p("serialNo"), DEVICE, m.token);
            JsonObject reply = Reply.ok();
            if (c.p("serialNo").isEmpty()) {
                Trade t = trade(s, c.p("orderid"));
                if (t.adder != m) {
                    return Reply.code(10422);
                }
                reply.addProperty("status", "add");
                reply.add("order", unlocked(t));
                return reply;
            }
            Trade.Lock l = lockOf(s, m, c);
            if ("cancel".equals(l.status)) {
                return Reply.code(10422);
            }
            reply.addProperty("status", l.status);
            reply.add("order", l.json());
            return reply;
        });

        r.on("/order/ordersync", c -> {
            Member m = user(s, c);
            c.check(m.uid, DEVICE, m.token);
            JsonArray adds = new JsonArray();
            JsonArray locks = new JsonArray();
            for (int i = s.orders.size() - 1; i >= 0; i--) {
                Trade t = s.orders.get(i);
                if (t.adder == m && !t.deleted && t.remaining > 0) {
                    adds.add(t.json());
                }
                for (Trade.Lock l : t.locks) {
                    if (l.isOpen() && l.involves(m)) {
                        locks.add(l.json());
                    }
                }
            }
            JsonObject reply = Reply.ok();
            reply.add("adds", adds);
            reply.add("locks", locks);
            reply.addProperty("region", "");
            return reply;
        });

        r.on("/order/orderextend", c -> {
            Member m = user(s, c);
            c.check(m.uid, c.p("orderid"), c.p("serialNo"), DEVICE, m.token);
            Trade.Lock l = openLock(s, m, c);
            if (l.extended) {
                return Reply.code(20409);
            }
            l.extended = true;
            l.deadlineDate = Money.later(l.deadlineDate, s.data.getAsJsonObject("systemInfo").get("locked_order_extend").getAsInt());
            JsonObject push = new JsonObject();
            push.addProperty("orderId", l.trade().orderId);
            push.addProperty("serialNo", l.serial);
            push.addProperty("nick", m.nick);
            s.push(l.other(m), "orderExtend", push);
            JsonObject reply = Reply.ok();
            reply.add("order", l.json());
            return reply;
        });

        r.on("/order/ordercancel", c -> {
            Member m = user(s, c);
            c.check(m.uid, c.p("orderid"), c.p("serialNo"), DEVICE, m.token);
            Trade.Lock l = openLock(s, m, c);
            if (l.paid) {
                return Reply.code(20427);
            }
            String reason = c.p("reason").isEmpty() ? "personal" : c.p("reason");
            cancel(s, l, m, reason, "orderCancel");
            Member trader = l.other(m);
            JsonObject reply = Reply.ok();
            reply.addProperty("orderId", l.trade().orderId);
            reply.addProperty("serialNumber", l.serial);
            reply.addProperty("orderType", l.trade().orderType);
            reply.addProperty("selfId", m.uid);
            reply.addProperty("selfNickname", m.nick);
            reply.addProperty("traderId", trader.uid);
            reply.addProperty("traderNickname", trader.nick);
            reply.addProperty("isOwner", m == l.trade().adder);
            reply.addProperty("lockQuantity", l.quantity);
            reply.addProperty("lockAmount", l.amount);
            reply.addProperty("price", l.trade().price.doubleValue());
            reply.addProperty("paymentType", l.paymentType);
            reply.addProperty("reason", reason);
            reply.addProperty("createDate", l.endDate);
            reply.add("selfPayment", (m == l.trade().adder ? l.adderPayment : l.lockerPayment).deepCopy());
            reply.add("traderPayment", (m == l.trade().adder ? l.lockerPayment : l.adderPayment).deepCopy());
            reply.addProperty("lockDate", l.lockDate);
            reply.addProperty("startToPayDate", l.startToPayDate);
            return reply;
        });

        r.on("/order/orderdelete", c -> {
            Member m = user(s, c);
            c.check(m.uid, c.p("orderid"), DEVICE, m.token);
            Trade t = trade(s, c.p("orderid"));
            if (t.adder != m || t.deleted) {
                return Reply.code(10422);
            }
            if (t.hasOpenLocks()) {
                return Reply.code(20435);
            }
            t.deleted = true;
            if (t.isSell()) {
                t.heldFree = Money.release(m, BigDecimal.valueOf(t.remaining), t.heldFree);
            }
            t.remaining = 0;
            JsonObject reply = Reply.ok();
            reply.addProperty("affected", true);
            return reply;
        });

        r.on("/order/user/stop", c -> {
            Member m = user(s, c);
            c.check(m.uid, c.p("orderID"), DEVICE, m.token);
            Trade t = trade(s, c.p("orderID"));
            if (t.adder != m || t.deleted) {
                return Reply.code(10422);
            }
            t.stopped = true;
            return Reply.ok();
        });

        // Back office (no checksum), as an operator would: POST /backoffice/order/cancel with orderId and serialNo
        // cancels an open lock as the cancel path does, and both parties' apps are told (orderForceCancel).
        r.on("/backoffice/order/cancel", c -> {
            for (Trade.Lock l : trade(s, c.p("orderId")).locks) {
                if (l.serial.equals(c.p("serialNo")) && l.isOpen()) {
                    cancel(s, l, null, "system", "orderForceCancel");
                    return Reply.ok();
                }
            }
            return Reply.error(20422, "no open lock with this serial number");
        });

        r.on("/order/query-receipt", c -> receipts(s, c));
        partners(r, s);
    }

    private static JsonObject add(State s, Call c) {
        Member m = user(s, c);
        String type = c.p("ordertype");
        c.check(m.uid, type, c.p("banks"), c.p("epays"), c.p("quantity"), c.p("amount"), DEVICE, c.p("trialid"), m.token);
        Money.transpass(m, c.p("transpass"));
        JsonObject settings = s.data.getAsJsonObject("transactionAmountSetting");
        int q = quantity(c.p("quantity"));
        int amount = quantity(c.p("amount"));
        int increment = settings.get("quantityIncrementBase").getAsInt();
        if (!"buy".equals(type) && !"sell".equals(type)) {
            return Reply.code(10201);
        }
        if (q < settings.get("quantityLowerBound").getAsInt() || q > settings.get("quantityUpperBound").getAsInt()) {
            return Reply.code(10423);
        }
        JsonArray banks = pick(m.banks, "bid", c.p("banks"));
        JsonArray qrcodes = pick(m.qrCodes, "qrCodeID", c.p("epays"));
        if (banks.size() + qrcodes.size() == 0) {
            return Reply.code(10337);
        }
        int minLock = q;
        if (!c.p("minLockQuantity").isEmpty()) {
            minLock = (int) Double.parseDouble(c.p("minLockQuantity"));
        }
        if (minLock <= 0 || minLock > q) {
            return Reply.code(10431);
        }
        BigDecimal free = BigDecimal.ZERO;
        if ("sell".equals(type)) {
            BigDecimal fee = trialFee(s, m, c.p("trialid"), q);
            if (Money.get(m, Money.mainCoin(), "available").compareTo(fee.add(BigDecimal.valueOf(q))) < 0) {
                return Reply.code(20403);
            }
            Money.debit(m, Money.mainCoin(), fee, 20403);
            free = Money.hold(m, BigDecimal.valueOf(q));
        }
        Trade t = new Trade(String.valueOf(200001 + s.orders.size()), m, type, q, amount, minLock, increment, minLock < q,
                "true".equals(c.p("needHandshake")), c.p("region").isEmpty() ? "All" : c.p("region"), banks, qrcodes);
        t.heldFree = free;
        s.orders.add(t);
        JsonObject reply = Reply.ok();
        reply.addProperty("status", "add");
        reply.add("order", t.json());
        return reply;
    }

    private static JsonObject query(State s, Call c) {
        Member m = user(s, c);
        c.check(c.p("orderType"), c.p("pageNo"), c.p("pageSize"), c.p("tradeTypes"), c.p("tradeWithUids"),
                c.p("needHandshake"), c.p("userLevels"), c.p("quantityBegin"), c.p("quantityEnd"), m.token);
        Set<String> payTypes = set(c.p("tradeTypes"));
        Set<String> uids = set(c.p("tradeWithUids"));
        Set<String> levels = set(c.p("userLevels"));
        Set<String> regions = set(c.p("regions"));
        JsonArray found = new JsonArray();
        for (int i = s.orders.size() - 1; i >= 0; i--) {
            Trade t = s.orders.get(i);
            if (!t.isListed() || !t.orderType.equals(c.p("orderType"))
                    || m.banned.contains(t.adder.uid) || t.adder.banned.contains(m.uid)
                    || (!uids.isEmpty() && !uids.contains(t.adder.uid))
                    || (!levels.isEmpty() && !levels.contains(t.adder.info().getAsJsonObject("data").get("userLevel").getAsString()))
                    || (!regions.isEmpty() && !regions.contains("All") && !regions.contains(t.region) && !"All".equals(t.region))
                    || (("true".equals(c.p("needHandshake")) || "false".equals(c.p("needHandshake")))
                        && t.needHandshake != Boolean.parseBoolean(c.p("needHandshake")))
                    || !within(t.remaining, c.p("quantityBegin"), c.p("quantityEnd"))
                    || (!payTypes.isEmpty() && !paysWith(t, payTypes))) {
                continue;
            }
            found.add(t.json());
        }
        int size = c.p("pageSize").matches("\\d+") ? Integer.parseInt(c.p("pageSize")) : 10;
        JsonObject reply = Reply.ok();
        reply.add("orders", Money.page(found, c.p("pageNo"), size));
        reply.addProperty("region", "");
        reply.addProperty("total", found.size());
        return reply;
    }

    private static JsonObject lock(State s, Call c) {
        Member m = user(s, c);
        c.check(m.uid, c.p("orderID"), c.p("orderType"), c.p("trialID"), c.p("adderBank"), c.p("adderQrcode"),
                c.p("lockerBankID"), c.p("lockerQrcodeID"), c.p("quantity"), DEVICE, m.token);
        Money.transpass(m, c.p("transpass"));
        Trade t = trade(s, c.p("orderID"));
        if (!t.isListed()) {
            return Reply.code(20422);
        }
        if (t.adder == m) {
            return Reply.code(20504);
        }
        if (m.banned.contains(t.adder.uid) || t.adder.banned.contains(m.uid)) {
            return Reply.code(10786);
        }
        int q = quantity(c.p("quantity"));
        if (q > t.remaining || (!t.canSplit && q != t.remaining)) {
            return Reply.code(20414);
        }
        if (q < Math.min(t.lowerBound, t.remaining)) {
            return Reply.code(20429);
        }
        JsonObject adderPayment = Trade.payment(chosen(t.banks, "bid", c.p("adderBank")));
        if (adderPayment.get("bid").getAsString().isEmpty()) {
            adderPayment = Trade.payment(chosen(t.qrcodes, "qrCodeID", c.p("adderQrcode")));
        }
        JsonObject lockerPayment = Trade.payment(find(m.banks, "bid", c.p("lockerBankID")));
        if (lockerPayment.get("bid").getAsString().isEmpty()) {
            lockerPayment = Trade.payment(find(m.qrCodes, "qrCodeID", c.p("lockerQrcodeID")));
        }
        BigDecimal fee = BigDecimal.ZERO;
        BigDecimal free = BigDecimal.ZERO;
        if (!t.isSell()) {
            fee = trialFee(s, m, c.p("trialID"), q);
            if (Money.get(m, Money.mainCoin(), "available").compareTo(fee.add(BigDecimal.valueOf(q))) < 0) {
                return Reply.code(20403);
            }
            Money.debit(m, Money.mainCoin(), fee, 20403);
            free = Money.hold(m, BigDecimal.valueOf(q));
        }
        t.remaining -= q;
        Trade.Lock l = t.new Lock(t.orderId + String.format("%02d", t.locks.size() + 1), m, q, fee,
                adderPayment, lockerPayment, Trade.payType(t.isSell() ? adderPayment : lockerPayment));
        l.heldFree = free;
        t.locks.add(l);
        if (t.needHandshake) {
            l.status = "wait";
            l.deadlineDate = Money.later(HANDSHAKE_SECONDS);
            JsonObject push = new JsonObject();
            push.addProperty("orderType", t.orderType);
            push.addProperty("orderId", t.orderId);
            push.addProperty("serialNo", l.serial);
            push.addProperty("deadlineDate", l.deadlineDate);
            push.addProperty("lockQuantity", String.valueOf(q));
            push.addProperty("userLevelName", "");
            s.push(t.adder, "orderWaitAck", push);
        } else {
            start(s, l);
            JsonObject push = lockPush(l);
            push.addProperty("lockUserNick", m.nick);
            s.push(t.adder, "orderLock", push);
        }
        JsonObject reply = Reply.ok();
        reply.add("lock", l.json());
        return reply;
    }

    /** The completed and cancelled locks of the member, newest first, 10 from searchDateEnd back. */
    private static JsonObject receipts(State s, Call c) {
        Member m = user(s, c);
        String type = c.p("type");
        c.check(m.uid, DEVICE, type, c.p("searchDateStart"), c.p("searchDateEnd"), m.token);
        Set<String> types = set(type.isEmpty() ? "finish,cancel" : type);
        long from = c.p("searchDateStart").matches("\\d+") ? Long.parseLong(c.p("searchDateStart")) : Long.MIN_VALUE;
        long to = c.p("searchDateEnd").matches("\\d+") ? Long.parseLong(c.p("searchDateEnd")) : Long.MAX_VALUE;
        List<Trade.Lock> found = new ArrayList<>();
        for (Trade t : s.orders) {
            for (Trade.Lock l : t.locks) {
                if (l.involves(m) && types.contains(l.status) && Money.seconds(l.endDate) >= from && Money.seconds(l.endDate) < to) {
                    found.add(l);
                }
            }
        }
        found.sort((a, b) -> b.endDate.compareTo(a.endDate));
        JsonArray list = new JsonArray();
        for (Trade.Lock l : found.subList(0, Math.min(10, found.size()))) {
            Member trader = l.other(m);
            JsonObject o = new JsonObject();
            o.addProperty("selfId", m.uid);
            o.addProperty("selfNickname", m.nick);
            o.addProperty("selfScore", 0);
            o.addProperty("traderId", trader.uid);
            o.addProperty("traderNickname", trader.nick);
            o.addProperty("transactionType", l.payer() == m ? "buy" : "sell");
            o.addProperty("type", l.status);
            o.addProperty("orderId", l.trade().orderId);
            o.addProperty("serialNumber", l.serial);
            o.addProperty("lockQuantity", String.valueOf(l.quantity));
            o.addProperty("lockAmount", String.valueOf(l.amount));
            o.addProperty("price", l.trade().price.doubleValue());
            o.addProperty("paymentType", l.paymentType);
            o.addProperty("reason", l.reason);
            o.addProperty("lockDate", l.lockDate);
            o.addProperty("startPayDate", l.startToPayDate);
            o.addProperty("createDate", l.endDate);
            o.addProperty("traderBankNote", (m == l.trade().adder ? l.lockerPayment : l.adderPayment).get("bankNote").getAsString());
            o.addProperty("region", l.trade().region);
            list.add(o);
        }
        JsonObject reply = Reply.ok();
        reply.add("receipts", list);
        return reply;
    }

    /** Trading partners: everyone met in a lock (history), favourites to add and remove. */
    private static void partners(Router r, State s) {
        r.on("/order/trade-with/get-history", c -> {
            Member m = user(s, c);
            c.check(m.uid, DEVICE, m.token);
            boolean banned = "true".equals(c.p("isBanned"));
            Set<Member> met = new LinkedHashSet<>();
            for (Trade t : s.orders) {
                for (Trade.Lock l : t.locks) {
                    if (l.involves(m)) {
                        met.add(l.other(m));
                    }
                }
            }
            JsonArray names = new JsonArray();
            for (Member other : met) {
                names.add(name(other, banned ? m.banned.contains(other.uid) : m.favourites.contains(other.uid)));
            }
            JsonObject reply = Reply.ok();
            reply.add("nameList", names);
            return reply;
        });
        r.on("/order/trade-with/get-favorite", c -> {
            Member m = user(s, c);
            c.check(m.uid, DEVICE, m.token);
            return favourites(s, m);
        });
        r.on("/order/trade-with/add-favorite", c -> {
            Member m = user(s, c);
            c.check(m.uid, DEVICE, c.p("favorites"), m.token);
            for (String uid : set(c.p("favorites"))) {
                if (s.byUid(uid) == null || uid.equals(m.uid)) {
                    return Reply.code(10306);
                }
            }
            m.favourites.addAll(set(c.p("favorites")));
            return favourites(s, m);
        });
        r.on("/order/trade-with/delete-favorite", c -> {
            Member m = user(s, c);
            c.check(m.uid, DEVICE, c.p("favorites"), m.token);
            m.favourites.removeAll(set(c.p("favorites")));
            return favourites(s, m);
        });
    }

    private static JsonObject favourites(State s, Member m) {
        JsonArray names = new JsonArray();
        for (String uid : m.favourites) {
            names.add(name(s.byUid(uid), true));
        }
        JsonObject reply = Reply.ok();
        reply.add("nameList", names);
        return reply;
    }

    private static JsonObject name(Member m, boolean selected) {
        JsonObject name = new JsonObject();
        name.addProperty("uid", m.uid);
        name.addProperty("nickname", m.nick);
        name.addProperty("isSelect", selected);
        return name;
    }

    /** A lock starts: the payer's countdown runs from now. */
    private static void start(State s, Trade.Lock l) {
        l.status = "lock";
        l.startToPayDate = Money.now();
        l.deadlineDate = Money.later(s.data.getAsJsonObject("systemInfo").get("locked_order_timeout").getAsInt());
    }

    /**
     * Ends a lock unpaid: a sell order takes its coins back to the market, a buy order's locker gets them back and the order its quantity.
     * The other party is told; with no member ending it (the operator, a deadline) both parties are.
     */
    private static void cancel(State s, Trade.Lock l, Member by, String reason, String pushType) {
        Trade t = l.trade();
        l.status = "cancel";
        l.reason = reason;
        l.endDate = Money.now();
        if (!t.isSell()) {
            Money.release(l.locker, BigDecimal.valueOf(l.quantity), l.heldFree);
            t.remaining += l.quantity;
        } else if (t.deleted) {
            t.heldFree = Money.release(t.adder, BigDecimal.valueOf(l.quantity), t.heldFree);
        } else {
            t.remaining += l.quantity;
        }
        for (Member to : by == null ? List.of(t.adder, l.locker) : List.of(l.other(by))) {
            JsonObject push = new JsonObject();
            push.addProperty("orderId", t.orderId);
            push.addProperty("orderType", t.orderType);
            push.addProperty("coinType", Money.mainCoin());
            push.addProperty("lockDate", l.lockDate);
            push.addProperty("quantity", String.valueOf(t.total));
            push.addProperty("price", t.price.doubleValue());
            push.addProperty("serialNo", l.serial);
            push.addProperty("reason", reason);
            push.addProperty("cancelUserNick", by == null ? "" : by.nick);
            push.addProperty("isOwner", to == t.adder);
            push.addProperty("transactionType", l.payer() == to);
            push.addProperty("lockAmount", String.valueOf(l.amount));
            push.addProperty("lockQuantity", String.valueOf(l.quantity));
            push.addProperty("paymentType", l.paymentType);
            s.push(to, pushType, push);
        }
    }

    /**
     * Cancels the unpaid locks whose deadline (after any extension) has passed, as calls come in (Router):
     * an unanswered handshake with orderAutoAckCancel, a lock with orderAutoCancel.
     */
    static void expire(State s) {
        for (Trade t : s.orders) {
            for (Trade.Lock l : t.locks) {
                if (l.isOpen() && !l.paid && Money.seconds(l.deadlineDate) < Money.seconds(Money.now())) {
                    cancel(s, l, null, "timeout", "wait".equals(l.status) ? "orderAutoAckCancel" : "orderAutoCancel");
                }
            }
        }
    }

    private static JsonObject lockPush(Trade.Lock l) {
        JsonObject push = new JsonObject();
        push.addProperty("orderId", l.trade().orderId);
        push.addProperty("serialNo", l.serial);
        push.addProperty("lockType", l.trade().isSell() ? "buy" : "sell");
        push.addProperty("lockQuantity", String.valueOf(l.quantity));
        push.addProperty("coinType", Money.mainCoin());
        return push;
    }

    /** An own order not yet locked, in the FinishedOrder form orderdetail sends (lockerId ""). */
    private static JsonObject unlocked(Trade t) {
        JsonObject o = t.json();
        o.addProperty("quantity", t.total);
        o.addProperty("amount", t.amountOf(t.total));
        o.addProperty("lockerId", "");
        o.addProperty("lockerNickname", "");
        o.add("adderPayment", Trade.payment(null));
        o.add("lockerPayment", Trade.payment(null));
        o.addProperty("addDate", t.createDate);
        o.addProperty("adderRole", t.adder.role);
        o.addProperty("paymentProof", "");
        o.addProperty("paymentType", "");
        o.addProperty("isPaid", false);
        o.addProperty("isExtended", false);
        o.addProperty("fee", 0);
        return o;
    }

    /** The fee of a trial this member made for this quantity (0 without a trial), spent now. */
    private static BigDecimal trialFee(State s, Member m, String trialId, int q) {
        if (trialId.isEmpty()) {
            return BigDecimal.ZERO;
        }
        JsonObject trial = s.trials.remove(trialId);
        if (trial == null || !trial.get("uid").getAsString().equals(m.uid) || !"order".equals(trial.get("kind").getAsString())
                || trial.get("quantity").getAsInt() < q) {
            throw new Refusal(10446);
        }
        return trial.get("fee").getAsBigDecimal();
    }

    private static JsonObject extra(State s, Member m) {
        JsonObject extra = WalletArea.extra(m, Money.mainCoin());
        extra.addProperty("quantityLowerBound", s.data.getAsJsonObject("transactionAmountSetting").get("quantityLowerBound").getAsString());
        return extra;
    }

    static Member user(State s, Call c) {
        return s.user(s.byUid(c.p("uid")));
    }

    private static Trade trade(State s, String orderId) {
        for (Trade t : s.orders) {
            if (t.orderId.equals(orderId)) {
                return t;
            }
        }
        throw new Refusal(20405);
    }

    private static Trade.Lock lockOf(State s, Member m, Call c) {
        for (Trade.Lock l : trade(s, c.p("orderid")).locks) {
            if (l.serial.equals(c.p("serialNo"))) {
                if (!l.involves(m)) {
                    throw new Refusal(10422);
                }
                return l;
            }
        }
        throw new Refusal(20405);
    }

    private static Trade.Lock openLock(State s, Member m, Call c) {
        Trade.Lock l = lockOf(s, m, c);
        if (!l.isOpen()) {
            throw new Refusal(20422);
        }
        return l;
    }

    private static int quantity(String text) {
        try {
            int q = new BigDecimal(text.trim()).intValueExact();
            if (q > 0) {
                return q;
            }
        } catch (NumberFormatException | ArithmeticException e) {
            // refused below
        }
        throw new Refusal(10404);
    }

    private static boolean within(int q, String min, String max) {
        try {
            return (min.isEmpty() || q >= Double.parseDouble(min)) && (max.isEmpty() || q <= Double.parseDouble(max));
        } catch (NumberFormatException e) {
            return true;
        }
    }

    private static boolean paysWith(Trade t, Set<String> payTypes) {
        if (t.banks.size() > 0 && payTypes.contains("Bank")) {
            return true;
        }
        for (JsonElement qr : t.qrcodes) {
            if (payTypes.contains(qr.getAsJsonObject().get("qrType").getAsString())) {
                return true;
            }
        }
        return false;
    }

    static Set<String> set(String commaList) {
        Set<String> set = new LinkedHashSet<>();
        for (String item : commaList.split(",")) {
            if (!item.trim().isEmpty()) {
                set.add(item.trim());
            }
        }
        return set;
    }

    /** The items of a member's list whose key is in the comma list. */
    private static JsonArray pick(JsonArray items, String key, String ids) {
        JsonArray picked = new JsonArray();
        for (String id : set(ids)) {
            JsonObject item = find(items, key, id);
            if (item == null) {
                throw new Refusal("bid".equals(key) ? 10308 : 10418);
            }
            picked.add(item.deepCopy());
        }
        return picked;
    }

    static JsonObject find(JsonArray items, String key, String id) {
        for (JsonElement item : items) {
            if (!id.isEmpty() && item.getAsJsonObject().get(key).getAsString().equals(id)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    /** The order's payment the locker chose, sent as the Gson JSON of a Bank or QRCode ("" for none). */
    private static JsonObject chosen(JsonArray items, String key, String json) {
        if (json.trim().isEmpty()) {
            return null;
        }
        JsonObject sent = JsonParser.parseString(json).getAsJsonObject();
        return sent.has(key) ? find(items, key, sent.get(key).getAsString()) : null;
    }

    /** data.json "traders" as members (with their banks, QR codes and coins) and "marketOrders" as their orders. */
    private static void market(State s) {
        for (JsonElement e : s.data.getAsJsonArray("traders")) {
            JsonObject d = e.getAsJsonObject();
            Member m = new Member(s.newUid(), d.get("account").getAsString(), d.get("password").getAsString(), d.get("nick").getAsString(), "normal");
            m.transpass = d.get("transpass").getAsString();
            m.realNameStatus = "Approved";
            for (JsonElement bank : d.getAsJsonArray("banks")) {
                m.banks.add(bank.deepCopy());
            }
            for (JsonElement qr : d.getAsJsonArray("qrCodes")) {
                JsonObject code = qr.getAsJsonObject().deepCopy();
                code.addProperty("memberID", m.uid);
                m.qrCodes.add(code);
            }
            Money.credit(m, Money.mainCoin(), d.get("balance").getAsBigDecimal(), true);
            s.members.put(m.uid, m);
        }
        for (JsonElement e : s.data.getAsJsonArray("marketOrders")) {
            JsonObject d = e.getAsJsonObject();
            Member m = s.byAccount(d.get("trader").getAsString());
            int q = d.get("quantity").getAsInt();
            BigDecimal free = BigDecimal.ZERO;
            if ("sell".equals(d.get("orderType").getAsString())) {
                free = Money.hold(m, BigDecimal.valueOf(q));
            }
            Trade t = new Trade(String.valueOf(200001 + s.orders.size()), m, d.get("orderType").getAsString(), q,
                    d.get("amount").getAsInt(), d.get("quantityLowerBound").getAsInt(), d.get("incrementBase").getAsInt(),
                    d.get("quantityLowerBound").getAsInt() < q, d.get("needHandshake").getAsBoolean(), d.get("region").getAsString(),
                    m.banks.deepCopy(), m.qrCodes.deepCopy());
            t.heldFree = free;
            s.orders.add(t);
        }
    }
}
