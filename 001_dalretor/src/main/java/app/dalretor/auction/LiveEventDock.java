/*
 * Thin layer over LiveRuntime's stream-event queue, plus a HUD panel that shows it. admitNext()
 * and current() read from LiveRuntime and copy the LiveQueue.Event into a LiveEvent value, and
 * queueSize() reports the waiting count; the host admits items one at a time through admitNext().
 * render() draws the panel only when events are not auto-advanced and something is waiting or
 * current.
 */
package app.dalretor.auction;

import app.dalretor.ClientGui;
import app.dalretor.Entitlements;
import app.dalretor.live.LiveAppearance;
import app.dalretor.live.LiveDockLayout;
import app.dalretor.live.LiveRuntime;
import app.dalretor.market.UiPrefs;
import app.dalretor.payments.LiveQueue;

import net.minecraft.class_310;
import net.minecraft.class_332;

import org.joml.Matrix3x2fStack;

/** Stream-event reader. Nothing is admitted until the host explicitly chooses the next item. */
public final class LiveEventDock {

    public static final LiveEventDock INSTANCE = new LiveEventDock();

    private LiveEventDock() {
    }

    /** No-op, kept for compatibility. */
    @Deprecated
    public void onLiveEvent(String kind, String user, String detail, String platform) {
    }

    /** Admit exactly one queued item. */
    public synchronized LiveEvent admitNext() {
        LiveQueue.Event event = LiveRuntime.INSTANCE.admit();
        return event == null ? null :
                new LiveEvent(event.kind(), event.user(), event.detail(), event.platform(), event.at());
    }

    public synchronized LiveEvent current() {
        LiveQueue.Event event = LiveRuntime.INSTANCE.current();
        return event == null ? null :
                new LiveEvent(event.kind(), event.user(), event.detail(), event.platform(), event.at());
    }

    public synchronized int queueSize() {
        return LiveRuntime.INSTANCE.size();
    }

    public void render(class_310 client, class_332 g) {
        AuctionPrefs p = AuctionPrefs.INSTANCE;
        // Hidden when field_1724 is absent, the HUD is hidden, any screen is open, the entitlement
        // is missing, events auto-advance, or the dock is switched off.
        if (client == null || client.field_1724 == null || ClientGui.hudHidden(client)
                || ClientGui.screen(client) != null || !Entitlements.liveAuction()
                || p.autoAdvanceLiveEvents || !p.showLiveDock) {
            return;
        }
        LiveRuntime live = LiveRuntime.INSTANCE;
        if (live.size() == 0 && live.current() == null) {
            return;
        }
        int sw = client.method_22683().method_4486();
        int sh = client.method_22683().method_4502();
        // LiveDockLayout.fit supplies the position and scale; drawing then uses local coordinates
        // from 0,0 because the pose is translated and scaled.
        LiveDockLayout.Box box = LiveDockLayout.fit(sw, sh, p.liveDockWidth,
                p.liveDockScale, p.liveX, p.liveY);
        int w = box.width();
        int h = box.height();
        int x = 0;
        int y = 0;
        Matrix3x2fStack pose = g.method_51448();
        pose.pushMatrix();
        pose.translate(box.x(), box.y());
        pose.scale(box.scale(), box.scale());
        // The percentage setting becomes an alpha byte: 80 gives 80*255/100 = 204, placed in the
        // top byte over a fixed dark colour.
        int opacity = LiveAppearance.number("liveDockOpacity") * 255 / 100;
        g.method_25294(x, y, x + w, y + h, opacity << 24 | 0x161018);
        g.method_25294(x, y, x + w, y + 2, UiPrefs.INSTANCE.accentColor);
        g.method_51433(client.field_1772,
                "Stream events · " + live.size() + " waiting"
                        + (live.paused() ? " · paused" : ""),
                x + 7, y + 8, 0xFFFFB3C6, false);
        LiveQueue.Event event = live.current();
        // When items are waiting but none is current, a generic prompt replaces the user and kind
        // lines.
        String first = event == null ? "New viewer events are waiting" : event.user() + " · " + event.kind();
        String second = event == null ? "Review in Settings > Live > Stream events" : event.detail();
        // Text is trimmed to w - 14 to keep a 7-pixel margin on each side.
        g.method_51433(client.field_1772, client.field_1772.method_27523(first, w - 14), x + 7, y + 23, 0xFFFFFFFF, false);
        g.method_51433(client.field_1772, client.field_1772.method_27523(second, w - 14), x + 7, y + 39, 0xFFCCCCCC, false);
        pose.popMatrix();
    }

    public void tickMouse(class_310 client) {
    }

    /**
     * Immutable copy of one queued event.
     */
    public static final class LiveEvent {
        public final String kind;
        public final String user;
        public final String detail;
        public final String platform;
        public final long at;

        public LiveEvent(String kind, String user, String detail, String platform, long at) {
            this.kind = kind;
            this.user = user;
            this.detail = detail;
            this.platform = platform;
            this.at = at;
        }
    }
}
