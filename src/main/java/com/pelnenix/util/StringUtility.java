/*
 * Null-or-empty check; a whitespace-only string counts as non-empty.
 */
package com.pelnenix.util;

public class StringUtility {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
