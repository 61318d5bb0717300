/*
 * Static null guard: returns its argument unchanged, so a check fits inside an expression, or
 * throws a NullPointerException with no message.
 */
package com.bea.workshop.common.util;

/**
 * Miscellaneous helpers.
 */
public final class MiscUtil {

    /**
     * Returns the specified object, or throws <code>NullPointerException</code> if it is
     * <code>null</code>.
     */
    public static Object checkNotNull(Object obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }
}
