/*
 * Lists the purposes an OTP verification can serve, each with a code string, plus NONE with an
 * empty code.
 */
package net.soldevel.Type

enum class MobileOtpType (val code:String){
    NONE(""),
    LOGIN_PASSWORD("forgetPassword"),
    TRANSACTION_PASSWORD("forgetTranspass"),
    VERIFY_OLD_MOBILE("verifyOldMobile"),
    DIFFERENT_DEVICE_VERIFY("differentDeviceVerify")
}
