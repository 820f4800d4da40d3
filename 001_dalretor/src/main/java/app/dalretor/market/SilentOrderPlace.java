/*
 * Places an order without user input by walking a sequence of screens and dialogs, one step per
 * client tick, with all progress held in static fields. begin() resets that state and enters
 * CLICK_NEW. tick() then clicks the New Order slot, answers each dialog by its title, and after
 * Create Order returns to the Your Orders screen. onScreenShown() answers a dialog as soon as it
 * appears rather than waiting for the next tick. Every path ends in done() or fail(), and both set
 * the phase back to IDLE.
 */
package app.dalretor.market;

import app.dalretor.AhGuiIndexer;
import app.dalretor.ClientGui;
import app.dalretor.ClientMessages;
import app.dalretor.DalreTorMod;

import java.util.Locale;

import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_465;

public final class SilentOrderPlace {
    /**
     * IDLE means no placement is running; every other phase is polled by tick().
     */
    private enum Phase { IDLE, CLICK_NEW, DIALOG, RETURN }

    private static Phase phase = Phase.IDLE;
    private static String itemQuery = "";
    private static long qty = 1L;
    private static long unit = 0L;
    /**
     * Counts tick() calls since begin() across all phases; above 500 the placement fails.
     */
    private static int ticks;
    /**
     * Identity hash of the dialog screen last answered, used to detect that a new dialog has
     * opened.
     */
    private static int screenKey;
    /**
     * Progress within the current dialog; what each value means depends on the dialog's title.
     */
    private static int step;
    /**
     * Attempts on the current dialog that made no progress; each branch of answer() fails past its
     * own limit.
     */
    private static int misses;
    private static int depth;
    private static boolean clickedNew;
    private static boolean clickedCreate;
    private static boolean returnClicked;
    private static boolean reopenSent;
    private static int returnWait;

    private SilentOrderPlace() {}

    public static boolean active() {
        return phase != Phase.IDLE;
    }

    public static String phaseName() {
        return phase.name();
    }

    /**
     * True only while in DIALOG or RETURN and only for dialog screens, so the caller can skip
     * painting the dialogs this class is answering.
     */
    public static boolean suppressPaint(class_437 screen) {
        if (phase != Phase.DIALOG && phase != Phase.RETURN)
            return false;
        return DialogUi.isDialog(screen);
    }

    /**
     * Inputs are clamped to at least 1: an amount of 0 becomes 1, a price of 2.4 rounds to 2, and
     * a price of 0.3 rounds to 0 and is raised to 1.
     */
    public static void begin(String query, long amount, double priceEach) {
        AhSearchOverlay.releaseHold();
        itemQuery = query == null ? "" : query.trim();
        qty = Math.max(1L, amount);
        unit = Math.max(1L, Math.round(priceEach));
        phase = Phase.CLICK_NEW;
        ticks = 0;
        screenKey = 0;
        step = 0;
        misses = 0;
        depth = 0;
        clickedNew = false;
        clickedCreate = false;
        returnClicked = false;
        reopenSent = false;
        returnWait = 0;
        DalreTorMod.LOGGER.info("Silent place start item='{}' qty={} unit={}", itemQuery, qty, unit);
    }

    public static void tick(class_310 client) {
        if (phase == Phase.IDLE || client == null)
            return;
        // A single budget for the whole flow, so a stalled phase cannot run forever.
        if (++ticks > 500) {
            fail(client, "Place timed out");
            return;
        }
        class_437 open = ClientGui.screen(client);

        switch (phase) {
            case CLICK_NEW -> clickNew(client, open);
            case DIALOG -> {
                if (!DialogUi.isDialog(open)) {
                    // Once Create Order has been clicked, a closed dialog means the order went
                    // through, so the flow moves on to the return step.
                    if (clickedCreate) {
                        phase = Phase.RETURN;
                    } else if (ticks > 80 && !DialogUi.isDialog(open)) {
                        fail(client, "Choose Item dialog missing");
                    }
                } else if (!DialogUi.isWaiting(open)) {
                    answer(client, open);
                }
            }
            case RETURN -> finish(client, open);
        }
    }

    /**
     * Answers only the current screen, only before Create Order, and only when it is a dialog that
     * is not waiting, so it does not race with finish().
     */
    public static void onScreenShown(class_310 client, class_437 screen) {
        if (phase == Phase.IDLE || client == null || screen == null)
            return;
        if (ClientGui.screen(client) != screen)
            return;
        if (clickedCreate || phase == Phase.RETURN)
            return;
        if (!DialogUi.isDialog(screen) || DialogUi.isWaiting(screen))
            return;
        // guards against re-entrant screen changes triggered by answer()
        if (depth > 6)
            return;
        // Switches to DIALOG even from CLICK_NEW, because a dialog may appear before clickNew()
        // has run.
        phase = Phase.DIALOG;
        depth++;
        try {
            answer(client, screen);
        } finally {
            depth--;
        }
    }

