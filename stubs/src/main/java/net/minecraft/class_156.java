// Stand-in for Minecraft's Util (intermediary class_156) and its OperatingSystem (class_158): opening an address records it instead of starting a browser.
package net.minecraft;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class class_156 {
    private class_156() {}

    /**
     * Returns the same value whatever the host system is, unlike Minecraft.
     */
    public static class_158 method_668() { return class_158.field_1133; }

    public enum class_158 {
        field_1133;

        private static final List<URI> OPENED = new CopyOnWriteArrayList<>();

        public void method_673(URI uri) { OPENED.add(uri); }

        public static List<URI> opened() { return OPENED; }
    }
}
