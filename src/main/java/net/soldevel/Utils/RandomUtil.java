/*
 * Builds a random string of size characters drawn from a-z, A-Z and 0-9, mapping each draw from 0
 * to 61 onto one of those three ranges; a size of zero or less gives an empty string.
 */
package net.soldevel.Utils;

import java.util.Random;

public class RandomUtil {

    public static String englishNumber(int size) {
        StringBuilder sb = new StringBuilder();
        int n;
        for (int i = 0; i < size; i++) {
            // Example: a draw of 30 falls in the second range and becomes 30 + 65 - 26 = 69, which
            // is 'E'.
            n = new Random().nextInt(62);
            if (n < 26) {
                n = n + 97;
            } else if (n < 52) {
                n = n + 65 - 26;
            } else {
                n = n + 48 - 52;
            }
            sb.append((char) n);
        }
        return sb.toString();
    }

}