    private static void clickNew(class_310 client, class_437 open) {
        if (DialogUi.isDialog(open)) {
            phase = Phase.DIALOG;
            answer(client, open);
            return;
        }
        if (open instanceof class_465<?> cont && AhGuiIndexer.isYourOrdersScreen(cont)) {
            // The New Order slot was already clicked, so the orders screen is still showing only
            // because the dialog has not opened yet; wait for it in DIALOG.
            if (clickedNew) {
                phase = Phase.DIALOG;
                return;
            }
            int slot = findNamedSlot(cont, "new order");
            if (slot < 0) {
                fail(client, "No New Order slot");
                return;
            }
            if (AhPageNav.leftClickSlot(client, cont, slot)) {
                clickedNew = true;
                DalreTorMod.LOGGER.info("DalreTor place click New Order slot={} title='{}'", slot, AhGuiIndexer.titleKey(cont));
                phase = Phase.DIALOG;
            } else {
                fail(client, "Couldn't click New Order");
            }
            return;
        }
        // Gives the Your Orders screen 40 ticks to appear before giving up.
        if (ticks > 40) {
            fail(client, "Open Your Orders first");
        }
    }

    private static void answer(class_310 client, class_437 screen) {
        if (clickedCreate || DialogUi.isWaiting(screen))
            return;
        // a new dialog screen restarts the step counter
        int key = System.identityHashCode(screen);
        if (key != screenKey) {
            screenKey = key;
            step = 0;
            misses = 0;
        }
        String title = DialogUi.title(screen).toLowerCase(Locale.ROOT);
        // Choose Item steps are 0 to type the search text, 1 to press Search, 2 to pick the
        // result, and 3 when the item is chosen. A single call can advance through all of them.
        if (title.contains("choose item")) {
            if (step >= 3)
                return;
            if (DialogUi.clickItemByName(screen, itemQuery)) {
                step = 3;
                return;
            }
            // On a results page the only useful action is picking the item, so each pass without a
            // match counts toward a tighter limit of 8.
            if (title.contains("result")) {
                if (++misses > 8)
                    fail(client, "Item not in results");
                return;
            }
            if (step == 0) {
                if (!DialogUi.setEditText(screen, searchText(itemQuery))) {
                    fail(client, "Choose Item has no text field");
                    return;
                }
                step = 1;
            }
            // If Search cannot be clicked yet, step stays 1 and the click is retried on the next
            // call.
            if (step == 1 && DialogUi.clickLabel(screen, "Search")) {
                step = 2;
            }
            if (step >= 2) {
                if (DialogUi.clickItemByName(screen, itemQuery)) {
                    step = 3;
                } else if (++misses > 20) {
                    fail(client, "Item not in results");
                }
            }
        } else if (title.contains("enchant")) {
            if (step >= 1)
                return;
            if (DialogUi.clickLabel(screen, "Skip Enchantments"))
                step = 1;
            else if (++misses > 12)
                fail(client, "Skip Enchantments missing");
        } else if (title.contains("how many") || (title.contains("quantity") && !title.contains("price"))) {
            if (step >= 2)
                return;
            // Quantity steps are 0 to type qty, 1 to press Next, and 2 when done. Only a failed
            // text entry counts as a miss.
            if (step == 0) {
                if (!DialogUi.setEditText(screen, Long.toString(qty))) {
                    if (++misses > 12)
                        fail(client, "Quantity field missing");
                    return;
                }
                step = 1;
            }
            if (step == 1 && DialogUi.clickLabel(screen, "Next"))
                step = 2;
        } else if (title.contains("price")) {
            if (step >= 2)
                return;
            // Same steps as quantity, but it types the rounded unit price and presses Review
            // Order.
            if (step == 0) {
                if (!DialogUi.setEditText(screen, Long.toString(unit))) {
                    if (++misses > 12)
                        fail(client, "Price field missing");
                    return;
                }
                step = 1;
            }
            if (step == 1 && DialogUi.clickLabel(screen, "Review Order"))
                step = 2;
        } else if (title.contains("review")) {
            if (step >= 1)
                return;
            // These are set before the click so that any dialog shown during the click is ignored
            // by onScreenShown(). They are reverted if the button is not found.
            clickedCreate = true;
            phase = Phase.RETURN;
            returnWait = 0;
            if (DialogUi.clickLabel(screen, "Create Order")) {
                step = 1;
            } else {
                clickedCreate = false;
                phase = Phase.DIALOG;
                if (++misses > 12)
                    fail(client, "Create Order missing");
            }
        } else if (++misses > 30) {
            fail(client, "Unexpected dialog: " + DialogUi.title(screen));
        }
    }

