/*
 * Null-check helper that returns its argument, so the check can sit inline inside an assignment.
 */
package com.ralbevex.webapi.utils;

import java.util.Objects;

public class Utils {

    public static <T> T checkNotNull(final T reference, String message) {
        Objects.requireNonNull(reference, message);
        return reference;
    }
}
