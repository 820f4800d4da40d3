/*
 * Draws a centered modal panel from a CommunityMarketRuntime snapshot taken on every frame, with
 * status text, an optional account button, counters and each usable shared quote, inside a clipped
 * area that can scroll. Every render rebuilds the hits list of clickable 22-pixel rows. Clicks,
 * focus changes and activation then act on the list from the most recent frame, so input relies on
 * at least one render having run. The owner captured at construction is compared with the live
 * session account. Once the two differ, the account button disappears and clicks and keys can no
 * longer run row actions. Render keeps maxScroll up to date, and the wheel and focus handlers
 * clamp scroll against it.
 */
package app.dalretor.market.sync;

import app.dalretor.ClientGui;
import app.dalretor.account.AccountConnectionScreen;
import app.dalretor.market.MoneyFmt;
import app.dalretor.market.UiPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/** Screen showing queued community market observations and shared quotes. */
public final class CommunitySyncScreen extends class_437 {
    private final class_437 parent;
    private final UUID owner;
    /**
     * Panel geometry is recomputed on each render. The scroll value is a pixel offset into the
     * content. The focus value indexes hits and is wrapped with floorMod wherever it is used.
     */
    private int x, y, w, h, scroll, maxScroll, focus;
    /**
     * The y value is the row's top in screen coordinates with scroll already applied. Hit tests
     * and visibility checks compare against it directly.
     */
    private record Hit(int y, String help, Runnable action) {}
    private final List<Hit> hits = new ArrayList<>();

    public CommunitySyncScreen(class_437 parent) {
        super(class_2561.method_43470("Community market"));
        this.parent = parent;
        class_310 client = class_310.method_1551();
        // With no client or no session, owner stays null, and current() then returns false for the
        // lifetime of this screen.
        owner = client == null || client.method_1548() == null ? null : client.method_1548().method_44717();
    }

    private boolean current() {
        return owner != null && field_22787 != null && field_22787.method_1548() != null
                && owner.equals(field_22787.method_1548().method_44717());
    }

    private int paragraph(class_332 graphics, String text, int by, int color) {
        // Wraps to the panel width minus 28, which leaves a 14-pixel margin on each side. The
        // cursor moves down 12 pixels per wrapped line, and the method returns the y just below
        // the last line.
        for (class_5481 line : field_22793.method_1728(class_2561.method_43470(text), w - 28)) {
            graphics.method_51430(field_22793, line, x + 14, by, color, false);
            by += 12;
        }
        return by;
    }

    private int button(class_332 graphics, String text, int by, String help, Runnable action) {
        graphics.method_25294(x + 12, by, x + w - 12, by + 22, 0xFF302A38);
        // Comparing against hits.size() before the add tests the index this button is about to
        // receive. That draws the accent edges on the focused row.
        if (focus == hits.size()) {
            graphics.method_25294(x + 12, by, x + w - 12, by + 1, UiPrefs.INSTANCE.accentColor);
            graphics.method_25294(x + 12, by + 21, x + w - 12, by + 22, UiPrefs.INSTANCE.accentColor);
        }
        graphics.method_51433(field_22793, field_22793.method_27523(text, w - 34), x + 17, by + 7, 0xFFFFFFFF, false);
        hits.add(new Hit(by, help, action));
        // Each row is 22 pixels tall plus a 6-pixel gap before the next item.
        return by + 28;
    }

    /**
     * A row counts only if it lies entirely inside the clipped band from y+32 to y+h-38.
     * Half-scrolled rows get neither clicks nor tooltips.
     */
    private boolean visible(Hit hit) { return hit.y >= y + 32 && hit.y + 22 <= y + h - 38; }

