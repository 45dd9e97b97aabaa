/*
 * Null-safe emptiness check for strings.
 */
package com.ssd.utils;

public final class Strings {
    private Strings() {
    }

    public static boolean isStringEmptyOrNull(String string) {
        // Whitespace counts as content, so " " is not empty.
        return string == null || string.isEmpty();
    }
}
