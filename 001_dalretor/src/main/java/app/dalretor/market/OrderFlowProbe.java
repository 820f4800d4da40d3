/*
 * Records a timestamped trace of screens, clicks, key presses and typed characters while armed, so
 * that one manual order placement can be read back from a log file afterwards. onKey arms the
 * probe on F8 when the current screen passes looksOrderRelated or the probe is already active. arm
 * opens the writer and starts or extends a four-minute window. tick closes the writer once that
 * window lapses; otherwise it compares a screen fingerprint every fifth tick and dumps the screen
 * when the fingerprint changes. onClick, onKey and onChar always return true, so the caller's
 * normal handling continues. Every line goes through the synchronized logLine, which writes it
 * both to order-flow-latest.log and to a millisecond-stamped copy.
 */
package app.dalretor.market;

import app.dalretor.AhGuiIndexer;
import app.dalretor.ClientGui;
import app.dalretor.ClientMessages;
import app.dalretor.ContainerFields;
import app.dalretor.DalreTorMod;
import app.dalretor.UiInput;

import java.io.BufferedWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_465;
import org.lwjgl.glfw.GLFW;

/**
 * Client-side trace for a real manual <code>/order</code> placement.
 * Idle cost is tiny: one boolean/time check per client tick.
 *
 * <p>Workflow: press F8 on an order screen → complete one manual order → read
 * {@code config/dalretor/order-flow-latest.log}. After 4 minutes it auto-stops.</p>
 */
public final class OrderFlowProbe {
    /**
     * Single shared instance; looksOrderRelated reads its raw active flag directly.
     */
    public static final OrderFlowProbe INSTANCE = new OrderFlowProbe();

    /**
     * 4 × 60,000 = 240,000 ms; each arm call sets activeUntil to now plus this, so a second F8
     * while armed restarts the full window instead of adding to it.
     */
    private static final long ARM_MS = 4 * 60_000L;
    /**
     * Length cap applied by loreSnippet; longer lore is cut to 180 characters and an ellipsis is
     * appended.
     */
    private static final int MAX_LORE_CHARS = 180;

    /**
     * The flag and the deadline are both checked by isActive; active stays true after the deadline
     * passes until tick notices and clears it.
     */
    private volatile boolean active;
    private volatile long activeUntil;
    /**
     * The paths are set by ensureWriter; a null writer means the log is closed or could not be
     * opened.
     */
    private Path latest;
    private Path stamped;
    private BufferedWriter writer;

    /**
     * Fingerprint of the last dumped state. fingerprint never returns an empty string, so
     * resetting this to "" forces a dump on the next poll.
     */
    private String lastFp = "";
    /**
     * Class name plus title of the last dumped screen; a "---" separator is logged whenever this
     * changes.
     */
    private String lastScreenKey = "";
    /**
     * Keeps the on-screen notice to once per armed session; it is reset on auto-stop.
     */
    private boolean armedToast;
    /**
     * Counts every tick, idle ones included, and drives the every-fifth-tick poll.
     */
    private int tickN;

    private OrderFlowProbe() {
    }

    public boolean isActive() {
        // Both conditions must hold. For example, if the probe was armed at time t, then at t +
        // 240,001 ms this returns false even though active is still true.
        return active && System.currentTimeMillis() <= activeUntil;
    }

    /** Dumps a freshly initialised screen while armed. */
    public void onScreenInit(class_310 client, class_437 screen) {
        if (!isActive()) return;
        dumpScreen(client, screen, "INIT");
    }

    /**
     * Clearing lastFp makes the next poll in tick dump the current screen even if nothing on it
     * changed.
     */
    public void armExplicit(class_310 client) {
        arm(client, "explicit");
        lastFp = "";
    }

    /** Full Minecraft tick — cheap early-out when idle. */
    public void tick(class_310 client) {
        tickN++;
        class_437 screen = client == null ? null : app.dalretor.ClientGui.screen(client);
        if (!isActive()) {
            // This is the only auto-stop path. The closing line is logged before closeWriter,
            // because logLine writes through the open writer.
            if (active && System.currentTimeMillis() > activeUntil) {
                logLine("--- probe auto-stop " + Instant.now());
                closeWriter();
                active = false;
                armedToast = false;
            }
            return;
        }

        // Poll for slot/title changes that don't come with a screen init.
        if (tickN % 5 != 0) return; // ~4×/sec while surfing
        // The fingerprint changes when the class, the title, or any non-player slot's id, count or
        // name hash changes; a dump happens only then.
        String fp = fingerprint(client, screen);
        if (fp.equals(lastFp)) return;
        lastFp = fp;
        dumpScreen(client, screen, "CHANGE");
    }

