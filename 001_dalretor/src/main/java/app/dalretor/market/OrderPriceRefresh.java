/*
 * Runs a multi-tick state machine that, starting from the your-orders container, sends "order
 * <phrase>" for one item, stores the matching unit prices from the results in MarketLocalDb, then
 * sends "orders" and clicks its way back to the your-orders view. begin checks its inputs, resets
 * all static state and enters QUERY. tick must then be called each client tick to advance through
 * RESULTS, REOPEN, BROWSE and MY_ORDERS. The run gives up after 240 ticks, or when the player
 * opens a screen outside the flow. Every exit goes through stop, which returns to IDLE, releases
 * the AhSearchOverlay hold and reports to OrderPlaceOverlay.refreshFinished. All state is static,
 * so only one refresh can run at a time.
 */
package app.dalretor.market;

import app.dalretor.AhGuiIndexer;
import app.dalretor.ClientGui;
import app.dalretor.DalreTorMod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2371;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_465;

/** Queries a selected item's exact order-price feed and returns to My Orders. */
public final class OrderPriceRefresh {
    /**
     * Phases in the order they are entered; transition zeroes stageTicks, so stageTicks always
     * counts ticks since the current phase began.
     */
    private enum Phase { IDLE, QUERY, RESULTS, REOPEN, BROWSE, MY_ORDERS }
    private static Phase phase = Phase.IDLE;
    private static String itemId = "", query = "";
    /**
     * ticks counts ticks since begin and drives the timeout. sourceMenu and resultMenu hold
     * field_7763 ids, used to tell a new container from the old one. stableTicks counts
     * consecutive polls that found bids.
     */
    private static int ticks, stageTicks, sourceMenu, resultMenu, stableTicks;
    /**
     * Set when the saved bids yield a positive going bid; it is passed to stop as the updated
     * flag.
     */
    private static boolean fresh;
    private static class_437 sourceScreen, resultScreen, returnSourceScreen;
    private static boolean loggedResult;
    private static String resultMessage;

    private OrderPriceRefresh() { }

    public static boolean active() { return phase != Phase.IDLE; }

    public static boolean ownsScreen(class_437 screen) {
        return active() && (screen instanceof ProgressScreen || AhGuiIndexer.isOrderMenu(screen));
    }

    /**
     * Returns false without starting in any of these cases: already running, SilentOrderPlace
     * running, missing client state, blank id, or a screen other than the your-orders container.
     * Only the carried-item case also reports back to the overlay.
     */
    public static boolean begin(class_310 client, String id, String phrase) {
        if (active() || SilentOrderPlace.active() || client == null || client.field_1724 == null
                || client.method_1562() == null || id == null || id.isBlank()) return false;
        class_437 screen = ClientGui.screen(client);
        if (!(screen instanceof class_465<?> container)
                || !AhGuiIndexer.isYourOrdersScreen(screen)) return false;
        if (!container.method_17577().method_34255().method_7960()) {
            OrderPlaceOverlay.INSTANCE.refreshFinished(id, false,
                    "Put down the carried item first");
            return false;
        }
        // Removes the "minecraft:" prefix and lowercases the id, so "minecraft:Diamond" becomes
        // "diamond"; matchingBids strips the same prefix from stack ids before comparing.
        itemId = id.replace("minecraft:", "").toLowerCase(Locale.ROOT);
        query = AhItemSuggest.orderSearchPhrase(itemId);
        DalreTorMod.LOGGER.info("Orders lookup selected={} command=/order {}", itemId, query);
        // The phrase is concatenated into a command, so a blank phrase, one over 80 characters, or
        // one with a line break is refused; phase stays IDLE even though itemId and query were
        // already replaced.
        if (query.isBlank() || query.length() > 80 || query.contains("\n")
                || query.contains("\r")) return false;
        // Remembers the source container so RESULTS ignores it while it is still open.
        sourceMenu = container.method_17577().field_7763;
        sourceScreen = screen;
        resultScreen = null;
        returnSourceScreen = null;
        loggedResult = false;
        resultMenu = -1;
        stableTicks = 0;
        ticks = 0;
        fresh = false;
        // Default status, reported if no stable result is read.
        resultMessage = "No fresh Orders quote received";
        // Drops any earlier held command before the new one is sent.
        AhSearchOverlay.releaseHold();
        transition(Phase.QUERY);
        return true;
    }

    private static void transition(Phase next) {
        phase = next;
        stageTicks = 0;
    }

