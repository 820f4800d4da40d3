// Stand-in for Minecraft's MinecraftClient (intermediary class_310): screen, player, world, network handler, keyboard, mouse and window; runs ticks and frames for the stand-in host.
package net.minecraft;

import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.authlib.minecraft.MinecraftSessionService;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public class class_310 {
    private static volatile class_310 instance;
    public class_746 field_1724;
    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();
    public final class_309 field_1774 = new class_309(this);
    public final class_312 field_1729 = new class_312(this);
    public class_638 field_1687;
    public final class_315 field_1690 = new class_315();
    public class_636 field_1761;
    /** The chat lines shown, oldest first. */
    public final List<class_2561> chatLines = new CopyOnWriteArrayList<>();
    private final class_1041 window = new class_1041();
    private final class_320 session;
    private final class_7497 apiServices;
    private final class_1144 soundManager = new class_1144();
    private final class_1060 textureManager = new class_1060();
    private final class_9779 tickCounter = new class_9779();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();
    private class_634 networkHandler;
    private class_642 serverEntry;
    private class_2561 overlayMessage;
    private int overlayTicks;

    public class_310(class_320 session, MinecraftSessionService sessionService) {
        this.session = session;
        this.apiServices = new class_7497(sessionService);
        instance = this;
    }

    public static class_310 method_1551() { return instance; }

    public class_1041 method_22683() { return window; }

    public class_634 method_1562() { return networkHandler; }

    public class_320 method_1548() { return session; }

    public class_7497 method_73361() { return apiServices; }

    public class_642 method_1558() { return serverEntry; }

    public class_1060 method_1531() { return textureManager; }

    public class_1144 method_1483() { return soundManager; }

    /** Joins a server: the player, its world, network handler and interaction manager appear. */
    public void joinWorld(String address) {
        networkHandler = new class_634(this);
        serverEntry = new class_642(address);
        field_1687 = new class_638();
        field_1761 = new class_636();
        field_1724 = new class_746(this, networkHandler, session.method_1676(), session.method_44717());
        field_1729.method_1612();
    }

    /** Runs the task now on the client thread, else at the next tick or frame. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    private void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** Removes the old screen, then shows and initialises the new one (no screen grabs the cursor). */
    public void method_1507(class_437 screen) {
        class_437 old = field_1755;
        if (old != null && screen != old) old.method_25432();
        // A null screen stays null here; Minecraft shows the title screen when there is no world
        // and the death screen for a dead player.
        field_1755 = screen;
        if (screen != null) {
            screen.method_49589();
            field_1729.method_1610();
            screen.method_25423(this, window.method_4486(), window.method_4502());
        } else if (field_1724 != null) {
            field_1729.method_1612();
        }
    }

    /** Shows the screen and renders one frame at once. */
    public void method_29970(class_437 screen) {
        method_1507(screen);
        render();
    }

    /** One client tick: the player, the key bindings' users, Fabric's end event. */
    public void method_1574() {
        runTasks();
        if (field_1724 != null) field_1724.field_6012++;
        if (overlayTicks > 0 && --overlayTicks == 0) overlayMessage = null;
        // Only the end event fires; Fabric's START_CLIENT_TICK listeners never run here.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** One frame: the HUD (action bar and Fabric's HUD callbacks) unless hidden, then the screen and its afterRender listeners. */
    public class_332 render() {
        runTasks();
        class_332 g = new class_332();
        int mouseX = (int) (field_1729.method_1603() / window.method_4495());
        int mouseY = (int) (field_1729.method_1604() / window.method_4495());
        if (field_1724 != null && !field_1690.field_1842) {
            if (overlayMessage != null) {
                String text = overlayMessage.getString();
                g.method_51433(field_1772, text, (window.method_4486() - field_1772.method_1727(text)) / 2, window.method_4502() - 68, 0xFFFFFFFF, true);
            }
            HudRenderCallback.EVENT.invoker().onHudRender(g, tickCounter);
        }
        class_437 screen = field_1755;
        if (screen != null) {
            // Fabric's ScreenEvents.beforeRender listeners are not invoked here, unlike in Fabric.
            screen.method_47413(g, mouseX, mouseY, 1f);
            ScreenEvents.afterRender(screen).invoker().afterRender(screen, g, mouseX, mouseY, 1f);
        }
        return g;
    }

    /** A message for the player: the action bar (for 60 ticks) or the chat. */
    void showMessage(class_2561 message, boolean overlay) {
        if (overlay) {
            overlayMessage = message;
            overlayTicks = 60;
        } else {
            chatLines.add(message);
        }
    }

    public class_2561 overlayMessage() { return overlayMessage; }

    /** Fabric's CLIENT_STOPPING, as the game closes. */
    public void method_1592() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
    }

    public static class_320 offlineSession(String name) {
        return new class_320(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), UUID.randomUUID().toString());
    }
}