    /**
     * @return true = caller may click normally.
     * Logs the click and the slot under the mouse while armed.
     */
    public boolean onClick(class_437 screen, class_11909 event) {
        // When the probe is idle or there is no event, the click passes through without being
        // logged.
        if (!isActive() || event == null) return true;
        class_310 client = class_310.method_1551();
        String title = titleOf(screen);
        int slot = -1;
        String slotInfo = "";
        // The slot lookup only runs for class_465 screens; slot stays -1 when the screen is
        // something else or nothing lies under the mouse.
        if (screen instanceof class_465<?> cont) {
            slot = slotUnderMouse(cont, UiInput.x(screen, event), UiInput.y(screen, event));
            if (slot >= 0) {
                // A failure while reading the slot is recorded as the exception's simple name
                // instead of breaking the click.
                try {
                    class_1735 s = cont.method_17577().field_7761.get(slot);
                    class_1799 st = s.method_7677();
                    slotInfo = " id=" + ItemStacks.idOf(st)
                            + " name='" + clean(ItemStacks.prettyName(st)) + "'"
                            + " count=" + (st == null || st.method_7960() ? 0 : st.method_7947());
                } catch (Throwable t) {
                    slotInfo = " err=" + t.getClass().getSimpleName();
                }
            }
        }
        // Locale.ROOT keeps the coordinates formatted with a '.' decimal point whatever the user's
        // locale.
        logLine(String.format(Locale.ROOT,
                "CLICK btn=%d xy=%.1f,%.1f screen=%s title='%s' slot=%d%s",
                event.method_74245(),
                UiInput.x(screen, event), UiInput.y(screen, event),
                screen == null ? "null" : screen.getClass().getName(),
                title, slot, slotInfo));
        // Force a fresh dump on the next poll.
        lastFp = "";
        // The probe never consumes clicks.
        return true;
    }

    /**
     * Tries the no-argument methods shortcutKey, scancode and keycode in that order through
     * reflection and returns the first Integer result. Any missing method or exception is
     * swallowed, and the code falls back to comp_4795.
     */
    private static int shortcutKey(class_11908 event) {
        if (event == null) return -1;
        for (String method : new String[]{"shortcutKey", "scancode", "keycode"}) {
            try {
                Object value = event.getClass().getMethod(method).invoke(event);
                if (value instanceof Integer) return (Integer) value;
            } catch (Throwable ignored) {
            }
        }
        return event.comp_4795();
    }

    public boolean onKey(class_437 screen, class_11908 event) {
        // F8 arms or extends the probe only on an order-looking screen or when already armed, and
        // it returns before the logging below, so the F8 press itself never appears in the log.
        if (event != null && event.comp_4795() == GLFW.GLFW_KEY_F8) {
            if (looksOrderRelated(screen) || isActive())
                armExplicit(class_310.method_1551());
            return true;
        }
        if (!isActive() || event == null) return true;
        logLine("KEY key=" + event.comp_4795()
                + " shortcut=" + shortcutKey(event)
                + " mods=" + event.comp_4797()
                + " screen=" + (screen == null ? "null" : screen.getClass().getSimpleName())
                + " title='" + titleOf(screen) + "'");
        return true;
    }

    public boolean onChar(class_437 screen, class_11905 event) {
        if (!isActive() || event == null) return true;
        // Newlines are escaped so each CHAR entry stays on a single log line.
        String ch = event.method_74226();
        logLine("CHAR '" + ch.replace("\n", "\\n") + "' screen="
                + (screen == null ? "null" : screen.getClass().getSimpleName())
                + " title='" + titleOf(screen) + "'");
        return true;
    }

    // ---- internals -------------------------------------------------------

    private void arm(class_310 client, String why) {
        // was is captured before active is set, so the banner lines and the log message only go
        // out when arming from idle or after expiry; re-arming while active just moves the
        // deadline.
        long now = System.currentTimeMillis();
        boolean was = isActive();
        active = true;
        activeUntil = now + ARM_MS;
        // The writer is opened first so the header lines land in the new file.
        ensureWriter();
        if (!was) {
            logLine("=== ORDER FLOW PROBE START " + Instant.now() + " reason=" + why + " ===");
            logLine("Walk: Your Orders → Add Item → item name → qty → price → confirm");
            logLine("Log: " + (latest == null ? "?" : latest.toAbsolutePath()));
            DalreTorMod.LOGGER.info("Order flow probe ARMED ({}) → {}", why, latest);
            // The overlay notice needs client and field_1724; armedToast keeps it from repeating
            // until the next auto-stop.
            if (!armedToast && client != null && client.field_1724 != null) {
                armedToast = true;
                app.dalretor.ClientMessages.overlay(client.field_1724, class_2561.method_43470(
                        "§dDalreTor §7order probe ON · place one order fully"));
            }
        }
    }

