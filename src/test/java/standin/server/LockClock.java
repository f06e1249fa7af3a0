package standin.server;

/** For the push job tests: a lock's time run out on the stand-in's clock, and what an order still offers. */
public final class LockClock {
    private LockClock() {
    }

    /** The open lock's deadline becomes a second ago, as if its time ran out: the next call to a stand-in ends it. */
    public static void passDeadline(String orderId, String serial) {
        synchronized (State.class) {
            for (Trade t : State.get().orders) {
                for (Trade.Lock l : t.locks) {
                    if (t.orderId.equals(orderId) && l.serial.equals(serial)) {
                        l.deadlineDate = Money.later(-1);
                    }
                }
            }
        }
    }

    /** The id of the order at this place of the stand-in's list (data.json "marketOrders" first). */
    public static String orderId(int place) {
        synchronized (State.class) {
            return State.get().orders.get(place).orderId;
        }
    }

    /** The quantity the order at this place of the list still offers. */
    public static int remaining(int place) {
        synchronized (State.class) {
            return State.get().orders.get(place).remaining;
        }
    }
}