    public static void tick(class_310 client) {
        if (!active()) return;
        // Checks run in priority order: disconnect, then SilentOrderPlace (which cancels), then
        // navigation to any non-null screen outside the flow, then the overall 240-tick timeout.
        if (client == null || client.field_1724 == null || client.method_1562() == null) {
            stop(false, "Refresh disconnected");
            return;
        }
        if (SilentOrderPlace.active()) {
            cancel(client);
            return;
        }
        class_437 current = ClientGui.screen(client);
        if (current != null && !(current instanceof ProgressScreen)
                && !AhGuiIndexer.isOrderMenu(current)) {
            stop(false, "Refresh cancelled by navigation");
            return;
        }
        if (++ticks > 240) {
            cancel(client, "Refresh timed out; last quote kept");
            return;
        }
        stageTicks++;
        switch (phase) {
            case QUERY -> {
                // stageTicks is at least 1 here, so the search is sent on the first tick. The
                // transition comes first so that a failed send's stop is what leaves the state at
                // IDLE.
                if (stageTicks >= 1) {
                    transition(Phase.RESULTS);
                    if (!AhSearchOverlay.sendHeld(client, "order " + query))
                        stop(false, "Orders search could not be sent");
                }
            }
            case RESULTS -> {
                // Only an orders-browse container that differs from the source, by screen object
                // or by container id, counts as the result page.
                if (current instanceof class_465<?> results
                        && AhGuiIndexer.isOrdersBrowseScreen(current)
                        && (current != sourceScreen
                        || results.method_17577().field_7763 != sourceMenu)) {
                    int id = results.method_17577().field_7763;
                    // A new screen or container restarts the stability count, so prices must be
                    // seen twice on the same container.
                    if (current != resultScreen || id != resultMenu) {
                        resultScreen = current;
                        resultMenu = id;
                        stableTicks = 0;
                    }
                    List<Double> bids = matchingBids(results);
                    // One-time diagnostic after 10 ticks in this phase, logging the first five
                    // slots' id, name and unit price.
                    if (!loggedResult
                            && stageTicks >= 10) {
                        loggedResult = true;
                        List<String> sample = results.method_17577().field_7761.stream()
                                .limit(5)
                                .map(slot -> ItemStacks.idOf(slot.method_7677())
                                        + ":" + ItemStacks.prettyName(slot.method_7677())
                                        + "=" + ItemStacks.orderUnitPrice(slot.method_7677()))
                                .toList();
                        DalreTorMod.LOGGER.info(
                                "Orders lookup result item={} title={} matches={} sample={}",
                                itemId, current.method_25440().getString(), bids.size(), sample);
                    }
                    // Two consecutive polls with bids are required before the bids replace the
                    // stored ones; any empty poll resets the count.
                    if (!bids.isEmpty()) {
                        if (++stableTicks >= 2) {
                            MarketLocalDb.INSTANCE.replaceOrderBids(itemId, bids);
                            fresh = MarketLocalDb.INSTANCE.orderGoingBid(itemId) > 0.0;
                            resultMessage = fresh ? "Orders price refreshed" : "No usable Orders price";
                            transition(Phase.REOPEN);
                        }
                    } else stableTicks = 0;
                }
                // After 100 ticks without a stable read, the flow moves on with fresh still false
                // and the default message.
                if (phase == Phase.RESULTS
                        && stageTicks >= 100)
                    transition(Phase.REOPEN);
            }
            case REOPEN -> {
                if (stageTicks >= 1) {
                    // Records the results screen so BROWSE waits for a different one.
                    returnSourceScreen = current;
                    transition(Phase.BROWSE);
                    if (!AhSearchOverlay.sendHeld(client, "orders"))
                        cancel(client, "Could not return to My Orders");
                }
            }
            case BROWSE -> {
                // If the server opens your-orders directly, the flow finishes here; otherwise it
                // waits for a new browse container and clicks its "your orders" entry.
                if (current != returnSourceScreen
                        && AhGuiIndexer.isYourOrdersScreen(current)) {
                    stop(fresh, resultMessage);
                } else if (current instanceof class_465<?> browse
                        && AhGuiIndexer.isOrdersBrowseScreen(current)
                        && (current != resultScreen
                        || browse.method_17577().field_7763 != resultMenu)) {
                    int slot = myOrdersSlot(browse);
                    if (slot >= 0) {
                        transition(Phase.MY_ORDERS);
                        if (!AhPageNav.leftClickSlot(client, browse, slot))
                            cancel(client, "Couldn't open My Orders");
                    }
                }
            }
            case MY_ORDERS -> {
                // Waits for the your-orders screen; the overall 240-tick timeout ends the flow if
                // it never appears.
                if (AhGuiIndexer.isYourOrdersScreen(current)) stop(fresh, resultMessage);
            }
            default -> { }
        }
    }

