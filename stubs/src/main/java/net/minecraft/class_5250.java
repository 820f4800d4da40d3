// Stand-in for Minecraft's MutableText (intermediary class_5250): literal or translatable content, a style and siblings.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class class_5250 implements class_2561 {
    private final String content;
    private final boolean translatable;
    private class_2583 style = class_2583.field_24360;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String content, boolean translatable) {
        this.content = content;
        this.translatable = translatable;
    }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    /** Fills the style: what the given style sets wins, the rest stays. */
    public class_5250 method_27696(class_2583 fill) {
        this.style = fill.withParent(style);
        return this;
    }

    @Override public class_2583 method_10866() { return style; }

    @Override public List<class_2561> method_10855() { return siblings; }

    /** The text of this component alone, without its siblings. */
    private String ownString() {
        if (!translatable) return content;
        // The stand-in has no language files: "item.minecraft.diamond_sword" reads "Diamond Sword".
        String last = content.substring(content.lastIndexOf('.') + 1);
        // Minecraft shows a key it cannot translate as the key itself; no lookup is made here.
        StringBuilder out = new StringBuilder();
        for (String word : last.split("_")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return out.toString();
    }

    @Override public String getString() {
        StringBuilder out = new StringBuilder(ownString());
        for (class_2561 sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override public class_5250 method_27661() {
        class_5250 copy = new class_5250(content, translatable).method_10862(style);
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override public String toString() { return getString(); }
}
