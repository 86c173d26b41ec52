/*
 * Argument checks that throw IllegalArgumentException carrying the text Lang gives for the key and
 * arguments; otherwise they return normally.
 */
package com.company.product.utils;

import com.company.product.services.i18n.Lang;

import java.util.Collection;

public class ValidationUtils {

    public static void assertNotNull(Object value, String key, Object... args) {
        if (value == null) {
            throw new IllegalArgumentException(Lang.get(key, args));
        }
    }

    public static void assertNotEmpty(String value, String key, Object... args) {
        // Null and "" fail; a blank string of spaces passes.
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(Lang.get(key, args));
        }
    }

    public static void assertNotEmpty(Collection<?> value, String key, Object... args) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(Lang.get(key, args));
        }
    }

    public static void assertValidId(Long id, String key, Object... args) {
        // Zero and negatives fail, so a valid id is 1 or more.
        if (id == null || id <= 0) {
            throw new IllegalArgumentException(Lang.get(key, args));
        }
    }
}
