// Stand-in for Minecraft's ContainerComponent (intermediary class_9288): the stacks stored inside an item such as a shulker box.
package net.minecraft;

import java.util.List;
import java.util.stream.Stream;

public final class class_9288 {
    private final List<class_1799> stacks;

    public class_9288(List<class_1799> stacks) {
        this.stacks = List.copyOf(stacks);
    }

    public Iterable<class_1799> method_59714() { return method_59712()::iterator; }

    public Stream<class_1799> method_59712() { return stacks.stream().filter(s -> !s.method_7960()); }
}
