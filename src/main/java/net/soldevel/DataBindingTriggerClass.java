/*
 * Declares an empty public class with no members or behavior.
 */
package net.soldevel;

public class DataBindingTriggerClass {
}