    @Override
    public void method_25394(class_332 graphics, int mx, int my, float delta) {
        // The panel is capped at 460x360 and keeps 12 pixels of margin. For example, a
        // 400-pixel-wide window gives w=376 and x=12.
        w = Math.min(460, field_22789 - 24);
        h = Math.min(360, field_22790 - 24);
        x = (field_22789 - w) / 2;
        y = (field_22790 - h) / 2;
        // Clearing here drops rows from the previous frame, so hit positions always match what was
        // just drawn.
        hits.clear();
        CommunityMarketRuntime rt = CommunityMarketRuntime.instance();
        CommunityMarketRuntime.View state = rt.view();
        graphics.method_25294(0, 0, field_22789, field_22790, 0xA0000000);
        graphics.method_25294(x, y, x + w, y + h, 0xFF161018);
        graphics.method_25294(x, y, x + w, y + 2, UiPrefs.INSTANCE.accentColor);
        graphics.method_51433(field_22793, "Community market", x + 12, y + 12, 0xFFFFFFFF, false);
        // Clipping is on only for the scrolled content. It is turned off before the Close box so
        // that box always draws in full.
        graphics.method_44379(x + 8, y + 32, x + w - 8, y + h - 38);
        // Content starts 4 pixels below the clip top and shifts up by the current scroll.
        int by = y + 36 - scroll;
        by = paragraph(graphics, current() ? state.state() : "Minecraft account changed; reopen this screen", by, 0xFFFFB3C6) + 8;
        by = paragraph(graphics, "Separate auction asks and order bids. Estimates may differ from the next available listing.", by, 0xFFEDEDF5) + 8;
        by = paragraph(graphics, "Market collection and shared prices are always active. Open listing pages to contribute real observations automatically.", by, 0xFF88FFAA) + 8;

        if (current()) {
            by = button(graphics, "Connect / check my Minecraft account", by,
                    "Verify this device to deliver its queued public market observations. This does not enable private history backup.",
                    () -> ClientGui.setScreen(field_22787, new AccountConnectionScreen(this)));
        }
        by = paragraph(graphics, "Pending uploads: " + state.pending() + " · Skipped captures: " + state.skipped(), by, 0xFFBBBBCC) + 8;

        by = paragraph(graphics, "Credentials and private records are never part of market contributions. Private trade/payment backups are optional and have their own consent.", by, 0xFFBBBBCC) + 8;
        if (state.consent().download() && state.quotes().isEmpty()) {
            by = paragraph(graphics, "Open an auction or Orders listing page to request matching community estimates. No fresh shared quote is available yet.", by, 0xFFEDEDF5) + 8;
        }
        for (CommunityQuoteCache.Quote quote : state.quotes().reversed()) {
            // Quotes that are not usable at the current time are skipped entirely, including their
            // age line.
            if (!quote.usable(System.currentTimeMillis())) continue;
            by = paragraph(graphics, (quote.key().market().equals("auction") ? "AH ask · " : "Orders bid · ") + quote.key().item()
                    + " · " + MoneyFmt.format(quote.unit()) + "/ea", by, 0xFFEDEDF5);
            by = paragraph(graphics, quote.sourceLabel() + " · " + Math.max(0,
                    (System.currentTimeMillis() - quote.observedAt()) / 1000) + "s old · "
                    + (quote.key().variant().equals("base") ? "standard item" : "specific variant"), by, 0xFFBBBBCC) + 8;
        }
        // by + scroll is the unscrolled content bottom. For example, content ending at y+500 with
        // h=360 gives 500-320=180 pixels of scroll.
        maxScroll = Math.max(0, by + scroll - (y + h - 40));
        // Clamping here keeps scroll valid when the content shrinks, for example when quotes
        // expire.
        scroll = Math.clamp(scroll, 0, maxScroll);
        graphics.method_44380();
        graphics.method_25294(x + 12, y + h - 30, x + 82, y + h - 9, 0xFF302A38);
        graphics.method_51433(field_22793, "Close", x + 27, y + h - 24, 0xFFFFFFFF, false);
        // Tooltips are drawn after super's rendering so they sit on top of any widgets.
        super.method_25394(graphics, mx, my, delta);
        for (Hit hit : hits) {
            if (visible(hit) && mx >= x + 12 && mx < x + w - 12 && my >= hit.y && my < hit.y + 22) {
                graphics.method_51447(field_22793, field_22793.method_1728(class_2561.method_43470(hit.help), Math.min(300, field_22789 - 24)), mx, my);
            }
        }
    }

    @Override public boolean method_25402(class_11909 event, boolean doubled) {
        // Only button 0 is handled here. Other buttons go straight to the default handling.
        if (event.method_74245() != 0) return super.method_25402(event, doubled);
        // This hit box matches the Close rectangle drawn in render, and it works even after the
        // account changed.
        if (event.comp_4798() >= x + 12 && event.comp_4798() < x + 82 && event.comp_4799() >= y + h - 30 && event.comp_4799() < y + h - 9) { method_25419(); return true; }
        // Row actions run only while the signed-in account is still the one captured at
        // construction.
        if (current()) {
            for (Hit hit : List.copyOf(hits)) if (visible(hit) && event.comp_4798() >= x + 12 && event.comp_4798() < x + w - 12
                    && event.comp_4799() >= hit.y && event.comp_4799() < hit.y + 22) { hit.action.run(); return true; }
        }
        return super.method_25402(event, doubled);
    }
    @Override public boolean method_25401(double mx, double my, double dx, double dy) {
        // Scrolling works only over the content band. Each wheel unit moves 24 pixels, and
        // positive dy scrolls toward the top.
        if (mx >= x && mx < x + w && my >= y + 32 && my < y + h - 38) { scroll = Math.clamp(scroll - (int) (dy * 24), 0, maxScroll); return true; }
        return super.method_25401(mx, my, dx, dy);
    }
    @Override public boolean method_25404(class_11908 event) {
        if (event.method_74231()) { method_25419(); return true; }
        if (event.method_74236() && !hits.isEmpty()) {
            // floorMod wraps in both directions. With 3 rows, stepping back from 0 gives 2.
            focus = Math.floorMod(focus + (event.method_74239() ? -1 : 1), hits.size());
            Hit hit = hits.get(focus);
            // Scroll changes by exactly the amount the focused row overshoots the band. The new
            // row positions only appear on the next render.
            if (hit.y < y + 32) scroll = Math.max(0, scroll - y - 32 + hit.y);
            else if (hit.y + 22 > y + h - 38) scroll = Math.min(maxScroll, scroll + hit.y + 22 - (y + h - 38));
            return true;
        }
        // floorMod keeps the stored focus in range if the list has shrunk since the focus was set.
        if (event.method_74230() && current() && !hits.isEmpty()) { hits.get(Math.floorMod(focus, hits.size())).action.run(); return true; }
        return super.method_25404(event);
    }
    @Override public boolean method_25421() { return false; }
    /**
     * Closing always returns to the screen that opened this one.
     */
    @Override public void method_25419() { ClientGui.setScreen(field_22787, parent); }
}
