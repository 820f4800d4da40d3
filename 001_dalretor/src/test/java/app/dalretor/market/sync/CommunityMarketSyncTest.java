/*
 * Runs one site and one game host for the whole class, pairs them, and then drives the market code
 * in two ways: through auction menus that the host shows for the indexer to read, and through
 * direct calls to CommunityCaptureHook. Each test then checks the site's counters, the runtime
 * view, the sync screen's text or MarketLocalDb. The static site, host, config and database are
 * shared, so quotes and counts carry over from test to test, and checks compare against sizes and
 * counts already reached. The tests with @Order run first, in number order, and JUnit runs the two
 * without it afterwards, because they get a later default order.
 */
package app.dalretor.market.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.dalretor.DalreTorClientConfig;
import app.dalretor.TestHost;
import app.dalretor.account.AccountRuntime;
import app.dalretor.market.MarketLocalDb;
import app.dalretor.market.MoneyFmt;

import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.minecraft.class_1799;
import net.minecraft.class_7225;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.host.StandInHost;
import standin.site.SiteStandIn;

/** Observations read from market menus go to the site's community sync, and its shared quotes come back. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommunityMarketSyncTest {
    /**
     * These are started once in start() and kept for every test, so each test sees what the
     * earlier ones uploaded.
     */
    static SiteStandIn site;
    static StandInHost host;

    @BeforeAll
    static void start() throws Exception {
        site = SiteStandIn.start(0);
        // A folder just for this class under target, so its config files don't mix with those of
        // other test classes such as PaymentPreferencesTest.
        Path config = Path.of("target", "config", "CommunityMarketSyncTest");
        // This is written before the host starts from the same folder, so the host is pointed at
        // this site's base URL.
        TestHost.siteConfig(config, site.baseUrl());
        host = StandInHost.start(config);
        host.tick(1);
        // Pairing polls through this class's await, the same waiting rule that every test uses.
        TestHost.pair(host, site, CommunityMarketSyncTest::await);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // The second argument is a supplier, so the view's text is built only when TestHost.await
        // calls it, not when this line runs.
        TestHost.await(done, () -> CommunityMarketRuntime.instance().view().toString());
    }

    static CommunityMarketRuntime.View view() { return CommunityMarketRuntime.instance().view(); }

    static void capture(String market, String item, double unit) {
        // This skips the menu and the indexer: the stack gets a price line and a click line as
        // lore, and the hook gets the same unit price and the current time. The price text is
        // built from a double, so capture(..., 30) gives the lore "Price: $30.0".
        CommunityCaptureHook.capture(host.client(), market, StandInHost.stack(item, 1, null, "Price: $" + unit, "Click to buy"),
                unit, System.currentTimeMillis());
    }

    /** The server opens an auction page; the indexer reads it on the next tick after its 0.4 s pause. */
    static void auctionPage(class_1799... listings) throws InterruptedException {
        TestHost.menu(host, "Auction House (Page 1)", listings);
    }

    @Test
    @Order(1)
    void anAskReadFromAnAuctionPageIsUploadedAndComesBackAsASharedQuote() throws Exception {
        // One diamond listing at $120; the wait ends once its shared quote has come back into the
        // view.
        auctionPage(StandInHost.stack("diamond", 1, null, "Price: $120"));
        await(() -> !view().quotes().isEmpty());
        // Exactly one stored observation: the page's single listing was uploaded once.
        assertEquals(1, site.market.observations());
        // Opens the sync screen with a null argument and reads its drawn lines back as text.
        host.open(new CommunitySyncScreen(null));
        List<String> text = host.frameText();
        assertTrue(text.contains("AH ask · diamond · " + MoneyFmt.format(120) + "/ea"), text::toString);
        // Only the start and the end of the report line are fixed; the middle is not checked.
        assertTrue(text.stream().anyMatch(line -> line.startsWith("Community · 1 report · ") && line.endsWith("standard item")), text::toString);
        // Nothing is waiting to upload and nothing was skipped, because consent is still given at
        // this point.
        assertTrue(text.contains("Pending uploads: 0 · Skipped captures: 0"), text::toString);
        // The book read the same page after the capture: its newer local price stays; an unknown one takes the shared quote.
        assertEquals("Local AH", MarketLocalDb.INSTANCE.selectedPrice("auction", "diamond").source());
        // Emerald has never been seen on the orders market, so the captured $30 has no local price
        // to beat.
        capture("orders", "emerald", 30);
        await(() -> view().quotes().size() == 2);
        // The selected price is the shared quote itself: price 30, the quote's own observedAt and
        // the community source. The emerald quote is expected at index 1, as the second to arrive
        // after the diamond one.
        assertEquals(new MarketLocalDb.SelectedPrice(30, view().quotes().get(1).observedAt(), "Community · 1 report"),
                MarketLocalDb.INSTANCE.selectedPrice("orders", "emerald"));
    }

    @Test
    void marketBridgePostsTheAuctionPageAndTheBookOnlyWhileSyncToSiteIsOn() throws Exception {
        // This page is sent while syncToSite is off, so the bridge must not post it.
        auctionPage(StandInHost.stack("iron_ingot", 8, null, "Price: $12"));
        // Checked at once. The itemId check below also catches a late post of the iron page,
        // because that post would sit first in the list.
        assertEquals(0, site.market.bridged("listings").size());
        // The config is a shared singleton, so the flag is set back to false at the end for the
        // other tests.
        DalreTorClientConfig.INSTANCE.syncToSite = true;
        auctionPage(StandInHost.stack("gold_ingot", 8, null, "Price: $9"));
        // Each endpoint gets exactly one body, the book and the listings of the one page sent with
        // sync on.
        await(() -> site.market.bridged("book").size() == 1);
        await(() -> site.market.bridged("listings").size() == 1);
        // The posted body holds a listings array, and its first entry names the item by itemId.
        assertEquals("gold_ingot", site.market.bridged("listings").get(0).getAsJsonObject()
                .getAsJsonArray("listings").get(0).getAsJsonObject().get("itemId").getAsString());
        DalreTorClientConfig.INSTANCE.syncToSite = false;
    }

    @Test
    @Order(2)
    void withoutTheAccountsConsentNothingIsUploadedOrShown() throws Exception {
        // Withdraws both consents on the site for the paired account's profile; the wait below
        // lets the runtime pick up the change.
        site.market.consent(AccountRuntime.INSTANCE.connection().profile(), false, false);
        // The count is taken first, because test 1 has already stored observations.
        int stored = site.market.observations();
        capture("orders", "copper_ingot", 3);
        await(() -> !view().consent().upload());
        // With upload consent gone, the quotes from test 1 are no longer shown either.
        assertTrue(view().quotes().isEmpty());
        int skipped = view().skipped();
        // Checked right after the call, so a refused capture is counted as skipped inside capture
        // itself.
        capture("orders", "gold_ingot", 9);
        assertEquals(skipped + 1, view().skipped());
        assertEquals(0, view().pending());
        // Neither capture reached the site's store.
        assertEquals(stored, site.market.observations());
    }

    @Test
    void theVariantIgnoresMenuLoreAndOrdinaryNamesAndStaleQuotesAreUnusable() {
        // The registries are read from the host client through field_1687 and method_30349, and
        // every capture below uses them.
        class_7225.class_7874 registries = host.client().field_1687.method_30349();
        // A name equal to the item's own name, together with a blank line and price and seller
        // lore, still gives the base variant.
        assertEquals(Optional.of("base"), LiveVariantIdentity.capture(
                StandInHost.stack("diamond_sword", 1, "Diamond Sword", "", "Price: $50 each", "Seller: Bob"), registries));
        // A custom name makes a variant other than base.
        String renamed = LiveVariantIdentity.capture(StandInHost.stack("diamond_sword", 1, "Excalibur", "Price: $50"), registries).orElseThrow();
        assertNotEquals("base", renamed);
        // The same name with very different lore gives the same variant, so lore plays no part in
        // the identity.
        assertEquals(Optional.of(renamed), LiveVariantIdentity.capture(
                StandInHost.stack("diamond_sword", 1, "Excalibur", "Expires in 2h", "Click to buy"), registries));
        // Key order is ignored both at the top level and inside objects within an array; the order
        // of the array's elements is not varied here.
        assertEquals(VariantIdentity.fingerprint(JsonParser.parseString("{\"a\":[{\"x\":1,\"y\":2}],\"b\":3}").getAsJsonObject()),
                VariantIdentity.fingerprint(JsonParser.parseString("{\"b\":3,\"a\":[{\"y\":2,\"x\":1}]}").getAsJsonObject()));

        long now = System.currentTimeMillis();
        CommunityQuoteCache.Key key = new CommunityQuoteCache.Key("auction", "diamond", "base");
        // A quote one minute old is usable; one that is one millisecond past MAX_AGE_MS is not. An
        // age of exactly MAX_AGE_MS is not tested.
        assertTrue(new CommunityQuoteCache.Quote(key, 10, "Community · 1 report", now - 60_000).usable(now));
        assertFalse(new CommunityQuoteCache.Quote(key, 10, "Community · 1 report", now - CommunityQuoteCache.MAX_AGE_MS - 1).usable(now));
    }
}
