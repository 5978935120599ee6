/*
 * Guard helpers for the start of a method. Each one returns normally when the value passes and
 * throws otherwise.
 */
package com.talrazo.android.apm.util;

/**
 * Argument checks. Each throws an IllegalArgumentException naming the argument.
 */
public final class Args {

    public static void notNull(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null.");
        }
    }

    public static void notEmpty(String value, String name) {
        notNull(value, name);
        // Runs after notNull, so a null value reports "must not be null" instead of failing here.
        if (value.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be empty.");
        }
    }

    public static void positive(long value, String name) {
        // Zero fails as well.
        if (value <= 0) {
            throw new IllegalArgumentException(name + " must be positive.");
        }
    }
}
