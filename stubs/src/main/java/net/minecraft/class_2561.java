// Stand-in for Minecraft's Text (intermediary class_2561): a styled text component with siblings.
package net.minecraft;

import java.util.List;

public interface class_2561 extends class_5348 {
    class_2583 method_10866();

    List<class_2561> method_10855();

    class_5250 method_27661();

    default class_5481 method_30937() {
        String text = getString();
        return () -> text;
    }

    static class_5250 method_43470(String literal) { return new class_5250(literal, false); }

    static class_5250 method_43471(String key) { return new class_5250(key, true); }

    static class_5250 method_43473() { return new class_5250("", false); }
}
