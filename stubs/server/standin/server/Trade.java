package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * One order on the market and its locks. "sell": the adder sells coins (held in guarantee from
 * orderadd on) and the locker pays; "buy": the adder buys and pays, the locker's coins are held
 * from orderlock on. The payer sets paid, the seller sets reached, and the held coins go to the buyer.
 */
final class Trade {
    final String orderId;
    final Member adder;
    final String orderType;
    final int total;
    final BigDecimal price;
    int remaining;
    final int lowerBound;
    final int incrementBase;
    final boolean canSplit;
    final boolean needHandshake;
    final String region;
    final JsonArray banks;
    final JsonArray qrcodes;
    final String createDate = Money.now();
    boolean stopped;
    boolean deleted;
    /** Of a sell order's held coins, the fee-free part (a completed lock spends these first). */
    BigDecimal heldFree = BigDecimal.ZERO;
    final List<Lock> locks = new ArrayList<>();

    Trade(String orderId, Member adder, String orderType, int total, int amount, int lowerBound, int incrementBase,
          boolean canSplit, boolean needHandshake, String region, JsonArray banks, JsonArray qrcodes) {
        this.orderId = orderId;
        this.adder = adder;
        this.orderType = orderType;
        this.total = total;
        this.remaining = total;
        this.price = BigDecimal.valueOf(amount).divide(BigDecimal.valueOf(total), 4, RoundingMode.HALF_UP);
        this.lowerBound = lowerBound;
        this.incrementBase = incrementBase;
        this.canSplit = canSplit;
        this.needHandshake = needHandshake;
        this.region = region;
        this.banks = banks;
        this.qrcodes = qrcodes;
    }

    boolean isSell() {
        return "sell".equals(orderType);
    }

    int amountOf(int quantity) {
        return price.multiply(BigDecimal.valueOf(quantity)).setScale(0, RoundingMode.HALF_UP).intValue();
    }

    boolean hasOpenLocks() {
        for (Lock l : locks) {
            if (l.isOpen()) {
                return true;
            }
        }
        return false;
    }

    /** On the market: not deleted or stopped, and something left to lock. */
    boolean isListed() {
        return !deleted && !stopped && remaining > 0;
    }

    /** The Order of orderadd, orderquery-with-filter and ordersync.adds. */
    JsonObject json() {
        JsonObject o = new JsonObject();
        o.addProperty("orderId", orderId);
        o.add("banks", banks.deepCopy());
        o.add("qrcodes", qrcodes.deepCopy());
        o.addProperty("region", region);
        o.addProperty("price", price.doubleValue());
        o.addProperty("quantity", String.valueOf(remaining));
        o.addProperty("quantityLowerBound", String.valueOf(Math.min(lowerBound, remaining)));
        o.addProperty("incrementBase", String.valueOf(incrementBase));
        o.addProperty("amount", String.valueOf(amountOf(remaining)));
        o.addProperty("priceDiff", Money.text(price.subtract(BigDecimal.ONE)));
        o.addProperty("orderType", orderType);
        o.addProperty("adderIsRealNameApproved", "Approved".equals(adder.realNameStatus));
        o.addProperty("createDate", createDate);
        o.addProperty("adderId", adder.uid);
        o.addProperty("adderNickname", adder.nick);
        o.addProperty("adderLevel", "");
        o.addProperty("scoreAverage", 0);
        o.addProperty("scoreCount", 0);
        o.addProperty("needHandshake", needHandshake);
        o.addProperty("canDelete", !hasOpenLocks());
        o.addProperty("canSplit", canSplit);
        o.addProperty("isStop", stopped);
        o.addProperty("startToPayDate", createDate);
        o.addProperty("serialNumber", "");
        return o;
    }

    /** One lock of this order, identified by its serial number. */
    final class Lock {
        final String serial;
        final Member locker;
        final int quantity;
        final int amount;
        final BigDecimal fee;
        final JsonObject adderPayment;
        final JsonObject lockerPayment;
        final String paymentType;
        final String lockDate = Money.now();
        String startToPayDate = Money.UNSET;
        String deadlineDate;
        String paidDate = Money.UNSET;
        String paymentProof = "";
        boolean paid;
        boolean extended;
        /** "wait" (handshake pending), "lock", "finish" or "cancel". */
        String status;
        String reason = "";
        String endDate = "";
        /** Of a buy order locker's held coins, the fee-free part. */
        BigDecimal heldFree = BigDecimal.ZERO;

