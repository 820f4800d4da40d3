// Stand-in for Minecraft's Text (intermediary class_2561): a styled text component with siblings.
package net.minecraft;

import java.util.List;

public interface class_2561 extends class_5348 {
    class_2583 method_10866();

    List<class_2561> method_10855();

    /** The text of this component alone, without its siblings. */
    String ownString();

    default class_5250 method_27661() {
        class_5250 copy = new class_5250(ownString(), false).method_10862(method_10866());
        copy.method_10855().addAll(method_10855());
        return copy;
    }

    @Override default String getString() {
        StringBuilder out = new StringBuilder(ownString());
        for (class_2561 sibling : method_10855()) out.append(sibling.getString());
        return out.toString();
    }

    default class_5481 method_30937() {
        String text = getString();
        return () -> text;
    }

    static class_5250 method_43470(String literal) { return new class_5250(literal, false); }

    static class_5250 method_43471(String key) { return new class_5250(key, true); }

    static class_5250 method_43473() { return new class_5250("", false); }
}
