/*
 * Null-safe emptiness test: true for null or "", while " " counts as not empty.
 */
package com.renvalor.commonobjects.string;

public class StringUtilities {
    public static boolean isEmpty(String string) {
        return string == null || string.isEmpty();
    }
}
