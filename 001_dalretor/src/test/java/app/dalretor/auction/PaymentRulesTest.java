/*
 * Plain unit tests with no host for PaymentChatParser and PaymentBook. The parser test covers the
 * amount formats and the lines that must not parse; the book test follows one receipt through the
 * repay command, begin, the uncertain state and expiry.
 */
package app.dalretor.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.dalretor.payments.PaymentBook;

import org.junit.jupiter.api.Test;

/** The rules payments rest on: which chat lines are payments, and which receipts may be repaid. */
class PaymentRulesTest {
    @Test
    void theParserReadsOnlyThePlainPaymentLines() {
        // The § markers around the name and amount do not stop the parse; thousand commas and the
        // closing full stop are handled.
        PaymentChatParser.Payment in = PaymentChatParser.parse("§aSteve §7paid you §a$1,234,567.5.");
        assertEquals(PaymentChatParser.Kind.PAID_YOU, in.kind);
        assertEquals("Steve", in.player);
        assertEquals(1_234_567.5, in.amount);
        // A leading dot stays part of the player name, and an m suffix gives millions.
        PaymentChatParser.Payment out = PaymentChatParser.parse("You paid .Bedrock_Al $2.5m.");
        assertEquals(PaymentChatParser.Kind.YOU_PAID, out.kind);
        assertEquals(".Bedrock_Al", out.player);
        assertEquals(2_500_000, out.amount);
        assertEquals(3e9, PaymentChatParser.parse("Alex paid you $3B.").amount);
        assertEquals(40_000, PaymentChatParser.parse("Alex paid you $40K.").amount);
        // All return null: a chat-name prefix, no closing full stop, commas in the wrong places,
        // an unknown suffix, no $ sign, text after the full stop, another verb and an empty line.
        for (String line : new String[] {"<Bob> Steve paid you $5.", "Steve paid you $5", "Steve paid you $1,50.",
                "Steve paid you $5X.", "Steve paid you 5.", "You paid Steve $5. thanks", "Steve sent you $5.", ""})
            assertNull(PaymentChatParser.parse(line), line);
    }

    @Test
    void theBookRepaysOnlyKnownIncomingUnhandledReceiptsOfItsOwnScope() {
        PaymentBook book = new PaymentBook();
        String scope = "me@play.example.net";
        PaymentBook.Receipt in = book.receive(scope, "Alex", "2500", PaymentBook.Direction.IN, 1000);
        PaymentBook.Receipt out = book.receive(scope, "Alex", "100", PaymentBook.Direction.OUT, 1000);
        // Repaying 2× turns 2500 into 5000, written with a k suffix.
        assertEquals("/pay Alex 5k", book.command(in.id(), 2, scope));
        assertThrows(IllegalArgumentException.class, () -> book.receive(scope, "Alex", "0", PaymentBook.Direction.IN, 1000));
        // Each row holds receipt id, scope, multiplier and the expected message.
        for (String[] refused : new String[][] {{"unknown", scope, "1", "Receipt unavailable"},
                {in.id(), "me@other.net", "1", "Receipt belongs to another account or server"},
                {out.id(), scope, "1", "Only received payments can be repaid"}, {in.id(), scope, "3", "Repay 1:1 or 2× only"}})
            assertEquals(refused[3], assertThrows(IllegalArgumentException.class,
                    () -> book.command(refused[0], Integer.parseInt(refused[2]), refused[1])).getMessage());
        // begin gives the 1:1 command once; a second begin on the same receipt returns null and
        // command refuses it, so a receipt is not repaid twice.
        assertEquals("/pay Alex 2500", book.begin(in.id(), 1, scope, 2000).command());
        assertNull(book.begin(in.id(), 1, scope, 2000));
        assertThrows(IllegalArgumentException.class, () -> book.command(in.id(), 1, scope));
        book.uncertain(in.id());
        assertEquals(PaymentBook.State.UNCERTAIN, book.action(in.id()).state());
        // One ms past KEEP_MS after the receive time of 1000, expire reports true and removes both
        // the receipt and its action.
        assertTrue(book.expire(1000 + PaymentBook.KEEP_MS + 1));
        assertTrue(book.recent(scope).isEmpty() && book.action(in.id()) == null);
    }
}
