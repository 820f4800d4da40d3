/*
 * Finds an enum constant by comparing each constant's toString() with the given text, and gives an
 * empty Optional for null or unmatched text.
 */
package com.alvavia.common.enums;

import java.util.Optional;

/** Looks enum constants up by their text form. */
public final class EnumLookup {
    private EnumLookup() {
    }

    /** The constant whose {@code toString()} equals the text; empty for null or unknown text. */
    public static <E extends Enum<E>> Optional<E> fromString(Class<E> type, String text) {
        if (text == null) {
            return Optional.empty();
        }
        // A linear scan in declaration order. It matches on toString(), not name(), so constants
        // that override toString() are found by that text, and if two print alike the first one
        // wins.
        for (E constant : type.getEnumConstants()) {
            if (constant.toString().equals(text)) {
                return Optional.of(constant);
            }
        }
        return Optional.empty();
    }
}
