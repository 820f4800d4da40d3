// Stand-in for Minecraft's ChatScreen (intermediary class_408): the chat box, opened with a text typed in; Enter sends a command (there is no one to chat with).
package net.minecraft;

public class class_408 extends class_437 {
    public class_342 field_2382;
    private final String initialText;

    public class_408(String initialText, boolean draft) {
        super(class_2561.method_43471("chat_screen.title"));
        this.initialText = initialText;
    }

    @Override protected void method_25426() {
        field_2382 = new class_342(4, field_22790 - 12, field_22789 - 8, 12, class_2561.method_43473());
        field_2382.method_1852(initialText);
        method_37063(field_2382);
        method_25395(field_2382);
    }

    @Override public boolean method_25404(class_11908 key) {
        if (!key.method_74230()) return super.method_25404(key);
        String text = field_2382.method_1882().trim();
        // Text without a leading slash is dropped here, whereas Minecraft sends it as a chat
        // message.
        if (text.startsWith("/")) field_22787.method_1562().method_45730(text.substring(1));
        field_22787.method_1507(null);
        return true;
    }
}
