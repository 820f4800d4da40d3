// Stand-in for Minecraft's CharInput (intermediary class_11905): one typed code point.
package net.minecraft;

public record class_11905(int codepoint) {
    /** Printable: not a control character and not the section sign. */
    public boolean method_74227() { return codepoint >= ' ' && codepoint != 127 && codepoint != 0xA7; }

    public String method_74226() { return Character.toString(codepoint); }
}
