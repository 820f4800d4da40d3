// Stand-in for Minecraft's TextRenderer (intermediary class_327): a fixed font of 6 px a character and 9 px lines; § codes take no room.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    public final int field_2000 = 9;

    public int method_1727(String text) {
        if (text == null) return 0;
        int width = 0;
        // Each character counts 6 px here, unlike Minecraft, which takes each glyph's width from
        // the font; in both, a § and the code after it take no room.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) i++;
            else if (!Character.isLowSurrogate(text.charAt(i))) width += 6;
        }
        return width;
    }

    /** The longest start of the text that fits the width. */
    public String method_27523(String text, int width) { return method_27524(text, width, false); }

    /** The longest start (or, backwards, end) of the text that fits the width. */
    public String method_27524(String text, int width, boolean backwards) {
        int end = text.length();
        while (end > 0 && method_1727(backwards ? text.substring(text.length() - end) : text.substring(0, end)) > width) end--;
        return backwards ? text.substring(text.length() - end) : text.substring(0, end);
    }

    /** Word-wraps the text into lines that fit the width; a word longer than a line is cut. */
    public List<class_5481> method_1728(class_5348 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String next = line.isEmpty() ? word : line + " " + word;
                if (method_1727(next) <= width) {
                    line = next;
                    continue;
                }
                if (!line.isEmpty()) lines.add(ordered(line));
                line = word;
                while (method_1727(line) > width && width > 0) {
                    String head = method_27523(line, width);
                    if (head.isEmpty()) head = line.substring(0, 1);
                    lines.add(ordered(head));
                    line = line.substring(head.length());
                }
            }
            lines.add(ordered(line));
        }
        return lines;
    }

    private static class_5481 ordered(String line) { return () -> line; }
}
