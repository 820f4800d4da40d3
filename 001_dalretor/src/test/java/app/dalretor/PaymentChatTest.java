/*
 * Sends payment lines through the host's server chat and checks what reaches chat, the payment
 * book, the saved ledger, the dock and the Payments screen. The tests share one host and config
 * folder, so settings changed in one are put back or don't matter to the next. The repay test
 * reads the saved ledger into a fresh book to show that the repaid latch survives a reload.
 */
package app.dalretor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.dalretor.auction.AuctionPrefs;
import app.dalretor.auction.PayBackDock;
import app.dalretor.payments.PaymentBook;
import app.dalretor.payments.PaymentNotifications;
import app.dalretor.payments.PaymentPreferences;
import app.dalretor.payments.PaymentRuntime;
import app.dalretor.payments.PaymentsScreen;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_2561;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.StandInHost;

/** Payments in chat — hidden and recoloured lines, repay buttons, receipts repaid once, the dock and the Payments screen. */
class PaymentChatTest {
    /**
     * The ledger file under this folder is read directly by the repay test.
     */
    static final Path CONFIG = Path.of("target", "config", "PaymentChatTest");
    static StandInHost host;

    @BeforeAll
    static void start() throws Exception {
        host = StandInHost.start(CONFIG);
        // Repay buttons and repayment need these features, so they are granted before any test.
        TestHost.features(true, "placeOrder", "liveAuction");
    }

    @Test
    void chatLinesAreHiddenRecolouredAndGivenRepayButtons() {
        AuctionPrefs prefs = AuctionPrefs.INSTANCE;
        prefs.hideHashDividers = true;
        prefs.hidePaidYouBelow = 1000;
        prefs.hideSmallAlways = true;
        // Only lines added after this count are checked, since earlier tests also write to chat.
        int before = host.chatLines().size();
        host.serverChat("################");
        host.serverChat("Alex paid you $500.");
        host.serverChat("Alex paid you $5K.");
        host.serverChat("You paid Notch $2K.");
        List<class_2561> shown = host.chatLines().subList(before, host.chatLines().size());
        // The divider and the $500 line are hidden; only the incoming $5K line gets the two repay
        // buttons.
        assertEquals(List.of("Alex paid you $5K. [1:1] [2×]", "You paid Notch $2K."), shown.stream().map(class_2561::getString).toList());
        // These are the default incoming and outgoing colours from PaymentPreferences.
        assertEquals(0x88FFAA, shown.get(0).method_10866().color());
        assertEquals(0xFF9999, shown.get(1).method_10866().color());
        List<PaymentBook.Receipt> receipts = PaymentRuntime.INSTANCE.book.recent(PaymentRuntime.scope());
        assertTrue(receipts.stream().anyMatch(r -> r.amount().equals("500")), "a hidden payment is still a receipt");
        // Put back so later payments under 1000 are shown.
        prefs.hidePaidYouBelow = 0;
    }

    @Test
    void aReceiptIsRepaidOnceAndTheReloadedLedgerStillRefusesIt() throws Exception {
        // With one-click repayment, a click on the line sends the command straight away.
        AuctionPrefs.INSTANCE.payBackOneClick = true;
        host.serverChat("Jeb paid you $7K.");
        class_2561 line = host.chatLines().getLast();
        assertTrue(host.clickChat(line));
        // The pay command is sent off the test thread, so ticks keep running until it appears.
        TestHost.await(() -> {
            host.tick(1);
            return host.commands().contains("pay Jeb 7k");
        }, () -> host.commands().toString());
        assertTrue(host.clickChat(line));
        host.tick(1);
        // The second click is refused with the text of command's latch exception.
        assertEquals("§dDalreTor §fAlready repaid — check payment history", host.overlayMessage().getString());
        // Exactly one pay command was sent.
        assertEquals(1, host.commands().stream().filter("pay Jeb 7k"::equals).count());

        PaymentBook reloaded = new PaymentBook();
        // The ledger is parsed from the saved file into a new book, so this checks what was
        // written to disk, not what is in memory.
        reloaded.restore(new Gson().fromJson(Files.readString(CONFIG.resolve("dalretor/payments-v2.json")), PaymentBook.Snapshot.class));
        PaymentBook.Receipt jeb = reloaded.recent(PaymentRuntime.scope()).stream().filter(r -> r.player().equals("Jeb")).findFirst().orElseThrow();
        assertEquals(PaymentBook.State.DISPATCHED, reloaded.action(jeb.id()).state());
        // command throws because the restored action keeps the latch.
        assertThrows(IllegalArgumentException.class, () -> reloaded.command(jeb.id(), 1, PaymentRuntime.scope()));
    }

    @Test
    void dockCardsGroupOnePlayersPaymentsAndExpire() throws Exception {
        // A 2 s lifetime lets the test see the cards expire after a short sleep.
        PaymentPreferences.INSTANCE.duration = 2;
        host.serverChat("Herobrine paid you $1K.");
        host.serverChat("Herobrine paid you $2K.");
        host.serverChat("You paid Herobrine $4K.");
        // Two cards: the outgoing $4K, newest, at index 0 and the two incoming payments grouped at
        // index 1 under the default 5 s window.
        List<PaymentNotifications.Card> cards = PayBackDock.INSTANCE.cards().stream().filter(c -> c.player().equals("Herobrine")).toList();
        assertEquals(2, cards.size());
        // The grouped total is 1000 + 2000.
        assertEquals(3000, cards.get(1).total().intValueExact());
        assertEquals(2, cards.get(1).receipts().size());
        assertTrue(host.frameText().stream().anyMatch(t -> t.matches("Herobrine · \\d+s · 2 receipts.*")), () -> host.frameText().toString());
        host.open(new PaymentsScreen(null));
        assertTrue(host.frameText().contains("Sent to Herobrine"), () -> host.frameText().toString());
        host.open(null);
        // 2.1 s is just past the 2 s lifetime, so the next frame drops both cards.
        Thread.sleep(2100);
        host.tick(1);
        assertTrue(host.frameText().stream().noneMatch(t -> t.startsWith("Herobrine")));
    }
}