    /**
     * Scans non-player slots, skipping empty and UI-junk stacks. Any other item that carries a
     * price or "delivered"/"click to deliver" lore makes the whole page return an empty list. For
     * example, diamonds at 5.0 and 4.5 next to a priced emerald yield an empty list. Only positive
     * prices that pass isLegitUnit are kept.
     */
    private static List<Double> matchingBids(class_465<?> screen) {
        List<Double> out = new ArrayList<>();
        class_2371<class_1735> slots = screen.method_17577().field_7761;
        int end = Math.max(0, slots.size() - (slots.size() >= 36 ? 36 : 0));
        for (int index = 0; index < end; index++) {
            class_1799 stack = slots.get(index).method_7677();
            if (stack == null || stack.method_7960()) continue;
            String actualId = ItemStacks.idOf(stack).replace("minecraft:", "");
            if (ItemStacks.isAhUiJunk(actualId, ItemStacks.prettyName(stack))) continue;
            Double bid = ItemStacks.orderUnitPrice(stack);
            if (!itemId.equals(actualId)) {
                boolean orderRow = ItemStacks.lightLoreLines(stack).stream()
                        .anyMatch(line -> line.toLowerCase(Locale.ROOT).contains("delivered")
                                || line.toLowerCase(Locale.ROOT).contains("click to deliver"));
                if (bid != null || orderRow) return List.of();
                continue;
            }
            if (bid != null && MoneyFmt.isLegitUnit(itemId, bid) && bid > 0.0) out.add(bid);
        }
        return out;
    }

    /**
     * Returns the index of the first non-player slot whose name contains "your orders"
     * (case-insensitive), or -1 if none does.
     */
    private static int myOrdersSlot(class_465<?> screen) {
        class_2371<class_1735> slots = screen.method_17577().field_7761;
        int end = Math.max(0, slots.size() - (slots.size() >= 36 ? 36 : 0));
        for (int index = 0; index < end; index++) {
            class_1799 stack = slots.get(index).method_7677();
            if (stack != null && !stack.method_7960()
                    && ItemStacks.prettyName(stack).toLowerCase(Locale.ROOT).contains("your orders"))
                return index;
        }
        return -1;
    }

    public static void cancel(class_310 client) {
        cancel(client, "Refresh cancelled; last quote kept");
    }

    /**
     * The container is closed only after QUERY and only if ownsScreen claims the current screen; a
     * screen the player opened is left alone. stop is called even when the flow was already idle.
     */
    private static void cancel(class_310 client, String message) {
        class_437 screen = ClientGui.screen(client);
        AhSearchOverlay.releaseHold();
        if (phase != Phase.QUERY && client != null && client.field_1724 != null
                && ownsScreen(screen)) client.field_1724.method_7346();
        stop(false, message);
    }

    /**
     * Clears the screen references but keeps itemId for the log line and the overlay report.
     */
    private static void stop(boolean updated, String message) {
        transition(Phase.IDLE);
        sourceScreen = resultScreen = returnSourceScreen = null;
        DalreTorMod.LOGGER.info("Orders lookup finished item={} updated={} status={}",
                itemId, updated, message);
        AhSearchOverlay.releaseHold();
        OrderPlaceOverlay.INSTANCE.refreshFinished(itemId, updated, message);
    }

    /**
     * Returns the checking text for QUERY and RESULTS, and the returning text for every other
     * phase, IDLE included.
     */
    public static String progress() {
        return phase == Phase.QUERY || phase == Phase.RESULTS
                ? "Checking Orders price..." : "Returning to My Orders...";
    }

    /**
     * Blank placeholder screen that ownsScreen counts as part of the flow, so tick does not treat
     * it as navigation away; method_25419 on it cancels the refresh with the default message.
     */
    public static final class ProgressScreen extends class_437 {
        public ProgressScreen() { super(class_2561.method_43470("Refreshing Orders price")); }
        @Override public void method_25420(class_332 graphics, int mouseX, int mouseY, float delta) { }
        @Override public boolean method_25421() { return false; }
        @Override public void method_25419() {
            OrderPriceRefresh.cancel(class_310.method_1551());
        }
    }
}
