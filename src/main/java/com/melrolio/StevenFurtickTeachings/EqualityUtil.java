package com.melrolio.StevenFurtickTeachings;

/**
 * Null-safe equality of two values.
 */
public final class EqualityUtil {

    private EqualityUtil() {
    }

    /**
     * True when both are null or a equals b.
     */
    public static boolean equal(final Object a, final Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
