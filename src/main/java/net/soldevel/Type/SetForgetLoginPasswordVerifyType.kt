/*
 * Names the two ways of verifying a forgotten login password, each with its code string.
 */
package net.soldevel.Type

enum class SetForgetLoginPasswordVerifyType(val code: String) {

    OTP("otp"),

    QUESTIONS("questions");
}
