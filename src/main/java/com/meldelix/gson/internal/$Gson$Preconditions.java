/*
 * Offers a static null check that throws NullPointerException for null and otherwise returns the
 * argument.
 */
package com.meldelix.gson.internal;

/**
 * Simple precondition checks
 */
public final class $Gson$Preconditions {
    private $Gson$Preconditions() {
    }

    public static <T> T checkNotNull(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }
}
