/*
 * Declares a class that has no fields or methods.
 */
package net.soldevel.Helper;

public class OrderManager {
}
