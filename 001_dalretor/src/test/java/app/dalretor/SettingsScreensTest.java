/*
 * Opens DalreTor Settings with the K key binding and works its pages by clicking drawn text, then
 * checks the frame text, the saved JSON files and the live singletons. The config folder is wiped
 * first, so every saved value comes from these tests. The tests share state: the market book
 * test's fee figures assume the 2.5 % sale fee that the first test saves. Licence checks go to a
 * site server that refuses every key.
 */
package app.dalretor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.dalretor.auction.AuctionItem;
import app.dalretor.auction.AuctionPrefs;
import app.dalretor.auction.HostAuctionSession;
import app.dalretor.market.MarketLocalDb;
import app.dalretor.market.sync.CommunitySyncScreen;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.class_1792;
import net.minecraft.class_332;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.host.StandInHost;
import standin.site.SiteStandIn;

/** DalreTor Settings from its key binding, the market screen and the auction setup screen reached from it. */
class SettingsScreensTest {
    static final Path CONFIG = Path.of("target", "config", "SettingsScreensTest");
    static StandInHost host;

    @BeforeAll
    static void start() throws Exception {
        // The wipe means no file from an earlier run can supply values.
        TestHost.wipe(CONFIG);
        TestHost.siteConfig(CONFIG, SiteStandIn.start(0).baseUrl());
        // The site server is started before the host, so its address is already in the
        // configuration at start.
        host = StandInHost.start(CONFIG);
    }

    static String screen() {
        return TestHost.screen(host);
    }

    static void click(String text) {
        TestHost.click(host, text, 2);
    }

    /** Presses the mod's key binding in the game and turns DalreTor Settings to a page. */
    static void settings(String page) {
        // Closing any screen first makes the key press reach the game rather than an open screen.
        host.open(null);
        host.key(GLFW.GLFW_KEY_K);
        host.tick(1);
        assertInstanceOf(LicenseSettingsScreen.class, host.client().field_1755);
        click(page);
    }

    static void shown(String... lines) {
        // The failure message is the whole screen text.
        assertTrue(host.frameText().containsAll(List.of(lines)), SettingsScreensTest::screen);
    }

    static JsonObject saved(String file) throws Exception {
        return JsonParser.parseString(Files.readString(CONFIG.resolve("dalretor").resolve(file))).getAsJsonObject();
    }

    @Test
    void theKeyOpensTheSettingsWhoseRowsToggleAndSaveOrOpenTheirScreens() throws Exception {
        settings("Market");
        click("Search panel");
        // The search panel starts on, so one click turns it off.
        assertFalse(DalreTorClientConfig.INSTANCE.ahSearch);
        click("AH sale fee (%)");
        // The first click on the row saves the 2.0 % default.
        assertEquals(2.0, saved("ui-prefs.json").get("marketSellFeePercent").getAsDouble());
        class_332.Drawn fee = TestHost.first(host, "\u2212  2.0%  +");
        // x + 57 lands on the plus of the stepper, which raises the fee by 0.5 to 2.5 %.
        host.click(fee.x() + 57, fee.y() + 2);
        assertTrue(screen().contains("\u2212  2.5%  +"), screen());
        JsonObject ui = saved("ui-prefs.json");
        assertEquals(2.5, ui.get("marketSellFeePercent").getAsDouble());
        // The search panel setting changed earlier is saved in the same file.
        assertFalse(ui.getAsJsonObject("localFeatures").get("ahSearch").getAsBoolean());
        click("Style");
        click("Highlight");
        // One click on Highlight moves the mode to "dim".
        assertEquals("dim", saved("ui-prefs.json").get("highlightMode").getAsString());
        click("Live");
        host.frame();
        // Scrolls down so the Auction sounds row is on screen to click.
        host.scroll(480, 270, -20);
        click("Auction sounds");
        assertFalse(saved("auction-prefs.json").get("auctionSounds").getAsBoolean());
        click("Website");
        click("Discord");
        // Both link rows open their address through the host, in click order.
        assertEquals(List.of(URI.create("https://hub-site.example"), URI.create("https://discord.gg/EXAMPLE")), host.opened());

        // Each row holds a page, the label to click there, and text that the opened screen must
        // show.
        String[][] rows = {{"Account", "Account connection", "DalreTor account"}, {"Account", "Payment backup (optional)", "Check backup settings"},
            {"Market", "Market book / flips / crafts", "Market book"}, {"Market", "Community market status", "Community market"},
            {"Live", "Stream connections / viewer events", "Stream connections"}, {"Live", "Live alerts / anti-spam filters", "Live event filters"},
            {"Live", "Live alerts / sound / appearance", "Live alert appearance"}, {"Live", "Payments / repayment / notifications", "History"},
            {"Live", "Auction setup / all auction options", "Start Auction"}, {"Live", "Payment / auction detailed settings", "Account / License"}};
        for (String[] row : rows) {
            settings(row[0]);
            click(row[1]);
            assertTrue(host.frameText().contains(row[2]), row[1] + " opened " + screen());
        }
    }

    @Test
    void aTypedOrPastedKeyIsShownHiddenAndBoundThroughTheLicenceServiceWhichRefusesIt() throws Exception {
        settings("Account");
        // The typed key is upper-cased and its space and "!" dropped, giving AB-12CD; only the
        // last four characters are shown.
        host.type("ab-12 cd!");
        assertTrue(screen().contains("hidden - ends 12CD"), screen());
        host.client().field_1774.method_1455("-9z9z");
        // Modifier 2 is GLFW_MOD_CONTROL, so Ctrl+V pastes the clipboard's "-9z9z", giving
        // AB-12CD-9Z9Z.
        host.key(GLFW.GLFW_KEY_V, 2);
        assertTrue(screen().contains("hidden - ends 9Z9Z") && !screen().contains("AB-12"), screen());
        click("Bind key");
        // Binding checks the key in the background, so the screen is polled for the refusal.
        TestHost.await(() -> screen().contains("Status: Refused"), SettingsScreensTest::screen);
        assertTrue(screen().contains("Status: Refused: This licence key is not valid") && screen().contains("Live Auction: Unavailable"), screen());
        assertEquals("AB-12CD-9Z9Z", Entitlements.INSTANCE.licenseKey());
    }

