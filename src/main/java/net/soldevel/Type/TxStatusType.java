/*
 * Names the three transaction status values; the constants carry no data.
 */
package net.soldevel.Type;

public enum  TxStatusType {
    success,
    ng,
    inprocess
}
