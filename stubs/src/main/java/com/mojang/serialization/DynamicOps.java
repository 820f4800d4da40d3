// Stand-in for DataFixerUpper's DynamicOps: builds values of one serialised form (JSON here).
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T createString(String value);

    T createInt(int value);

    T createList(Stream<T> values);

    T createMap(Map<T, T> values);
}
