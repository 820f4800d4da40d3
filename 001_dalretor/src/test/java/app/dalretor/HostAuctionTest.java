/*
 * Drives the auction round through chat lines, host ticks and simulated mouse input, sharing one
 * host and the round and prefs singletons across its tests. The first test bids by chat, waits for
 * the round to end and clicks the winner buttons; the second follows the Discord card from post to
 * final edit; the third opens an auction container and checks that a buy over the limit is
 * blocked. Each test cancels its round or resets the prefs it changed, so the next one starts from
 * a state it can use.
 */
package app.dalretor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.dalretor.auction.AuctionDiscordNotify;
import app.dalretor.auction.AuctionItem;
import app.dalretor.auction.AuctionPrefs;
import app.dalretor.auction.HostAuctionSession;

import com.google.gson.JsonObject;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_11910;
import net.minecraft.class_1735;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_476;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.discord.DiscordStandIn;
import standin.host.StandInHost;

/** The hosted auction round from chat payments to the winner command, its Discord card, and the AH buy guard. */
class HostAuctionTest {
    /**
     * One host for all tests, created in start.
     */
    static StandInHost host;
    static final HostAuctionSession round = HostAuctionSession.INSTANCE;
    static final AuctionPrefs prefs = AuctionPrefs.INSTANCE;

    @BeforeAll
    static void start() throws Exception {
        host = StandInHost.start(Path.of("target", "config", "HostAuctionTest"));
        // Before the features are granted the round must refuse to start, which shows that start
        // checks the licence.
        assertFalse(round.start(), "the licence stand-in grants no round");
        TestHost.features(true, "placeOrder", "liveAuction");
        // The item and minimum bid stay in the shared prefs for every test in this class.
        prefs.items.add(new AuctionItem("minecraft:diamond_sword", "Diamond Sword", 1));
        prefs.minBid = 1000;
    }

    @Test
    void chatPaymentsBecomeBidsTheRoundClosesSoftlyAndTheWinnerButtonSendsTheCommand() throws Exception {
        prefs.durationSec = 5;
        prefs.streamDelaySeconds = 6;
        assertTrue(round.start());
        // Three lines are paid to the host and one is paid by the host; only the three incoming
        // ones are counted by totalPaidYou.
        host.serverChat("Alex paid you $500.");
        host.serverChat("Notch paid you $1,500.");
        host.serverChat("Alex paid you $2.5K.");
        host.serverChat("You paid Alex $9K.");
        assertEquals(3, round.totalPaidYou());
        // Highest bidder first: Alex at 2500 ahead of Notch at 1500.
        assertEquals(List.of("Alex", "Notch"), round.topBids(3).stream().map(b -> b.player).toList());
        assertTrue(round.remainingMs() > 5000, "a late bid extends the round to the soft-close window");
        host.tick(1);
        List<String> hud = host.frameText();
        assertTrue(hud.containsAll(List.of("DalreTor Auction", "Diamond Sword", "Alex · Notch", "$2.5K")), hud::toString);

        // Waits up to 80 × 100 ms, 8 s, ticking so the round can close on its own.
        for (int i = 0; i < 80 && round.state() == HostAuctionSession.State.RUNNING; i++) {
            Thread.sleep(100);
            host.tick(1);
        }
        assertEquals("Alex", round.winner());
        // The winning bid is Alex's single 2500 bid.
        assertEquals(2500, round.winningBid());
        class_310 client = host.client();
        assertFalse(client.field_1729.method_1613(), "the cursor is freed for the winner buttons");
        // Called again to show that the round keeps the cursor free while the winner buttons are
        // on screen.
        client.field_1729.method_1612();
        assertFalse(client.field_1729.method_1613(), "and kept free while they show");
        // Each button is hovered, then pressed (action 1) and released (action 0) with a tick
        // after each, so the click is handled; the two commands must come out in button order.
        for (String button : List.of("TPA", "ORDERS")) {
            class_332.Drawn drawn = TestHost.first(host, button);
            host.hover(drawn.x() + 2, drawn.y() + 2);
            client.field_1729.method_22686(1L, new class_11910(0, 0), 1);
            host.tick(1);
            client.field_1729.method_22686(1L, new class_11910(0, 0), 0);
            host.tick(1);
        }
        assertEquals(List.of("tpa Alex", "order Alex"), host.commands());
        // Cancelling returns the round to idle, so the next test can start a new one.
        round.cancel();
    }

    @Test
    void theDiscordCardIsPostedThenEdited() throws Exception {
        // Port 0 picks a free port for the webhook server.
        DiscordStandIn discord = DiscordStandIn.start(0);
        prefs.discordNotify = true;
        prefs.discordWebhookUrl = discord.webhookUrl();
        prefs.streamDelaySeconds = 0;
        prefs.durationSec = 60;
        assertTrue(round.start());
        // A bid edits the card once its id has come back to the mod.
        VarHandle cardId = MethodHandles.privateLookupIn(AuctionDiscordNotify.class, MethodHandles.lookup())
                .findVarHandle(AuctionDiscordNotify.class, "webhookMessageId", String.class);
        TestHost.await(() -> !((String) cardId.getVolatile(AuctionDiscordNotify.INSTANCE)).isEmpty(), () -> discord.messages().toString());
        host.serverChat("Notch paid you $3K.");
        round.stop();
        // Two edits are expected: one for the bid and one for the stop.
        TestHost.await(() -> discord.messages().get(0).get("edits").getAsInt() == 2, () -> discord.messages().toString());
        JsonObject embed = discord.messages().get(0).getAsJsonArray("embeds").get(0).getAsJsonObject();
        assertEquals("DalreTor Live Auction · SOLD", embed.get("title").getAsString());
        assertTrue(embed.get("description").getAsString().startsWith("Notch won · Diamond Sword x1"), embed::toString);
        // One message means the card was edited, not posted again, when the round ended.
        assertEquals(1, discord.messages().size());
        discord.stop();
        // Turned off so later rounds in this class don't post to a server that is now stopped.
        prefs.discordNotify = false;
        round.cancel();
    }

    @Test
    void anAuctionBuyAboveTheLimitIsBlocked() {
        // The limit sits between the two prices, 50,000 above it and 5,000 below it.
        prefs.maxAhBuy = 10_000;
        class_476 menu = host.openContainer("Auction House", 6, StandInHost.stack("diamond", 1, null, "Price: $50,000"),
                StandInHost.stack("dirt", 1, null, "Price: $5,000"));
        host.tick(1);
        for (int i = 0; i < 2; i++) {
            class_1735 slot = menu.method_17577().field_7761.get(i);
            // Adds 8 to the slot's corner to hit its centre, relative to the container's on-screen
            // position.
            int x = ContainerFields.read(menu, "leftPos") + slot.field_7873 + 8, y = ContainerFields.read(menu, "topPos") + slot.field_7872 + 8;
            host.hover(x, y);
            host.frame();
            host.click(x, y);
        }
        // Only the 5,000 dirt click reaches the game; the 50,000 diamond click is stopped.
        assertEquals(1, host.slotClicks().size());
        assertEquals("§cDalreTor §7blocked AH buy §f$50K §7> limit §f$10K", host.overlayMessage().getString());
        // Put back so later tests don't meet this limit.
        prefs.maxAhBuy = 0;
        host.open(null);
    }
}