        Lock(String serial, Member locker, int quantity, BigDecimal fee, JsonObject adderPayment, JsonObject lockerPayment, String paymentType) {
            this.serial = serial;
            this.locker = locker;
            this.quantity = quantity;
            this.amount = amountOf(quantity);
            this.fee = fee;
            this.adderPayment = adderPayment;
            this.lockerPayment = lockerPayment;
            this.paymentType = paymentType;
        }

        Trade trade() {
            return Trade.this;
        }

        boolean isOpen() {
            return "wait".equals(status) || "lock".equals(status);
        }

        Member seller() {
            return isSell() ? adder : locker;
        }

        Member payer() {
            return isSell() ? locker : adder;
        }

        Member other(Member m) {
            return m == adder ? locker : adder;
        }

        boolean involves(Member m) {
            return m == adder || m == locker;
        }

        /** LockOrder (orderlock, ordersync.locks, orderextend) and FinishedOrder (orderdetail, ordersetreached) in one. */
        JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("orderId", orderId);
            o.addProperty("serialNumber", serial);
            o.addProperty("orderType", orderType);
            o.addProperty("adderId", adder.uid);
            o.addProperty("adderLevel", "");
            o.addProperty("adderNickname", adder.nick);
            o.addProperty("adderRole", adder.role);
            o.add("adderPayment", adderPayment.deepCopy());
            o.addProperty("lockerId", locker.uid);
            o.addProperty("lockerLevel", "");
            o.addProperty("lockerNickname", locker.nick);
            o.add("lockerPayment", lockerPayment.deepCopy());
            o.addProperty("createDate", lockDate);
            o.addProperty("addDate", createDate);
            o.addProperty("lockDate", lockDate);
            o.addProperty("startToPayDate", startToPayDate);
            o.addProperty("deadlineDate", deadlineDate);
            o.addProperty("paidDate", paidDate);
            o.addProperty("paymentProof", paymentProof);
            o.addProperty("isPaid", paid);
            o.addProperty("isExtended", extended);
            o.addProperty("lockAmount", amount);
            o.addProperty("lockQuantity", quantity);
            o.addProperty("amount", amountOf(total));
            o.addProperty("quantity", total);
            o.addProperty("fee", fee.intValue());
            o.addProperty("paymentType", paymentType);
            o.addProperty("price", price.doubleValue());
            o.addProperty("priceDiff", Money.text(price.subtract(BigDecimal.ONE)));
            o.addProperty("region", region);
            o.add("banks", banks.deepCopy());
            o.add("qrcodes", qrcodes.deepCopy());
            return o;
        }
    }

    /** A Payment (every key present) from a Bank or QRCode object, or an empty one for null. */
    static JsonObject payment(JsonObject from) {
        JsonObject p = new JsonObject();
        for (String key : new String[]{"account", "name", "bankno", "bid", "branch", "username", "callbackURL", "memberID",
                "nameNote", "qrCodeID", "qrType", "resID", "status", "uploadDate", "bankNote"}) {
            JsonElement value = from == null ? null : from.get(key);
            p.addProperty(key, value == null || value.isJsonNull() ? "" : value.getAsString());
        }
        p.addProperty("deprecation", from != null && from.has("deprecation") && from.get("deprecation").getAsBoolean());
        p.addProperty("updateCount", from != null && from.has("updateCount") ? from.get("updateCount").getAsString() : "0");
        JsonObject ecny = new JsonObject();
        ecny.addProperty("nick", "");
        ecny.addProperty("walletID", "");
        p.add("eCNYData", from != null && from.has("eCNYData") && from.get("eCNYData").isJsonObject() ? from.get("eCNYData").deepCopy() : ecny);
        return p;
    }

    /** The PayType code of a payment: "Bank" for a card, else the QR code's type. */
    static String payType(JsonObject payment) {
        return payment.get("bid").getAsString().isEmpty() ? payment.get("qrType").getAsString() : "Bank";
    }
}
