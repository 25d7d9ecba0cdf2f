/*
 * Treats null and the zero-length string alike as empty; a string of only spaces counts as
 * content.
 */
package kd.bos.httpsse.core;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
