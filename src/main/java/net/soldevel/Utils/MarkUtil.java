/*
 * Keeps a set of marked order ids in shared preferences under KEY_ORDER_MARK and adds, reads,
 * tests and removes ids there.
 */
package net.soldevel.Utils;

import java.util.HashSet;
import java.util.Set;

public class MarkUtil {

    public static void addMark(String oid) {
        SharedPreferencesManager.getInstance().addStringSet(
                SharedPreferencesManager.getInstance().KEY_ORDER_MARK, oid);
    }

    /**
     * A linear scan with equals, giving the same answer as contains on a string set; a null oid
     * throws NullPointerException if the set isn't empty.
     */
    public static boolean hasMark(String oid, Set<String> sets) {
        boolean hasMark = false;
        for (String set : sets) {
            if (oid.equals(set)) {
                hasMark = true;
                break;
            }
        }
        return hasMark;
    }

    public static Set<String> getMark() {
        return SharedPreferencesManager.getInstance().getStringSet(
                SharedPreferencesManager.getInstance().KEY_ORDER_MARK);
    }

    public static void removeMark(String oid) {
        // Copies the set before removing, so the set returned by getMark is not changed; the copy
        // is then written back.
        Set<String> sets = new HashSet<>(getMark());
        sets.remove(oid);
        SharedPreferencesManager.getInstance().putStringSet(
                SharedPreferencesManager.getInstance().KEY_ORDER_MARK, sets);
    }
}
