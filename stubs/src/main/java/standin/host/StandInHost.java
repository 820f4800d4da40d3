// Control of the stand-in host for tests and runs: starts the game client with the mods on the class path loaded, and drives it as a player and a game server would.
package standin.host;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11910;
import net.minecraft.class_156;
import net.minecraft.class_1707;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_476;
import net.minecraft.class_636;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

public final class StandInHost {
    private final class_310 client;
    private int nextSyncId = 1;

    private StandInHost(class_310 client) {
        this.client = client;
    }

    /**
     * Starts the client with the given config folder, joins a server at play.example.net as the
     * player "Steve" and runs the client entrypoints of the mods on the class path. Once per JVM:
     * the game and the mod are made of singletons.
     */
    public static StandInHost start(Path configDir) {
        System.setProperty("standin.configDir", configDir.toAbsolutePath().toString());
        class_310 client = new class_310(class_310.offlineSession("Steve"), new RecordingSessionService());
        client.joinWorld("play.example.net");
        Loader.initializeClients();
        return new StandInHost(client);
    }

    public class_310 client() { return client; }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) client.method_1574();
    }

    public void open(class_437 screen) { client.method_1507(screen); }

    /** The server opens a chest menu of the given rows; stacks fill its slots from the first. */
    public class_476 openContainer(String title, int rows, class_1799... stacks) {
        class_1707 handler = new class_1707(nextSyncId++, rows);
        for (int i = 0; i < stacks.length; i++) if (stacks[i] != null) handler.field_7761.get(i).method_7673(stacks[i]);
        client.field_1724.field_7512 = handler;
        class_476 screen = new class_476(handler, class_2561.method_43470(title));
        client.method_1507(screen);
        return screen;
    }

    /** The server closes the open menu. */
    public void serverCloseContainer() { client.field_1724.method_3137(); }

    /** An item stack with an id such as "diamond_sword", a count, a custom name (or null) and lore lines. */
    public static class_1799 stack(String id, int count, String customName, String... lore) {
        class_1799 stack = new class_1799(class_1792.of(id), count);
        if (customName != null) stack.method_57379(class_9334.field_49631, class_2561.method_43470(customName));
        if (lore.length > 0) {
            List<class_2561> lines = new ArrayList<>();
            for (String line : lore) lines.add(class_2561.method_43470(line));
            stack.method_57379(class_9334.field_49632, new class_9290(lines));
        }
        return stack;
    }

    private double scale() { return client.method_22683().method_4495(); }

    /** Moves the pointer to a point of the GUI. */
    public void hover(double x, double y) {
        client.field_1729.method_22689(1L, x * scale(), y * scale());
    }

    public void click(double x, double y) {
        hover(x, y);
        client.field_1729.method_22686(1L, new class_11910(0, 0), 1);
        client.field_1729.method_22686(1L, new class_11910(0, 0), 0);
    }

    /** Presses the left button at one point, drags to the other, and lets go. */
    public void drag(double fromX, double fromY, double toX, double toY) {
        hover(fromX, fromY);
        client.field_1729.method_22686(1L, new class_11910(0, 0), 1);
        hover(toX, toY);
        client.field_1729.method_22686(1L, new class_11910(0, 0), 0);
    }

    /** Scrolls the wheel at a point; positive is up. */
    public void scroll(double x, double y, double amount) {
        hover(x, y);
        client.field_1729.method_22684(1L, 0, amount);
    }

    /** Presses a key (GLFW code) with modifier bits (1 Shift, 2 Control). */
    public void key(int glfwKey, int modifiers) {
        client.field_1774.method_1466(1L, 1, new class_11908(glfwKey, modifiers));
    }

    public void key(int glfwKey) { key(glfwKey, 0); }

    /** Types the text, one character at a time, through the keyboard. */
    public void type(String text) {
        text.codePoints().forEach(c -> client.field_1774.method_1457(1L, new class_11905(c)));
    }

    /** A chat line from the game server. */
    public void serverChat(class_2561 line) { client.method_1562().onGameMessage(line, false); }

    public void serverChat(String line) { serverChat(class_2561.method_43470(line)); }

    /** Clicks the first run-command component of a chat line, as the chat screen does; false when it has none. */
    public boolean clickChat(class_2561 line) {
        String command = runCommand(line);
        if (command == null) return false;
        class_437.method_71844(client.field_1724, command, client.field_1755);
        return true;
    }

    private static String runCommand(class_2561 text) {
        if (text.method_10866().method_10970() instanceof class_2558.class_10609 run) return run.command();
        for (class_2561 sibling : text.method_10855()) {
            String command = runCommand(sibling);
            if (command != null) return command;
        }
        return null;
    }

    /** Renders one frame and gives every string drawn, with its position. */
    public List<class_332.Drawn> frame() { return client.render().drawn(); }

    /** Renders one frame and gives the strings drawn, in drawing order. */
    public List<String> frameText() { return frame().stream().map(class_332.Drawn::text).toList(); }

    public List<class_2561> chatLines() { return client.chatLines; }

    public class_2561 overlayMessage() { return client.overlayMessage(); }

    /** Commands sent to the server, without their slash. */
    public List<String> commands() { return client.method_1562().commands(); }

    public List<class_636.SlotClick> slotClicks() { return client.field_1761.clicks(); }

    public String clipboard() { return client.field_1774.method_1460(); }

    public List<URI> opened() { return class_156.class_158.opened(); }

    public List<String> soundsPlayed() { return client.method_1483().played(); }

    public List<RecordingSessionService.Join> sessionJoins() { return RecordingSessionService.joins(); }

    /** Closes the game: Fabric's CLIENT_STOPPING. */
    public void stop() { client.method_1592(); }
}
