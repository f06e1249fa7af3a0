/*
 * Order lifecycle states, each tied to the code string used to look it up.
 */
package net.soldevel.Type;

public enum OrderStatus {
    NULL(""),
    UNLOCK("unlock"),
    LOCK("lock"),
    FINISH("finish"),
    CANCEL("cancel");

    private String mCode;

    /**
     * Linear search by code; a code with no match, including null, returns NULL.
     */
    public static OrderStatus newInstance(String code) {
        for (OrderStatus orderStatus : OrderStatus.values()) {
            if (orderStatus.getCode().equals(code)) {
                return orderStatus;
            }
        }
        return NULL;
    }

    OrderStatus(String code) {
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }
}
