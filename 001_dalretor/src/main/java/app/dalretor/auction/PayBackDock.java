/*
 * Turns payment events into grouped notification cards and draws them as a stacked HUD list.
 * record(), receipt() and preview() all go through add(), which applies the entitlement, dock
 * toggle, minimum amount and direction filters (preview skips them). It then hands the card to
 * PaymentNotifications with the current scope and grouping window and may play a rate-limited
 * sound. render() asks for the visible cards, lays out their box and draws each with a fade and an
 * optional slide.
 */
package app.dalretor.auction;

import app.dalretor.ClientGui;
import app.dalretor.Entitlements;
import app.dalretor.market.MoneyFmt;
import app.dalretor.payments.PaymentBook;
import app.dalretor.payments.PaymentNotifications;
import app.dalretor.payments.PaymentPreferences;
import app.dalretor.payments.PaymentRuntime;

import java.math.BigDecimal;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;

import org.joml.Matrix3x2fStack;

public final class PayBackDock {
    public static final PayBackDock INSTANCE = new PayBackDock();
    public static final double DEFAULT_MIN = 1_000_000;
    private final PaymentNotifications notifications = new PaymentNotifications();
    /**
     * Time of the last notification sound; starting at 0 lets the first one play.
     */
    private long lastSound;

    private PayBackDock() {
    }

    /**
     * Ignores NaN, infinities and amounts of zero or less; recorded payments count as incoming and
     * carry no receipt id.
     */
    public void record(String player, double amount) {
        if (Double.isFinite(amount) && amount > 0)
            add("", player, BigDecimal.valueOf(amount), true, false);
    }

    /**
     * Receipts keep their id and map Direction.IN to incoming, every other direction to outgoing.
     */
    public void receipt(PaymentBook.Receipt r) {
        add(r.id(), r.player(), new BigDecimal(r.amount()),
                r.direction() == PaymentBook.Direction.IN, false);
    }

    /**
     * The preview amount is at least 1, so a zero minimum still shows a value.
     */
    public void preview() {
        add("", "Preview player", BigDecimal.valueOf(
                Math.max(1d, PaymentPreferences.INSTANCE.minimum)), true, true);
    }

    private void add(String id, String player, BigDecimal amount,
                     boolean incoming, boolean preview) {
        var p = PaymentPreferences.INSTANCE;
        // && binds tighter than ||, so incoming cards need p.incoming and outgoing cards need
        // p.outgoing.
        if (!preview && (!Entitlements.liveAuction()
                || !AuctionPrefs.INSTANCE.showPayDock
                || amount.compareTo(BigDecimal.valueOf(p.minimum)) < 0
                || incoming && !p.incoming || !incoming && !p.outgoing)) return;
        long now = System.currentTimeMillis();
        notifications.add(PaymentRuntime.scope(), id, player, amount, incoming,
                preview, now, p.groupSeconds);
        class_310 c = class_310.method_1551();
        // A sound needs p.sound, a field_1724, no open screen when deferInMenus is set, and
        // soundCooldownMs since the last one; the pitch is fixed at 1.2.
        if (p.sound && c != null && c.field_1724 != null
                && (!p.deferInMenus || ClientGui.screen(c) == null)
                && now - lastSound >= p.soundCooldownMs) {
            lastSound = now;
            c.field_1724.method_5783(class_3417.field_14627, (float) p.volume, 1.2f);
        }
    }

    /**
     * Evaluates the visible set each tick with the same arguments as cards(), discarding the list.
     */
    public void tick() {
        var p = PaymentPreferences.INSTANCE;
        notifications.visible(PaymentRuntime.scope(), System.currentTimeMillis(),
                p.duration, p.visible);
    }

    public List<PaymentNotifications.Card> cards() {
        var p = PaymentPreferences.INSTANCE;
        return notifications.visible(PaymentRuntime.scope(), System.currentTimeMillis(),
                p.duration, p.visible);
    }

    public PaymentNotifications.Box box(class_310 c, int rows) {
        var p = PaymentPreferences.INSTANCE;
        return PaymentNotifications.layout(c.method_22683().method_4486(),
                c.method_22683().method_4502(), p.width, rows, p.scale,
                p.anchor, p.customX, p.customY);
    }

    public void render(class_310 client, class_332 g) {
        if (client == null || client.field_1724 == null || ClientGui.hudHidden(client)
                || !Entitlements.liveAuction()
                || !AuctionPrefs.INSTANCE.showPayDock) return;
        var p = PaymentPreferences.INSTANCE;
        if (p.deferInMenus && ClientGui.screen(client) != null) return;
        List<PaymentNotifications.Card> cards = cards();
        if (cards.isEmpty()) return;
        PaymentNotifications.Box box = box(client, cards.size());
        Matrix3x2fStack pose = g.method_51448();
        pose.pushMatrix();
        pose.translate(box.x(), box.y());
        pose.scale(box.scale(), box.scale());
        int y = 0, index = 0; long now = System.currentTimeMillis();
        for (var card : cards) {
            // The box may hold fewer rows than there are cards; the extra cards are not drawn.
            if (index++ >= box.rows()) break;
            double fade = 1;
            if (p.animation != 0) {
                // Fades in over 180 ms after the card's time and out over the last 450 ms before
                // the duration ends. With a 5 s duration, at 4800 ms out = 200/450 ≈ 0.44, so
                // alpha is 113, and with animation 2 the slide is 6 pixels.
                double in = Math.clamp((now - card.at()) / 180d, 0, 1);
                double out = Math.clamp((card.at() + p.duration * 1000L - now) / 450d, 0, 1);
                fade = Math.min(in, out);
            }
            // Nearly invisible cards keep their 40-pixel slot so the rows below do not jump.
            if (fade < 0.025) {
                y += 40;
                continue;
            }
            int slide = p.animation == 2 ? (int) ((1 - fade) * 12) : 0;
            int color = card.incoming() ? p.incomingColor : p.outgoingColor;
            int alpha = (int) (255 * fade);
            // Background alpha is the fade alpha scaled by p.opacity.
            g.method_25294(slide, y, p.width, y + 35,
                    ((int) (p.opacity * alpha) << 24) | 0x161018);
            g.method_25294(slide, y, p.width, y + 1, (alpha << 24) | color);
            g.method_51433(client.field_1772, client.field_1772.method_27523(
                            (card.preview() ? "PREVIEW · " : "")
                                    + (card.incoming() ? "Received " : "Sent ")
                                    + MoneyFmt.format(card.total().doubleValue()),
                            p.width - 14 - slide), slide + 7, y + 5, (alpha << 24) | color, false);
            // Grouped cards show their receipt count instead of a single state.
            String state = card.receipts().size() > 1
                    ? card.receipts().size() + " receipts" : state(card);
            g.method_51433(client.field_1772, client.field_1772.method_27523(card.player()
                            + " · " + Math.max(0, (now - card.at()) / 1000) + "s · "
                            + state, p.width - 14 - slide), slide + 7, y + 20,
                    (alpha << 24) | 0xEDEDF5, false);
            y += 40;
        }
        pose.popMatrix();
    }

    public void tickMouse(class_310 client) {
    }

    /**
     * Gives "example" for previews and "Recorded" for cards without receipts. Otherwise it gives
     * the book's action state for the first receipt, or "Ready" when that receipt has no action.
     */
    public static String state(PaymentNotifications.Card card) {
        if (card.preview()) return "example";
        if (card.receipts().isEmpty()) return "Recorded";
        var action = PaymentRuntime.INSTANCE.book.action(card.receipts().getFirst());
        return action == null ? "Ready" : action.state().name();
    }
}