    private void dumpScreen(class_310 client, class_437 screen, String tag) {
        if (screen == null) {
            logLine(tag + " screen=null");
            return;
        }
        // A separator is logged only when the class or the title changes, so consecutive dumps of
        // the same screen group together under one separator.
        String key = screen.getClass().getName() + "|" + titleOf(screen);
        if (!key.equals(lastScreenKey)) {
            lastScreenKey = key;
            logLine("---");
        }
        logLine(tag + " class=" + screen.getClass().getName()
                + " simple=" + screen.getClass().getSimpleName()
                + " title='" + titleOf(screen) + "'"
                + " yourOrders=" + AhGuiIndexer.isYourOrdersScreen(screen)
                + " orderBrowse=" + AhGuiIndexer.isOrdersBrowseScreen(screen));

        // For dialogs, button labels and edit-box texts are logged; each box has its own try, so
        // one unreadable box prints "?" and the rest are still logged.
        if (DialogUi.isDialog(screen)) {
            for (String label : DialogUi.buttonLabels(screen))
                logLine("  btn '" + label + "'");
            List<class_342> boxes = DialogUi.editBoxes(screen);
            for (int i = 0; i < boxes.size(); i++)
                try {
                    logLine("  edit[" + i + "]='" + boxes.get(i).method_1882() + "'");
                } catch (Throwable ignored) {
                    logLine("  edit[" + i + "]=?");
                }
        }

        if (screen instanceof class_465<?> cont) {
            class_1703 menu = cont.method_17577();
            int total = menu.field_7761.size();
            // When there are 36 or more slots, the last 36 are treated as the player's inventory
            // and skipped. For example, 90 slots gives 54 examined; with fewer than 36 slots, all
            // are examined.
            int playerSlots = total >= 36 ? 36 : 0;
            int ahEnd = Math.max(0, total - playerSlots);
            int filled = 0;
            for (int i = 0; i < ahEnd; i++) {
                class_1799 st = menu.field_7761.get(i).method_7677();
                if (st != null && !st.method_7960()) filled++;
            }
            // leftPos and topPos come from ContainerFields.read; slotUnderMouse treats
            // Integer.MIN_VALUE from it as unreadable.
            logLine("  containerId=" + menu.field_7763 + " slots=" + total
                    + " filled=" + filled
                    + " leftPos=" + readInt(cont, "leftPos")
                    + " topPos=" + readInt(cont, "topPos"));
            int logged = 0;
            // At most 24 non-empty stacks are listed per dump, while filled above counts all of
            // them.
            for (int i = 0; i < ahEnd && logged < 24; i++) {
                class_1735 slot = menu.field_7761.get(i);
                class_1799 st = slot.method_7677();
                if (st == null || st.method_7960()) continue;
                logged++;
                String id = ItemStacks.idOf(st);
                String name = clean(ItemStacks.prettyName(st));
                int wx = slot.field_7873;
                int wy = slot.field_7872;
                logLine("  [" + i + "] " + id + " x" + st.method_7947()
                        + " '" + name + "' xy=" + wx + "," + wy);
            }
        }
    }

    /**
     * Produces class|title followed by, for each non-player slot in order, either
     * id#count#nameHash or ".". Positions matter, so moving an item changes the string, and a name
     * change is only seen through its hash.
     */
    private String fingerprint(class_310 client, class_437 screen) {
        if (screen == null) return "null";
        StringBuilder sb = new StringBuilder();
        sb.append(screen.getClass().getName()).append('|').append(titleOf(screen));
        if (screen instanceof class_465<?> cont) {
            class_1703 menu = cont.method_17577();
            int total = menu.field_7761.size();
            int playerSlots = total >= 36 ? 36 : 0;
            int ahEnd = Math.max(0, total - playerSlots);
            for (int i = 0; i < ahEnd; i++) {
                class_1799 st = menu.field_7761.get(i).method_7677();
                if (st != null && !st.method_7960())
                    sb.append('|').append(ItemStacks.idOf(st)).append('#')
                            .append(st.method_7947()).append('#')
                            .append(clean(ItemStacks.prettyName(st)).hashCode());
                else
                    sb.append("|.");
            }
        }
        return sb.toString();
    }

    /**
     * An AhGuiIndexer order screen or a case-insensitive title keyword match qualifies. Sign,
     * anvil, dialog or book screens qualify only when the raw active flag is set, which also holds
     * after expiry until tick clears it.
     */
    private static boolean looksOrderRelated(class_437 screen) {
        if (screen == null) return false;
        if (AhGuiIndexer.isOrderScreen(screen) || AhGuiIndexer.isYourOrdersScreen(screen)
                || AhGuiIndexer.isOrdersBrowseScreen(screen))
            return true;
        String t = titleOf(screen).toLowerCase(Locale.ROOT);
        String cn = screen.getClass().getName().toLowerCase(Locale.ROOT);
        if (t.contains("order") || t.contains("quantity") || t.contains("qty")
                || t.contains("price") || t.contains("confirm") || t.contains("add item")
                || t.contains("item name") || t.contains("how many") || t.contains("amount"))
            return true;
        if (cn.contains("sign") || cn.contains("anvil") || cn.contains("dialog") || cn.contains("book"))
            return INSTANCE.active;
        return false;
    }

