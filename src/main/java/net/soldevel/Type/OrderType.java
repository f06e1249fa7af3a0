/*
 * String constants for the two order types that OrderConfig compares against.
 */
package net.soldevel.Type;

public class OrderType {
    public final static String BUY = "buy";
    public final static String SELL = "sell";
}
