/*
 * Plays the player's side of the server's auction and order menus on one StandInHost, started
 * after the saved market book is deleted. menu hands TestHost.menu a title and stacks whose lore
 * prices the client reads into MarketLocalDb.INSTANCE, and tooltip renders a stack's tooltip lines
 * so the added price lines can be checked. Tests type into the search and order panels, answer the
 * server's dialogs with buttons built here, and check commands sent, slot clicks, sounds and log
 * files. Book and config state carry from one test to the next.
 */
package app.dalretor.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.host.StandInHost.stack;

import app.dalretor.DalreTorClientConfig;
import app.dalretor.TestHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11473;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_476;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.StandInHost;

/** The market jobs as a player meets them on the game server's auction and order menus. */
class MarketJobsTest {
    static final Path config = Path.of("target", "config", "MarketJobsTest");
    static StandInHost host;

    @BeforeAll
    static void start() throws Exception {
        // Only the book is deleted, so the first page indexed here writes a fresh file.
        Files.deleteIfExists(config.resolve("dalretor/market-book.json"));
        host = StandInHost.start(config);
    }

    static class_476 menu(String title, class_1799... stacks) throws InterruptedException {
        return TestHost.menu(host, title, stacks);
    }

    static class_476 auctionPage() throws InterruptedException {
        return menu("Auction House (Page 1)", stack("iron_ingot", 8, null, "Price: $12"),
                stack("iron_ingot", 64, null, "Price: $640"), stack("iron_block", 1, null, "Price: $120"),
                stack("diamond", 1, null, "Price: $150"));
    }

    static List<String> tooltip(class_1799 stack) {
        // Lines come back as strings that keep their § codes, which the asserts match exactly.
        return stack.method_7950(class_1792.class_9635.method_59528(host.client().field_1687), host.client().field_1724,
                class_1836.field_41070).stream().map(class_2561::getString).toList();
    }

    @Test
    void auctionListingsAreIndexedIntoTheSavedBookWithStackTotalsKeptApart() throws Exception {
        auctionPage();
        MarketLocalDb db = MarketLocalDb.INSTANCE;
        assertEquals(12, db.goingUnit("iron_ingot"));
        assertEquals(640, db.goingStack("iron_ingot"));
        assertEquals(150, db.goingUnit("diamond"));
        assertEquals(4, db.lastPageItems);
        // The saved file names iron_block, so the block row reached disk as well.
        assertTrue(Files.readString(config.resolve("dalretor/market-book.json")).contains("\"iron_block\""));
    }

    @Test
    void tooltipsShowGoingPricesAndTheCraftEdgeWhilePriceTooltipsAreOn() throws Exception {
        auctionPage();
        // The menu is closed before the tooltips are built.
        host.open(null);
        List<String> lines = tooltip(stack("iron_ingot", 1, null));
        assertTrue(lines.contains("§d$12 §7/ea §8going"), lines::toString);
        // The 640 stack makes 7 blocks that sell at 120 each for 840, and 840 / 640 − 1 = 31.25%,
        // shown as +31.3%.
        assertTrue(lines.contains("§7craft→Block of Iron §a+31.3% §8$640→$840"), lines::toString);
        // A box dearer than 27 of its stacks is the stack-to-box flip.
        MarketLocalDb.INSTANCE.observeStackTotal("coal", "Coal", 100);
        MarketLocalDb.INSTANCE.observeShulk("coal", 3000, 1728);
        List<String> coal = tooltip(stack("coal", 1, null));
        // 27 stacks at 100 cost 2,700 against a box at 3,000, and 3000 / 2700 − 1 = 11.1%.
        assertTrue(coal.contains("§8stk→box §a+11.1% §8$2.7K→$3K"), coal::toString);
        // With hoverTooltips off only one line remains; the flag is set back because the config is
        // shared.
        DalreTorClientConfig.INSTANCE.hoverTooltips = false;
        assertEquals(1, tooltip(stack("iron_ingot", 1, null)).size());
        DalreTorClientConfig.INSTANCE.hoverTooltips = true;
    }

    @Test
    void aSearchTypedOnAnAuctionPageIsSentAsAnAhCommandAndTheMenuStaysOpen() throws Exception {
        class_476 page = auctionPage();
        List<String> text = host.frameText();
        assertTrue(text.contains("Search"));
        // The panel shows the book's size as "N in book".
        assertTrue(text.contains(MarketLocalDb.INSTANCE.size() + " in book") && text.contains("Hot"), text::toString);
        // The F press and its "f" character come first, yet the command sent later holds no stray
        // "f", so that character is not taken into the query.
        host.key(70);
        host.type("f"); // the character event of that same F press
        host.type("gold block");
        host.key(257);
        host.tick(1);
        // "gold block" is sent as the item's name, lower-cased, after "ah".
        assertEquals("ah block of gold", host.commands().getLast());
        // After the server closes the container, field_1755 still holds the same page object.
        host.serverCloseContainer();
        assertSame(page, host.client().field_1755);
    }

