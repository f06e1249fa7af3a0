/*
 * Holds one integer constant, _all, set to zero.
 */
package net.soldevel;

public class BR {
  public static final int _all = 0;
}
