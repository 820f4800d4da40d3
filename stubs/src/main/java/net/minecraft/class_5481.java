// Stand-in for Minecraft's OrderedText (intermediary class_5481): one laid-out line of text, kept as its plain string.
package net.minecraft;

public interface class_5481 {
    String string();
}
