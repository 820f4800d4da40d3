// Stand-in for DataFixerUpper's DataResult: the value an encoding gave (the stand-in's codecs always succeed).
package com.mojang.serialization;

import java.util.Optional;

public final class DataResult<R> {
    private final R value;

    private DataResult(R value) {
        this.value = value;
    }

    /**
     * There are no error results here, unlike DataFixerUpper's DataResult.
     */
    public static <R> DataResult<R> success(R value) { return new DataResult<>(value); }

    public Optional<R> result() { return Optional.ofNullable(value); }
}
