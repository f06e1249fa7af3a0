/*
 * Pairs each file upload category with a fixed path-style code string.
 */
package net.soldevel.Type

enum class FileUploadType(val code : String) {
    AVATAR("app/avatar"),
    ReceiveType("app/payment"),
    PaymentProof("app/paymentProof"),
    RealName("app/realName")
}
