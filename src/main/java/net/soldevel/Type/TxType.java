/*
 * Names the five transaction kinds; the constants carry no data.
 */
package net.soldevel.Type;

public enum  TxType {
    send,
    receive,
    rechargeWechat,
    rechargeAlipay,
    rechargeBank
}
