// Stand-in for DataFixerUpper's Codec: encodes a value through DynamicOps.
package com.mojang.serialization;

/**
 * Only encoding here; DataFixerUpper's Codec also decodes.
 */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
}
