package app.dalretor.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** The rules payments rest on: which chat lines are payments. */
class PaymentRulesTest {
    @Test
    void theParserReadsOnlyThePlainPaymentLines() {
        PaymentChatParser.Payment in = PaymentChatParser.parse("§aSteve §7paid you §a$1,234,567.5.");
        assertEquals(PaymentChatParser.Kind.PAID_YOU, in.kind);
        assertEquals("Steve", in.player);
        assertEquals(1_234_567.5, in.amount);
        PaymentChatParser.Payment out = PaymentChatParser.parse("You paid .Bedrock_Al $2.5m.");
        assertEquals(PaymentChatParser.Kind.YOU_PAID, out.kind);
        assertEquals(".Bedrock_Al", out.player);
        assertEquals(2_500_000, out.amount);
        assertEquals(3e9, PaymentChatParser.parse("Alex paid you $3B.").amount);
        assertEquals(40_000, PaymentChatParser.parse("Alex paid you $40K.").amount);
        for (String line : new String[] {"<Bob> Steve paid you $5.", "Steve paid you $5", "Steve paid you $1,50.",
                "Steve paid you $5X.", "Steve paid you 5.", "You paid Steve $5. thanks", "Steve sent you $5.", ""})
            assertNull(PaymentChatParser.parse(line), line);
    }
}