    /**
     * returnWait counts ticks in RETURN. If a dialog is still open after 20 ticks, the orders
     * command is sent. On the browse screen, Your Orders is clicked once. On any other screen, the
     * command is sent after 3 ticks. Any path fails after 100 ticks.
     */
    private static void finish(class_310 client, class_437 open) {
        returnWait++;
        AhSearchOverlay.releaseHold();
        if (DialogUi.isDialog(open)) {
            if (!reopenSent && returnWait >= 20) {
                reopenOrders(client);
            }
            if (returnWait > 100)
                fail(client, "Order submitted; couldn't reopen Your Orders");
            return;
        }
        if (open instanceof class_465<?> cont && AhGuiIndexer.isYourOrdersScreen(cont)) {
            // Reaching Your Orders is the only successful end of the flow.
            done(client);
            return;
        }
        if (open instanceof class_465<?> cont && AhGuiIndexer.isOrdersBrowseScreen(cont)) {
            int slot = findNamedSlot(cont, "your orders");
            if (slot >= 0) {
                if (!returnClicked) {
                    returnClicked = true;
                    // an item held on the cursor would be dropped into the menu, so reopen by command instead
                    if (client.field_1724 != null && !client.field_1724.field_7512.method_34255().method_7960()) {
                        if (!reopenSent)
                            reopenOrders(client);
                    } else {
                        DalreTorMod.LOGGER.info("DalreTor place click Your Orders slot={} title='{}'",
                                slot, AhGuiIndexer.titleKey(cont));
                        AhPageNav.leftClickSlot(client, cont, slot);
                    }
                }
                if (returnWait > 100) {
                    fail(client, "Order submitted; couldn't reopen Your Orders");
                }
                return;
            }
            // The browse screen has no Your Orders slot, so the command is sent after 4 ticks
            // instead.
            if (!reopenSent && returnWait > 4) {
                reopenOrders(client);
            }
            if (returnWait > 100) {
                fail(client, "Order submitted; couldn't reopen Your Orders");
            }
            return;
        }
        if (!reopenSent && returnWait >= 3) {
            reopenOrders(client);
            return;
        }
        if (returnWait > 100)
            fail(client, "Order submitted; couldn't reopen Your Orders");
    }

    private static void reopenOrders(class_310 client) {
        if (client == null || client.method_1562() == null)
            return;
        // Set before sending, so at most one reopen is attempted even if both sends throw.
        reopenSent = true;
        AhSearchOverlay.releaseHold();
        try {
            client.method_1562().method_45730("orders");
            DalreTorMod.LOGGER.info("Silent place: sent /orders to reopen after create");
        } catch (Exception e) {
            // Falls back to the singular command only if the first send throws.
            try {
                client.method_1562().method_45730("order");
                DalreTorMod.LOGGER.info("Silent place: sent /order to reopen after create");
            } catch (Exception e2) {
                DalreTorMod.LOGGER.warn("Silent place reopen failed: {}", e2.toString());
            }
        }
    }

    private static void done(class_310 client) {
        phase = Phase.IDLE;
        DalreTorMod.LOGGER.info("Silent place finished item='{}' qty={} unit={}", itemQuery, qty, unit);
        if (client.field_1724 != null) {
            ClientMessages.overlay(client.field_1724, class_2561.method_43470("§dDalreTor §aorder placed"));
        }
    }

    private static void fail(class_310 client, String why) {
        phase = Phase.IDLE;
        DalreTorMod.LOGGER.info("Silent place fail: {}", why);
        if (client != null && client.field_1724 != null) {
            ClientMessages.overlay(client.field_1724, class_2561.method_43470("§cDalreTor §7" + why));
        }
    }

    /**
     * Shortens the item name to a search term. "Diamond Sword" becomes "diamond" and "TNT" stays
     * "tnt". "Ox Eye" keeps its full text because "ox" is shorter than 3 characters. Names
     * starting with "block of " are kept whole.
     */
    private static String searchText(String item) {
        if (item == null)
            return "";
        String s = item.trim().toLowerCase(Locale.ROOT);
        if (s.startsWith("block of "))
            return s;
        String[] parts = s.split("\\s+");
        if (parts.length == 0 || parts[0].isEmpty())
            return s;
        return parts[0].length() >= 3 ? parts[0] : s;
    }

    /**
     * Returns the index of the first non-empty slot whose stripped, lowercased name contains the
     * needle, or -1 if none matches.
     */
    private static int findNamedSlot(class_465<?> screen, String needle) {
        class_1703 menu = screen.method_17577();
        int total = menu.field_7761.size();
        // skip the player's inventory slots at the end of the menu
        int playerSlots = total >= 36 ? 36 : 0;
        int end = Math.max(0, total - playerSlots);
        String n = needle.toLowerCase(Locale.ROOT);
        for (int i = 0; i < end; i++) {
            class_1735 slot = menu.field_7761.get(i);
            class_1799 stack = slot.method_7677();
            if (stack == null || stack.method_7960())
                continue;
            String name = ItemStacks.stripFormatting(ItemStacks.prettyName(stack)).toLowerCase(Locale.ROOT);
            if (name.equals(n) || name.contains(n))
                return i;
        }
        return -1;
    }
}