    private static String titleOf(class_437 screen) {
        // Returns an empty string for a null screen or a null title.
        if (screen == null || screen.method_25440() == null) return "";
        return clean(screen.method_25440().getString());
    }

    private static String clean(String s) {
        if (s == null) return "";
        // Removes each § together with the character after it, turns newlines into spaces, and
        // trims.
        return s.replaceAll("§.", "").replace('\n', ' ').trim();
    }

    /**
     * Joins the lore lines with " | ", cleans them and truncates to MAX_LORE_CHARS; any exception
     * yields "".
     */
    private static String loreSnippet(class_310 client, class_1799 st) {
        if (st == null || st.method_7960()) return "";
        try {
            String lore = String.join(" | ", ItemStacks.lightLoreLines(st));
            lore = clean(lore);
            if (lore.length() > MAX_LORE_CHARS)
                lore = lore.substring(0, MAX_LORE_CHARS) + "…";
            return lore;
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Returns the first non-null result of getValue, getText or getString. A missing method moves
     * on to the next name, but any other failure ends the search and falls back to String.valueOf.
     */
    private static String stringify(Object v) {
        if (v == null) return "null";
        if (v instanceof String[] arr) return java.util.Arrays.toString(arr);
        try {
            for (String m : new String[]{"getValue", "getText", "getString"}) {
                try {
                    Method meth = v.getClass().getMethod(m);
                    Object r = meth.invoke(v);
                    if (r != null) return String.valueOf(r);
                } catch (NoSuchMethodException ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return String.valueOf(v);
    }

    /**
     * Uses a 16×16 hit box at the screen origin plus the slot offset and returns the first
     * matching index. For example, left=100 and slot x=8 cover 108 ≤ mx < 124. The result is -1 if
     * the origin is unreadable or anything throws.
     */
    private static int slotUnderMouse(class_465<?> screen, double mx, double my) {
        try {
            int left = readInt(screen, "leftPos");
            int top = readInt(screen, "topPos");
            if (left == Integer.MIN_VALUE || top == Integer.MIN_VALUE) return -1;
            class_1703 menu = screen.method_17577();
            for (int i = 0; i < menu.field_7761.size(); i++) {
                class_1735 slot = menu.field_7761.get(i);
                int sx = left + slot.field_7873;
                int sy = top + slot.field_7872;
                if (mx >= sx && mx < sx + 16 && my >= sy && my < sy + 16)
                    return i;
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    private static int readInt(Object obj, String name) {
        return ContainerFields.read(obj, name);
    }

    /**
     * Does nothing while a writer is open. Otherwise it creates config/dalretor, truncates the
     * latest file and creates an empty stamped file named by the current millis. On failure the
     * writer stays null, and every later logLine retries the open.
     */
    private synchronized void ensureWriter() {
        if (writer != null) return;
        try {
            java.nio.file.Path dir = FabricLoader.getInstance().getConfigDir().resolve("dalretor");
            Files.createDirectories(dir);
            latest = dir.resolve("order-flow-latest.log");
            stamped = dir.resolve("order-flow-" + System.currentTimeMillis() + ".log");
            writer = Files.newBufferedWriter(latest, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            Files.writeString(stamped, "", StandardCharsets.UTF_8);
        } catch (Exception e) {
            DalreTorMod.LOGGER.warn("Order probe log open failed: {}", e.toString());
        }
    }

    /**
     * Each line is prefixed with the current Instant and flushed at once, so the file can be read
     * while the game runs. The stamped copy is reopened and appended to for each line. A write
     * error is logged at debug level and that line is dropped.
     */
    private synchronized void logLine(String line) {
        ensureWriter();
        String out = Instant.now() + " " + line;
        try {
            if (writer != null) {
                writer.write(out);
                writer.newLine();
                writer.flush();
            }
            if (stamped != null)
                Files.writeString(stamped, out + System.lineSeparator(), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            DalreTorMod.LOGGER.debug("Order probe write: {}", e.toString());
        }
    }

    /**
     * Only the writer is closed; the next ensureWriter replaces both paths, so a new arming starts
     * a fresh stamped file and truncates latest again.
     */
    private synchronized void closeWriter() {
        try {
            if (writer != null) writer.close();
        } catch (Exception ignored) {
        }
        writer = null;
    }
}