    @Test
    void theMarketScreenShowsAKnownBookOnEachTab() throws Exception {
        MarketLocalDb db = MarketLocalDb.INSTANCE;
        // A 12 ingot and a 150 block drive every figure below.
        db.observe("iron_ingot", "Iron Ingot", 12, 1, 0);
        db.observe("iron_block", "Block of Iron", 150, 1, 0);
        db.replaceOrderBids("iron_ingot", List.of(15.0));
        settings("Market");
        click("Market book / flips / crafts");
        shown("§eiron ingot §fAH $12", "§eBlock of Iron §fAH $150");
        click("Orders");
        shown("§eiron ingot §f$15");
        click("Flips");
        // Buying at $12 and selling to the $15 order gives +$3, 15/12 = 1.25× and 25 % ROI.
        shown("§e1 iron ingot §7· AH → Orders", "§a+$3 · 1.25× · +25.0% ROI", "§7Fees $0.3 · Net sale $11.7");
        click("Crafts");
        // Nine ingots cost 9 × 12 = 108; a 2.5 % fee on 150 is 3.75, leaving 146.25, so profit is
        // 38.25 and 146.25 / 108 ≈ 1.35×.
        shown("§e1 Block of Iron §7· AH → AH", "§7  9 iron ingot · $108", "§7Fees $3.75 · Net sale $146", "§a+$38.3 · 1.35× · +35.4% ROI");
        click("Batch: 1 crafts");
        // A batch of 8 needs 72 ingots at 12, $864.
        shown("§e8 Block of Iron §7· AH → AH", "§7  72 iron ingot · $864");
        click("Community");
        // The Community tab opens its own screen rather than a list.
        assertInstanceOf(CommunitySyncScreen.class, host.client().field_1755);
    }

    @Test
    void theAuctionSetupStepsWritesNotesAddsAnItemAndStartsOnlyWithLiveAuction() throws Exception {
        settings("Live");
        click("Auction setup / all auction options");
        AuctionPrefs p = AuctionPrefs.INSTANCE;
        // The first three plus buttons raise duration, minimum bid and stream delay by one step
        // each.
        for (int i : new int[] {0, 1, 2}) {
            class_332.Drawn plus = TestHost.drawn(host, "+").get(i);
            host.click(plus.x() + 1, plus.y() + 1);
        }
        // The list mixes int, double and int to match the field types, so the equality holds.
        assertEquals(List.of(65, 2500.0, 1), List.of(p.durationSec, p.minBid, p.streamDelaySeconds));
        shown("65s", "2.5K", "1s");
        click("optional notes…");
        host.type("Diamonds only, 3 lots");
        host.key(GLFW.GLFW_KEY_ENTER);
        // Leaving the notes with Escape drops their text, so the item search below opens empty.
        click("Diamonds only, 3 lots");
        host.key(GLFW.GLFW_KEY_ESCAPE);
        // The game's item registry holds diamonds, and the book prices them.
        class_1792.of("diamond");
        MarketLocalDb.INSTANCE.observe("diamond", "Diamond", 150, 1, 0);
        click("Item name…");
        assertTrue(screen().contains("Item name…"), screen());
        host.type("diamond");
        host.key(GLFW.GLFW_KEY_ENTER);
        host.key(GLFW.GLFW_KEY_BACKSPACE);
        host.key(GLFW.GLFW_KEY_BACKSPACE);
        host.type("3");
        host.key(GLFW.GLFW_KEY_ENTER);
        AuctionItem added = p.items.getLast();
        // After the edits the added item is diamond with a quantity of 3.
        assertEquals(List.of("diamond", 3), List.of(added.itemId, added.qty));
        JsonObject saved = saved("auction-prefs.json");
        // The notes typed and confirmed with Enter were saved before Escape was pressed on the
        // second visit.
        assertEquals("Diamonds only, 3 lots", saved.get("notes").getAsString());
        assertEquals(65, saved.get("durationSec").getAsInt());
        assertTrue(screen().contains("added Diamond x3"), screen());
        click("⚙");
        boolean hidden = p.hideHashDividers;
        class_332.Drawn hide = TestHost.first(host, "Hide ##### Messages");
        // x + 282 hits the toggle at the row's right end; one click flips the saved value.
        host.click(hide.x() + 282, hide.y() + 2);
        assertEquals(!hidden, saved("auction-prefs.json").get("hideHashDividers").getAsBoolean());
        click("Done");

        click("Start Auction");
        // Without the liveAuction feature the round stays IDLE and the screen says why.
        assertEquals(HostAuctionSession.State.IDLE, HostAuctionSession.INSTANCE.state());
        assertTrue(screen().contains("Live Auction: Unavailable"), screen());
        TestHost.features(true, "liveAuction");
        click("Start Auction");
        assertEquals(HostAuctionSession.State.RUNNING, HostAuctionSession.INSTANCE.state());
        // Once the round starts, the settings screen is shown again.
        assertInstanceOf(LicenseSettingsScreen.class, host.client().field_1755);
        HostAuctionSession.INSTANCE.cancel();
        // Turned back off so other tests see the feature as it was.
        TestHost.features(false, "liveAuction");
    }
}
