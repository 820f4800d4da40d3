/*
 * Hooks client chat to detect payment messages and forward them to the payment runtime and the
 * hosted auction session. With the live-auction entitlement, it also hides divider lines and small
 * incoming payments, recolours payment lines and appends repay buttons. Parsing happens in both
 * hooks; only the allow hook forwards payments, while the modify hook only restyles them.
 * `register` must be called once before any of this takes effect.
 */
package app.dalretor.auction;

import app.dalretor.Entitlements;
import app.dalretor.payments.PaymentPreferences;
import app.dalretor.payments.PaymentRuntime;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_5250;

/**
 * Colors outgoing / incoming payment chat and optionally
 * hides small incoming payment lines during a live auction.
 */
public final class ChatPaymentFilter {
    public static final ChatPaymentFilter INSTANCE = new ChatPaymentFilter();
    private boolean registered;

    private ChatPaymentFilter() {}

    public void register() {
        // Guards against registering the listeners twice, which would double-count payments and
        // duplicate buttons.
        if (registered) return;
        registered = true;
        PaymentRuntime.INSTANCE.init();

        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            // Overlay messages are never filtered or parsed.
            if (overlay) return true;
            String plain = PaymentChatParser.stripColor(message.getString());

            // Payments are forwarded before the entitlement check, so the runtime and the auction
            // session see every payment even without the live-auction feature.
            PaymentChatParser.Payment pay = PaymentChatParser.parse(plain);
            if (pay != null) {
                PaymentRuntime.INSTANCE.receive(message, pay);
                HostAuctionSession.INSTANCE.onPayment(pay);
            }

            if (!Entitlements.liveAuction()) return true;
            // A line made only of eight or more of the listed divider characters is hidden:
            // "========" is dropped, while "====" or "== x ==" stays.
            AuctionPrefs p = AuctionPrefs.INSTANCE;

            // Hide divider lines
            if (p.hideHashDividers && plain.matches("[#═─=_\\-]{8,}")) return false;

            // Hide small incoming payments while the auction runs (or always, if set)
            if (pay != null && pay.kind == PaymentChatParser.Kind.PAID_YOU
                    && p.hidePaidYouBelow > 0
                    && (p.hideSmallAlways || HostAuctionSession.INSTANCE.state() == HostAuctionSession.State.RUNNING)
                    && pay.amount < p.hidePaidYouBelow) {
                // Example with a threshold of 100: an incoming 50 is hidden while the auction is
                // running (or at any time with hide-always set), and 100 is shown because the
                // comparison is strict.
                return false;
            }
            return true;
        });

        ClientReceiveMessageEvents.MODIFY_GAME.register((message, overlay) -> {
            // Overlay text and users without the entitlement get the message unchanged.
            if (overlay || !Entitlements.liveAuction()) return message;
            PaymentChatParser.Payment pay = PaymentChatParser.parse(message.getString());
            if (pay == null) return message;
            AuctionPrefs p = AuctionPrefs.INSTANCE;
            class_5250 root = message.method_27661();
            // Incoming payments take the incoming colour and all other kinds take the outgoing
            // colour; with colouring off, `root` stays a plain copy.
            if (p.colorMoneyChat) root = recolor(message,
                    pay.kind == PaymentChatParser.Kind.PAID_YOU
                            ? PaymentPreferences.INSTANCE.incomingColor
                            : PaymentPreferences.INSTANCE.outgoingColor);

            // Clickable repay buttons for incoming payments
            String id = PaymentRuntime.INSTANCE.receiptId(message);
            // Buttons are added only when the runtime returns a receipt id for this message, the
            // payment is incoming and the buttons preference is on.
            if (pay.kind == PaymentChatParser.Kind.PAID_YOU && id != null
                    && PaymentPreferences.INSTANCE.buttons) {
                root.method_10852(class_2561.method_43470(" "));
                root.method_10852(button("1:1", id, 1, pay));
                root.method_10852(class_2561.method_43470(" "));
                root.method_10852(button("2×", id, 2, pay));
            }
            return root;
        });
    }

    /**
     * Copies the component, sets the colour on its style, and replaces each child with a
     * recursively recoloured copy, so nested parts are coloured too.
     */
    private static class_5250 recolor(class_2561 message, int rgb) {
        class_5250 copy = message.method_27661();
        copy.method_10862(copy.method_10866().method_36139(rgb));
        for (int i = 0; i < copy.method_10855().size(); i++) {
            copy.method_10855().set(i, recolor(copy.method_10855().get(i), rgb));
        }
        return copy;
    }

    private class_2561 button(String label, String id, int mult, PaymentChatParser.Payment pay) {
        // For example "dalretor-repay <id> 2" for the double button.
        String cmd = "dalretor-repay " + id + " " + mult;
        // Builds a "[label]" text in 0x88FFAA whose click runs "/dalretor-repay <id> <mult>". The
        // hover text names the payer and the multiplier.
        return class_2561.method_43470("[" + label + "]")
                .method_27696(class_2583.field_24360
                        .method_36139(0x88FFAA)
                        .method_30938(true)
                        .method_10958(new class_2558.class_10609("/" + cmd))
                        .method_10949(new class_2568.class_10613(
                                class_2561.method_43470(
                                        "Repay " + pay.player + " ×" + mult
                                                + ". Uses your current Send / Fill / Copy setting; repeated sends are blocked."))));
    }
}
