/*
 * Verification channels, each paired with a code string equal to its constant name.
 */
package net.soldevel.Type;

public enum VerifyType {
    mobile("mobile"),
    email("email");

    private String mCode;

    VerifyType(String code) {
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }
}