    @Test
    void orderBidsAreReadFromOrdersMenusReplacedByTheNextPageAndShownInTooltips() throws Exception {
        // Two diamond rows: 150 each, and 8,960 for 64, which is 140 each; the going bid is the
        // first listed, 150.
        menu("Orders", stack("diamond", 64, null, "Price: $150 each"), stack("diamond", 64, null, "Price: $8,960"));
        assertEquals(150, MarketLocalDb.INSTANCE.orderGoingBid("diamond"));
        assertEquals(List.of("§d$150 §7/ea Orders · first listed", "§8Seen 0s ago"),
                tooltip(stack("diamond", 1, null)).subList(2, 4));
        // The next Orders page replaces the diamond bids, leaving 160.
        menu("Orders", stack("diamond", 64, null, "Price: $160 each"));
        assertEquals(160, MarketLocalDb.INSTANCE.orderGoingBid("diamond"));
    }

    @Test
    void anOrderIsPlacedThroughTheServersDialogsBehindTheLicenceCheck() throws Exception {
        class_1799 newOrder = stack("oak_sign", 1, "New Order");
        menu("Your Orders", newOrder);
        // Before placeOrder is switched on, no Place Order panel is drawn.
        assertFalse(host.frameText().contains("Place Order"));
        TestHost.features(true, "placeOrder", "liveAuction");
        // Once switched on, the panel draws exactly one item field.
        assertEquals(1, host.frameText().stream().filter("name or id"::equals).count());
        // Minimised, the panel takes no click where its item field was drawn.
        class_332.Drawn title = TestHost.first(host, "Place Order");
        class_332.Drawn minimise = TestHost.drawn(host, "-").stream().filter(d -> d.y() == title.y()).findFirst().orElseThrow();
        class_332.Drawn field = TestHost.first(host, "name or id");
        // The click where the field was and the typed "x" must land nowhere while minimised; the
        // item later entered reads "emerald" alone.
        host.click(minimise.x(), minimise.y());
        host.click(field.x() + 1, field.y() + 1);
        host.type("x");
        host.click(minimise.x(), minimise.y());
        TestHost.click(host, "name or id", 1);
        // The keys that follow fill quantity 64 and price 30, which the dialogs below receive as
        // "64 at 30".
        host.type("emerald");
        host.key(258);
        host.key(259);
        host.type("64");
        host.key(258);
        host.type("30");
        host.key(257);

        List<String> placed = new ArrayList<>();
        // The client writes into qty and price when their dialogs show, and placed records what
        // they held when Create Order was pressed.
        class_342 qty = new class_342(0, 30, 100, 20, class_2561.method_43473());
        class_342 price = new class_342(0, 30, 100, 20, class_2561.method_43473());
        host.tick(1);
        // Exactly one slot click follows the tick, on the menu's only slot, New Order.
        assertEquals(1, host.slotClicks().size());
        int sounds = host.soundsPlayed().size();
        // Each press opens the next dialog, so the chain completes only if the client presses the
        // emerald choice, Next, Review Order and Create Order in turn.
        dialog("Choose Item", button("[minecraft:emerald] Emerald", () -> dialog("How many?", qty, button("Next",
                () -> dialog("Price per item", price, button("Review Order", () -> dialog("Review Order",
                        button("Create Order", () -> placed.add(qty.method_1882() + " at " + price.method_1882())))))))));
        assertEquals(List.of("64 at 30"), placed);
        // The presses play no sound, so the count is unchanged.
        assertEquals(sounds, host.soundsPlayed().size());
        assertFalse(host.frameText().contains("Review Order"));
        // After 25 ticks the client has sent "orders"; reopening Your Orders then shows the "order
        // placed" overlay.
        host.tick(25);
        assertEquals("orders", host.commands().getLast());
        menu("Your Orders", newOrder);
        assertEquals("§dDalreTor §aorder placed", host.overlayMessage().getString());
    }

    static class_4185 button(String label, Runnable onPress) {
        // The label is the button's only identity, and pressing it runs onPress.
        return new class_4185(0, 60, 100, 20, class_2561.method_43470(label), b -> onPress.run());
    }

    /** The server shows a dialog. */
    static void dialog(String title, class_339... widgets) {
        host.client().method_29970(new class_11473(class_2561.method_43470(title), List.of(widgets)));
    }

    @Test
    void theOrderFlowProbeWritesItsLogOnceArmedWithF8() throws Exception {
        menu("Your Orders", stack("oak_sign", 1, "New Order"));
        // Key 297 arms the probe and key 65 is then logged; after 5 ticks the file holds the start
        // marker, that key and slot 0 of the menu.
        host.key(297);
        host.key(65);
        host.tick(5);
        String log = Files.readString(config.resolve("dalretor/order-flow-latest.log"));
        assertTrue(log.contains("=== ORDER FLOW PROBE START") && log.contains("KEY key=65")
                && log.contains("[0] oak_sign x1 'New Order'"), log);
    }
}
