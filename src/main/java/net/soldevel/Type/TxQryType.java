/*
 * Names the four transaction query categories; the constants carry no data.
 */
package net.soldevel.Type;

public enum TxQryType {
    all,
    send,
    receive,
    recharge
}
