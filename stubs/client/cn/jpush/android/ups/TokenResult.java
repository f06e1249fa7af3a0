/*
 * Stand-in for the push service client's cn.jpush.android.ups.TokenResult: the outcome of a
 * token registration (return code 0 and the token on success).
 */
package cn.jpush.android.ups;

public class TokenResult {
    private final String token;
    private final int returnCode;

    public TokenResult(String token, int returnCode) {
        this.token = token;
        this.returnCode = returnCode;
    }

    public String getToken() {
        return token;
    }

    public int getReturnCode() {
        return returnCode;
    }
}
