/*
 * Draws a draggable overlay for a hosted auction and handles the mouse clicks on it. Each frame,
 * render reads the singleton session, prefs and effects. It sizes the panel from which sections
 * are shown, positions it through panelBox, draws the cards and records the panel height and the
 * delivery-button rectangles in instance fields. tickMouse runs separately and reuses those
 * recorded values, so hit tests and drag bounds match what was last drawn. Dragging updates the
 * live position, and releasing the mouse writes it back to the prefs and saves them.
 */
package app.dalretor.auction;

import app.dalretor.ClientGui;
import app.dalretor.DalreTorMod;
import app.dalretor.Entitlements;
import app.dalretor.market.MarketLocalDb;
import app.dalretor.market.MoneyFmt;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.joml.Matrix3x2fStack;

/**
 * HUD overlay for a hosted auction: title and timer, highest and minimum bid, total bids,
 * leaderboard, current lot, winner delivery buttons and an optional ticker strip.
 *
 * <p>The panel can be dragged by its top strip unless the HUD is locked.
 */
public final class HostAuctionHud {

    public static final HostAuctionHud INSTANCE = new HostAuctionHud();

    /**
     * Unscaled panel width; render and tickMouse both multiply it by hudScale, so at scale 1.5 the
     * panel is round(176 × 1.5) = 264 px wide.
     */
    private static final int BASE_W = 176;
    private static final int PAD = 10;

    /**
     * Button state from the previous tick, so a press is acted on only on the frame it goes from
     * up to down, not on every held frame.
     */
    private boolean prevMouseDown;
    /** True after the cursor was released for the ENDED + winner buttons. */
    private boolean cursorFreedForWin;
    /**
     * While true, panelBox uses dragX/dragY instead of the saved prefs position, so the panel
     * follows the cursor before anything is saved.
     */
    private boolean dragging;
    /**
     * Offset of the cursor from the panel's top-left corner at grab time; keeping it stops the
     * panel from snapping its corner to the cursor.
     */
    private int grabDx, grabDy;
    private int dragX, dragY;
    /**
     * Height from the last render, read by tickMouse for hit tests and clamping. Its starting
     * value equals the bare panel height at scale 1: 10+12+6+38+44+10 = 120.
     */
    private int lastPanelH = 120;

    /** Last frame's button rects so mouse handling matches what was drawn. */
    private int tpaBtnX, tpaBtnY, ordBtnX, ordBtnY, winBtnW, winBtnH;
    /**
     * Set each frame by render; tickMouse ignores the delivery-button rectangles unless the
     * buttons were actually drawn.
     */
    private boolean winButtons;

    private HostAuctionHud() {}

    /**
     * Returns early unless the feature is enabled, the HUD is visible and there is either a live
     * session or pending sparks. The sparks are drawn even when the panel is not, so the IDLE
     * state with sparks still reaches the effects loop.
     */
    public void render(class_310 client, class_332 g) {
        if (!Entitlements.liveAuction()) return;
        if (client == null || ClientGui.hudHidden(client)) return;

        HostAuctionSession s = HostAuctionSession.INSTANCE;
        if (s.state() == HostAuctionSession.State.IDLE && AuctionFx.INSTANCE.sparks().isEmpty()) return;

        boolean showPanel = s.state() == HostAuctionSession.State.RUNNING
                || s.state() == HostAuctionSession.State.ENDED;
        float scale = AuctionPrefs.INSTANCE.hudScale;
        // Line height is never below 9 px, so a small scale such as 0.5 (round(5) = 5) still
        // leaves room for one row of text.
        int w = Math.round(BASE_W * scale);
        int line = Math.max(9, Math.round(10 * scale));

        // Layout: title + timer, bid card, min bid, total bids, lot hero.
        int titleH = line + 2;
        // The bid card holds the label, a 2 px gap, the names line, the amount line and 6 px of
        // slack. The 2 px from the card's bottom edge and the 6 px gap after it are applied when
        // drawing.
        int bidBlock = line + 2 + line + line + 6;
        int minBlock = line + line + line + line + 4;
        int extra = 0;
        String lots = s.lotsSummary();
        // The summary "—" marks a session with no lots, which shows the notes line in place of the
        // hero card.
        boolean showLots = lots != null && !lots.equals("—");
        boolean showNotes = !s.notes().isBlank();
        // Hero card: big item icon + quantity + full lot name.
        final int lotHeroH = 52;
        // The lot hero takes precedence, so notes are shown only when there is no lot summary.
        if (showLots) extra += lotHeroH + 4;
        else if (showNotes) extra += Math.max(line, 18) + 2;
        List<HostAuctionSession.Bid> top = s.topBids(3);
        // A leaderboard is only worth a row when there is more than one bidder.
        if (top.size() > 1) extra += line + 2; // leaderboard strip
        // ENDED + winner: TPA / ORDERS buttons.
        boolean showWinBtns = s.state() == HostAuctionSession.State.ENDED
                && s.winner() != null && !s.winner().isBlank();
        int winBtnBlock = showWinBtns ? (line + 10) : 0;
        if (showWinBtns) extra += winBtnBlock;
        // Ticker (plus optional mark line) as a reserved bottom strip, so it never overlaps the cards.
        boolean showTicker = AuctionPrefs.INSTANCE.showDiscordTicker && showPanel;
        boolean customTicker = showTicker && hasCustomTickerText();
        // At scale 1 this is max(12, 14) = 14 px, or 24 px when custom text adds the 10 px mark
        // line.
        int tickerH = showTicker ? Math.max(12, line + 4) + (customTicker ? 10 : 0) : 0;

        // Every section's height is added up before drawing so that panelBox can clamp the whole
        // panel onscreen. The same total is stored for tickMouse.
        int h = PAD + titleH + 6 + bidBlock + minBlock + extra + tickerH + PAD;
        lastPanelH = h;

        int[] box = panelBox(client, w, h);
        int x = box[0], y = box[1];
        int accent = currentAccent();

        if (showPanel) {
            float opacity = AuctionPrefs.INSTANCE.hudOpacity;
            // Fade the panel during the final 8s.
            if (AuctionPrefs.INSTANCE.fadeMode && s.state() == HostAuctionSession.State.RUNNING) {
                long rem = s.remainingMs();
                if (rem < 8000L) {
                    // Linear fade over the last 8 s, with a floor of 0.55. For example, with 4000
                    // ms left, fade = 0.55 + 0.45 × 0.5 = 0.775, and an opacity of 0.9 becomes
                    // 0.6975.
                    float fade = 0.55f + 0.45f * (rem / 8000f);
                    opacity = Math.max(0.55f, opacity * fade);
                }
            }
            int bg = withAlpha(0xFF14141C, opacity);
            // The cards are drawn slightly more opaque than the background so they stand out; the
            // value is capped at 1.
            int card = withAlpha(0xFF1C1C28, Math.min(1f, opacity + 0.08f));
            int muted = 0xFF9A9AAA;
            int soft = 0xFFE8E8F0;

            // The glow is drawn before the background fill, so its outer rings sit outside the
            // panel while the inner parts are overdrawn by the panel body.
            if (AuctionPrefs.INSTANCE.illuminateBorder) {
                drawIlluminate(g, x, y, w, h, accent);
            }
            g.method_25294(x, y, x + w, y + h, bg);
            g.method_25294(x, y, x + w, y + 2, accent);
            g.method_25294(x, y, x + 2, y + h, accent);

            // --- Title row ---
            int yy = y + PAD;
            g.method_51433(client.field_1772, "DalreTor Auction", x + PAD + 2, yy, accent, false);
            String timer;
            if (s.state() == HostAuctionSession.State.RUNNING) {
                timer = formatTimer(s.remainingMs());
            } else {
                // After the session ends, "DONE" means a winner was recorded and "END" means none
                // was.
                timer = s.winner() != null ? "DONE" : "END";
            }
            // The timer is grey when not running, red under 5 s, and otherwise light.
            int tCol = s.state() != HostAuctionSession.State.RUNNING ? 0xFFAAAAAA
                    : (s.remainingMs() < 5000 ? 0xFFFF5555 : soft);
            int tw = client.field_1772.method_1727(timer);
            // The timer is right-aligned by subtracting its measured pixel width from the panel's
            // right padding edge.
            g.method_51433(client.field_1772, timer, x + w - PAD - tw, yy, tCol, false);
            yy += titleH + 6;

            // --- Highest bid card (top names + figure) ---
            int cardBottom = yy + bidBlock - 2;
            g.method_25294(x + PAD - 2, yy - 3, x + w - PAD + 2, cardBottom, card);
            g.method_51433(client.field_1772, "Highest Bid", x + PAD, yy, muted, false);
            yy += line + 2;
            HostAuctionSession.Bid high = s.highest();
            if (high != null) {
                String topLine = topNamesLine(top, client, w - PAD * 2 - 4);
                g.method_51433(client.field_1772, topLine, x + PAD, yy, 0xFFFFFFFF, false);
                yy += line;
                g.method_51433(client.field_1772, MoneyFmt.format(high.amount), x + PAD, yy, 0xFF7CFFB2, false);
            } else {
                g.method_51433(client.field_1772, "—", x + PAD, yy, 0xFF666677, false);
                yy += line;
                g.method_51433(client.field_1772, MoneyFmt.format(0.0), x + PAD, yy, 0xFF555566, false);
            }
            // The cursor jumps to the card's fixed bottom instead of relying on the lines drawn,
            // so both branches above leave the same spacing.
            yy = cardBottom + 6;

            // --- Min bid ---
            g.method_51433(client.field_1772, "Minimum Bid", x + PAD, yy, muted, false);
            yy += line;
            g.method_51433(client.field_1772, MoneyFmt.format(s.minBid()), x + PAD, yy, soft, false);
            yy += line;

            // --- Total bids ---
            g.method_51433(client.field_1772, "Total bids", x + PAD, yy, muted, false);
            yy += line;
            // The number shown under "Total bids" comes from the session's totalPaidYou count.
            g.method_51433(client.field_1772, Integer.toString(s.totalPaidYou()), x + PAD, yy, soft, false);
            yy += line + 4;

            // --- Leaderboard strip (rank · name · amount) ---
            if (top.size() > 1) {
                String board = leaderboardStrip(top, client, w - PAD * 2);
                g.method_51433(client.field_1772, board, x + PAD, yy, 0xFFB8B0C8, false);
                yy += line + 2;
            }

            // --- Lot hero: item icon + qty + full name ---
            if (showLots) {
                drawLotHero(g, client, s, x, yy, w, lotHeroH, accent, card, opacity);
                yy += lotHeroH + 4;
            } else if (showNotes) {
                g.method_51433(client.field_1772, ellipsize(client, s.notes(), w - PAD * 2), x + PAD, yy, 0xFFB8B0C8, false);
                yy += line + 2;
            }

            // --- ENDED + winner: TPA / ORDERS buttons ---
            winButtons = showWinBtns;
            if (showWinBtns) {
                winBtnH = line + 4;
                // Both buttons share one width, sized to fit the longer label "ORDERS" plus 12 px
                // of padding, with a floor of 36 px.
                winBtnW = Math.max(36, client.field_1772.method_1727("ORDERS") + 12);
                int gap = 6;
                // The rectangles are stored in fields because tickMouse tests clicks against them
                // on later ticks.
                tpaBtnX = x + PAD; tpaBtnY = yy;
                ordBtnX = tpaBtnX + winBtnW + gap; ordBtnY = yy;
                g.method_25294(tpaBtnX, tpaBtnY, tpaBtnX + winBtnW, tpaBtnY + winBtnH, 0xFF3A2A34);
                g.method_25294(ordBtnX, ordBtnY, ordBtnX + winBtnW, ordBtnY + winBtnH, 0xFF2A3040);
                g.method_51433(client.field_1772, "TPA", tpaBtnX + 6, tpaBtnY + 3, soft, false);
                g.method_51433(client.field_1772, "ORDERS", ordBtnX + 6, ordBtnY + 3, soft, false);
                yy += winBtnH + 6;
            }

            if (showTicker) {
                // The ticker is anchored to the panel's bottom, not to yy, so it always lands in
                // its reserved strip whatever sections sit above it.
                drawDiscordTicker(g, client, x, y + h - tickerH - 4, w, tickerH, accent, opacity);
            }
        } else {
            winButtons = false;
        }

        if (AuctionPrefs.INSTANCE.auctionEffects) {
            for (AuctionFx.Spark sp : AuctionFx.INSTANCE.sparks()) {
                int a = 0xFF;
                long left = sp.until - System.currentTimeMillis();
                // A spark is fully opaque until its last 300 ms, then fades linearly, never below
                // an alpha of 40. For example, with 150 ms left the alpha is 127.
                if (left < 300) a = Math.max(40, (int) (255f * (left / 300f)));
                // The spark's RGB is kept and its alpha byte is replaced with the faded value.
                int col = (sp.color & 0xFFFFFF) | (a << 24);
                int sz = sp.size;
                g.method_25294((int) sp.x, (int) sp.y, (int) sp.x + sz, (int) sp.y + sz, col);
            }
        }
    }

    /**
     * NOW UP card: the lot's item icon at 2×, quantity, display name and an optional
     * price estimate.
     */
    private void drawLotHero(
            class_332 g,
            class_310 client,
            HostAuctionSession s,
            int x,
            int yy,
            int w,
            int heroH,
            int accent,
            int card,
            float opacity) {
        int left = x + PAD - 2;
        int right = x + w - PAD + 2;
        g.method_25294(left, yy - 1, right, yy + heroH, card);
        // thin accent rules along the card's top and bottom
        int edge = (accent & 0xFFFFFF) | (Math.round(0.55f * opacity * 255f) << 24);
        g.method_25294(left, yy - 1, right, yy, edge);
        g.method_25294(left, yy + heroH - 1, right, yy + heroH, edge);

        // Only the first lot is featured. An empty lot list gives no icon and falls back to the
        // session summary for the name.
        AuctionItem lot = s.lots().isEmpty() ? null : s.lots().get(0);
        class_1799 icon = lot != null ? lot.icon() : class_1799.field_8037;
        int iconX = left + 4;
        int iconY = yy + 4;
        // An empty stack draws no icon, and the text then starts near the card's left edge instead
        // of past the icon area.
        if (!icon.method_7960()) {
            // 2× sprite in a fixed box so every lot reads the same size on the HUD.
            Matrix3x2fStack pose = g.method_51448();
            pose.pushMatrix();
            pose.translate(iconX, iconY);
            pose.scale(2f, 2f);
            g.method_51427(icon, 0, 0);
            pose.popMatrix();
        }

        // A 16 px item icon drawn at 2× occupies 32 px, so the text starts 4 px past it.
        int textX = icon.method_7960() ? left + 6 : iconX + 36;
        // The quantity prefix such as "3×" is empty when there is no lot, so nameX then starts
        // just 5 px after textX.
        String qty = lot != null ? (lot.qty + "×") : "";
        String name = lot != null ? lot.pretty() : s.lotsSummary();
        // Label line
        g.method_51433(client.field_1772, "NOW UP", textX, yy + 3, mutedAccent(accent, opacity), false);
        // Qty + big name
        int lotCol = 0xFF000000 | (accent & 0xFFFFFF);
        g.method_51433(client.field_1772, qty, textX, yy + 16, lotCol, false);
        int nameX = textX + client.field_1772.method_1727(qty) + 5;
        // The name is fitted to the space between nameX and the card's right edge, less 4 px,
        // before the 1.2× scale is applied.
        String shown = ellipsize(client, name, (right - nameX) - 4);
        Matrix3x2fStack pose = g.method_51448();
        pose.pushMatrix();
        // The pose is pushed and popped around the scaled name so the 1.2× scale does not leak
        // into later draws.
        pose.translate(nameX, yy + 15);
        pose.scale(1.2f, 1.2f);
        g.method_51433(client.field_1772, shown, 0, 0, lotCol, false);
        pose.popMatrix();
        // Estimate from the local market snapshot; the unit price is sanity-checked before use.
        String est = lotEstLine(lot);
        if (est != null) {
            int estCol = withAlpha(0xFF9CA3AF, Math.min(1f, opacity + 0.05f));
            g.method_51433(client.field_1772, est, textX, yy + heroH - 18, estCol, false);
        }
    }

    /** "~total est" and optional "/each". Items without a known value show nothing. */
    private static String lotEstLine(AuctionItem lot) {
        // With no item id there is nothing to look up, and the estimate line is omitted.
        if (lot == null || lot.itemId == null || lot.itemId.isBlank()) return null;
        try {
            // A quantity of 0 or less is priced as one item.
            int qty = Math.max(1, lot.qty);
            double tot = MarketLocalDb.INSTANCE.valueAmount(lot.itemId, qty);
            // The negated test also treats NaN as missing. In that case the total is rebuilt from
            // the going unit price, but only if that unit price is positive and passes the sanity
            // check.
            if (!(tot > 0)) {
                double unit = MarketLocalDb.INSTANCE.goingUnit(lot.itemId);
                if (!(unit > 0) || !MoneyFmt.isSaneUnit(unit)) return null;
                tot = unit * qty;
            }
            // A single item shows only the total, because a per-unit figure would repeat it.
            if (qty <= 1) return "~" + MoneyFmt.format(tot) + " est";
            double unit = MarketLocalDb.INSTANCE.goingUnit(lot.itemId);
            if (MoneyFmt.isSaneUnit(unit) && unit > 0) {
                // For stacks, the per-unit price is appended only when it is positive and sane.
                // For example, 4 items at 25 give "~" + total + " est · " + unit + "/ea".
                return "~" + MoneyFmt.format(tot) + " est · "
                        + MoneyFmt.format(unit) + "/ea";
            }
            return "~" + MoneyFmt.format(tot) + " est";
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static int mutedAccent(int accent, float opacity) {
        // The alpha follows opacity × 200 but is clamped to the range 120–220. For example,
        // opacity 0.9 gives 180, and opacity 0.3 gives 60, which is raised to 120.
        int a = Math.max(120, Math.min(220, Math.round(opacity * 200f)));
        return (accent & 0xFFFFFF) | (a << 24);
    }

    // --- Bottom ticker ---------------------------------------------------------

    private static boolean hasCustomTickerText() {
        String raw = AuctionPrefs.INSTANCE.discordTickerText;
        if (raw == null || raw.isBlank()) return false;
        String t = raw.trim().toLowerCase(Locale.ROOT);
        // Text is "custom" only when it is not blank and is not one of the listed default-like
        // words. Only custom text earns the extra mark line and the added 10 px of height.
        return !(t.equals("dalretor") || t.contains("zipshub") || t.contains("discord"));
    }

    /**
     * Bottom strip: a DalreTor mark line when custom text is set, then the scrolling ticker text.
     * Reserved height is added in {@link #render} so it never overlaps the bid cards.
     */
    private void drawDiscordTicker(
            class_332 g,
            class_310 client,
            int x,
            int y,
            int w,
            int h,
            int accent,
            float opacity) {
        String raw = AuctionPrefs.INSTANCE.discordTickerText;
        boolean custom = hasCustomTickerText();
        // Blank text, or text containing the listed word in any case, is replaced by the built-in
        // invitation message.
        if (raw == null || raw.isBlank() || raw.toLowerCase(Locale.ROOT).contains("zipshub")) {
            raw = "Join our Discord for zero-delay auction alerts";
        } else {
            raw = raw.replace("Zipshub", "DalreTor").replace("zipshub", "DalreTor");
        }

        // Custom ticker text gets a centered DalreTor mark above the strip.
        if (custom) {
            String mark = "DalreTor";
            int mw = client.field_1772.method_1727(mark);
            g.method_51433(client.field_1772, mark, x + (w - mw) / 2, y + 1, 0xFFB4233A, false);
            y += 10;
            h -= 10;
            h = Math.max(10, h);
        }

        // The separator makes the text loop visibly when the scroll wraps from the end back to the
        // start.
        String unit = raw.trim() + "   ·   ";
        int pad = 8;
        int innerW = Math.max(8, w - pad * 2);
        int strip = withAlpha(0xFF0B0B0C, Math.min(1f, opacity + 0.05f));
        int lineCol = (accent & 0xFFFFFF) | (Math.round(0.55f * opacity * 255f) << 24);
        g.method_25294(x + 4, y, x + w - 4, y + 1, lineCol);
        g.method_25294(x + 4, y + 1, x + w - 4, y + h, strip);

        int textCol = (accent & 0xFFFFFF) | ((Math.round(Math.min(1f, opacity + 0.1f) * 0xFF)) << 24);
        long now = System.currentTimeMillis();
        // The start index advances by one character every 145 ms and wraps at the unit's length.
        // The max(1, …) guards the modulo, although the separator already keeps the unit
        // non-empty.
        int start = (int) ((now / 145L) % Math.max(1, unit.length()));
        StringBuilder shown = new StringBuilder();
        int guard = 0;
        // Characters are appended cyclically until the text fills innerW. The guard caps this at
        // three passes over the unit, so a string whose glyphs measure zero width cannot loop
        // forever.
        while (client.field_1772.method_1727(shown.toString()) < innerW && guard++ < unit.length() * 3) {
            shown.append(unit.charAt((start + shown.length()) % unit.length()));
        }
        // The last appended character can overshoot innerW, so the text is trimmed back from the
        // end, always keeping at least one character.
        while (shown.length() > 1 && client.field_1772.method_1727(shown.toString()) > innerW) {
            shown.setLength(shown.length() - 1);
        }
        g.method_51433(client.field_1772, shown.toString(), x + pad,
                y + Math.max(2, (h - client.field_1772.field_2000) / 2 + 1), textCol, false);
    }

    // --- Illuminate border ----------------------------------------------------

    /**
     * Glowing border: a layered outer fringe drifting in hue, gradient bands sweeping along the
     * panel edges and a crisp inner rim, boosted while an alert border flash is active.
     */
    private void drawIlluminate(class_332 g, int x, int y, int w, int h, int accent) {
        long now = System.currentTimeMillis();
        // Slow breathing pulse.
        float pulse = 0.72f + 0.28f * (float) Math.sin(now / 320.0);
        float flash = AuctionFx.INSTANCE.borderFlashStrength();
        // An active flash (above 0.05) brightens the pulse by up to 0.55 × strength, capped at 1.
        if (flash > 0.05f) pulse = Math.min(1f, pulse + flash * 0.55f);

        // Outer soft fringe: a few nested ring strokes that shimmer + drift in hue.
        int[] spreads = {16, 12, 9, 6, 4, 2};
        // Each alpha pairs with the spread at the same index. Wide rings are faint and tight rings
        // are strong, which layers into a soft falloff.
        float[] alphas =  {0.10f, 0.16f, 0.24f, 0.36f, 0.52f, 0.70f};
        for (int i = 0; i < spreads.length; i++) {
            int s = spreads[i];
            // Each ring samples the accent's color family at a phase that cycles every 1.6 s.
            // Rings are offset by 0.09 each, so the hue ripples outward.
            float t = ((now / 1600f) + i * 0.09f) % 1f;
            int glow = HudColors.sampleFamily(accent, t);
            if (flash > 0.05f) {
                glow = HudColors.blend(glow, AuctionFx.INSTANCE.borderFlashColor(), flash * 0.7f);
            }
            // Ring alpha is scaled by the pulse; for example, the innermost ring at pulse 1 gets
            // round(0.70 × 255) = 179.
            int a = Math.max(0, Math.min(255, Math.round(alphas[i] * pulse * 255f)));
            int c = (glow & 0xFFFFFF) | (a << 24);
            g.method_25294(x - s, y - s, x + w + s, y - s + s, c);                 // top
            g.method_25294(x - s, y + h, x + w + s, y + h + s, c);                  // bottom
            g.method_25294(x - s, y, x - s + s, y + h, c);                          // left
            g.method_25294(x + w, y, x + w + s, y + h, c);                          // right
        }

        // Swept bright edge: band gradients moving around the perimeter.
        float phase = (now % 1800L) / 1800f;
        drawGradientEdge(g, x - 2, y - 2, w + 4, 3, accent, phase, 0f, pulse);          // top
        drawGradientEdge(g, x + w - 1, y - 2, 3, h + 4, accent, phase, 0.25f, pulse);   // right
        drawGradientEdge(g, x - 2, y + h - 1, w + 4, 3, accent, phase, 0.5f, pulse);    // bottom
        drawGradientEdge(g, x - 2, y - 2, 3, h + 4, accent, phase, 0.75f, pulse);       // left

        // Crisp inner rim so the panel edge pops off busy backgrounds.
        int rimCol = HudColors.sampleFamily(accent, (phase + 0.18f) % 1f);
        // The rim alpha is at most round(0.95 × 255) = 242 and dims with the pulse.
        int rimA = Math.round(0.95f * pulse * 255f);
        int rim = (rimCol & 0xFFFFFF) | (rimA << 24);
        g.method_25294(x - 1, y - 1, x + w + 1, y + 1, rim);
        g.method_25294(x - 1, y + h - 1, x + w + 1, y + h + 1, rim);
        g.method_25294(x - 1, y - 1, x + 1, y + h + 1, rim);
        g.method_25294(x + w - 1, y - 1, x + w + 1, y + h + 1, rim);
    }

    /**
     * Draw one edge as a moving gradient light band. {@code edgeOffset} shifts the colour phase
     * per edge; from 0.5 on the band runs in reverse so it travels around the frame.
     */
    private void drawGradientEdge(
            class_332 g, int x, int y, int w, int h,
            int accent, float phase, float edgeOffset, float pulse) {
        // Orientation is inferred from shape, so the 3 px thick strips passed in are horizontal
        // when their width is greater than or equal to their height.
        boolean horiz = w >= h;
        int len = horiz ? w : h;
        // About one segment per 3 px, with at least 10. A 180 px edge gives 60 segments.
        int segs = Math.max(10, len / 3);
        for (int i = 0; i < segs; i++) {
            float u = i / (float) segs;
            // Direction flips on the bottom and left edges so the head travels around the frame.
            float along = edgeOffset >= 0.5f ? 1f - u : u;
            float t = (phase + edgeOffset + along * 0.25f) % 1f;
            int col = HudColors.sampleFamily(accent, t);
            // The base alpha runs from 0.65 × 240 = 156 to 240 as the pulse rises; the 60 floor is
            // never reached for pulses in range.
            int a = Math.max(60, Math.min(255, Math.round((0.65f + 0.35f * pulse) * 240f)));
            // Extra brightness near the moving head position along the edge.
            float head = 1f - Math.abs(((along - (phase % 1f)) + 1.5f) % 1f - 0.5f) * 2f;
            if (head > 0.65f) {
                // Segments with head above 0.65 gain up to 100 alpha at the exact head, capped at
                // 255.
                a = Math.min(255, a + Math.round((head - 0.65f) / 0.35f * 100f));
            }
            int c = (col & 0xFFFFFF) | (a << 24);
            if (horiz) {
                int x0 = x + Math.round(u * w);
                int x1 = x + Math.round((i + 1) / (float) segs * w);
                // Rounding could make a segment zero wide, so it is drawn at least 1 px wide to
                // leave no gaps.
                g.method_25294(x0, y, Math.max(x0 + 1, x1), y + h, c);
            } else {
                int y0 = y + Math.round(u * h);
                int y1 = y + Math.round((i + 1) / (float) segs * h);
                g.method_25294(x, y0, x + w, Math.max(y0 + 1, y1), c);
            }
        }
    }

    // --- Formatting helpers ---------------------------------------------------

    /** Top bidder, then up to two more names; the third only when its bid is within 1% of the top. */
    private static String topNamesLine(List<HostAuctionSession.Bid> top, class_310 client, int maxPx) {
        if (top.isEmpty()) return "—";
        // The top bidder is always shown first; the whole line is still ellipsized to maxPx at the
        // end.
        StringBuilder sb = new StringBuilder(top.get(0).player);
        for (int i = 1; i < Math.min(3, top.size()); i++) {
            String next = " · " + top.get(i).player;
            // The loop stops at the first name that would overflow the width. The second name is
            // always allowed, but the third needs a bid of at least 99% of the top. For example,
            // with a top of 1000, a third bid of 995 is shown and 980 is not.
            if (client.field_1772.method_1727(sb.toString() + next) > maxPx
                    || (i != 1 && !(top.get(i).amount >= top.get(0).amount * 0.99))) {
                break;
            }
            sb.append(next);
        }
        return ellipsize(client, sb.toString(), maxPx);
    }

    /** "1.Bob $500  2.Ann $450" style, truncated to width. */
    private static String leaderboardStrip(List<HostAuctionSession.Bid> top, class_310 client, int maxPx) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < top.size(); i++) {
            HostAuctionSession.Bid b = top.get(i);
            if (i > 0) sb.append("  ");
            // Each entry is its rank, a name shortened to 8 characters and a compact amount,
            // separated by two spaces.
            sb.append(i + 1).append('.').append(shortName(b.player, 8)).append(' ').append(compact(b.amount));
        }
        return ellipsize(client, sb.toString(), maxPx);
    }

    private static String shortName(String n, int max) {
        if (n == null) return "?";
        // Long names keep max − 1 characters plus an ellipsis. For example, "Alexander" with max 8
        // becomes "Alexand…".
        return n.length() <= max ? n : n.substring(0, max - 1) + "…";
    }

    private static String compact(double amount) {
        String s = MoneyFmt.format(amount);
        // A "$" is prepended only when the formatter did not already add one, so it is never
        // doubled.
        return s.startsWith("$") ? s : "$" + s;
    }

    private static String ellipsize(class_310 client, String s, int maxPx) {
        if (s == null) return "";
        if (client.field_1772.method_1727(s) <= maxPx) return s;
        while (s.length() > 1 && client.field_1772.method_1727(s + "…") > maxPx) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    // --- Input ---------------------------------------------------------------

    public void tickMouse(class_310 client) {
        if (client == null) return;
        HostAuctionSession s = HostAuctionSession.INSTANCE;

        // The cursor-release logic runs before the IDLE and open-menu early returns, so the flag
        // still gets cleared when the session leaves the ended-with-winner state.
        boolean screenOpen = ClientGui.screen(client) != null;
        boolean endedWin = s.state() == HostAuctionSession.State.ENDED
                && s.winner() != null && !s.winner().isBlank();
        // ENDED + winner with no menu open: free the cursor so TPA/ORDERS can be clicked.
        if (endedWin && !screenOpen) {
            if (client.field_1729.method_1613()) {
                client.field_1729.method_1610();
                // The flag records that the cursor was released here, so it is re-grabbed only
                // when this code was what released it.
                cursorFreedForWin = true;
            }
        } else if (cursorFreedForWin) {
            cursorFreedForWin = false;
            // The cursor is re-grabbed only with no menu open and when it is not already grabbed,
            // so an open menu keeps control of the cursor.
            if (!screenOpen && !client.field_1729.method_1613()) client.field_1729.method_1612();
        }

        if (s.state() == HostAuctionSession.State.IDLE) {
            prevMouseDown = false;
            dragging = false;
            return;
        }
        // Yield to open menus.
        if (ClientGui.screen(client) != null) {
            prevMouseDown = false;
            dragging = false;
            return;
        }

        float scale = AuctionPrefs.INSTANCE.hudScale;
        int w = Math.round(BASE_W * scale);
        // The height drawn last frame (120, the bare panel height at scale 1, before the first render).
        int h = lastPanelH;
        int[] box = panelBox(client, w, h);
        int x = box[0], y = box[1];

        // Convert the cursor from window pixels to scaled GUI coordinates.
        client.method_22683().method_4490();
        int sw = client.method_22683().method_4486();
        int sh = client.method_22683().method_4502();
        int screenW = client.method_22683().method_4480();
        int screenH = client.method_22683().method_4507();
        // If the window size reads as zero, a second pair of size values is tried. If both are
        // zero, the tick is skipped to avoid dividing by zero below.
        if (screenW <= 0) screenW = client.method_22683().method_4489();
        if (screenH <= 0) screenH = client.method_22683().method_4506();
        if (screenW <= 0 || screenH <= 0) return;
        double cx = client.field_1729.method_1603();
        double cy = client.field_1729.method_1604();
        // Window pixels are mapped to scaled GUI units. For example, a 1920 px window with a
        // 960-unit GUI width halves the cursor x.
        double mx = cx * sw / screenW;
        double my = cy * sh / screenH;
        boolean down = client.field_1729.method_1608();

        if (down && !prevMouseDown) {
            // Delivery buttons only react while they were drawn last frame.
            boolean buttonsArmed = winButtons;
            if (buttonsArmed && hit(mx, my, tpaBtnX, tpaBtnY, winBtnW, winBtnH)) {
                DalreTorMod.LOGGER.info("DalreTor auction click TPA mx={} my={} btn={},{}",
                        (int) mx, (int) my, tpaBtnX, tpaBtnY);
                HostAuctionSession.INSTANCE.deliverWinner("tpa");
            } else if (buttonsArmed && hit(mx, my, ordBtnX, ordBtnY, winBtnW, winBtnH)) {
                DalreTorMod.LOGGER.info("DalreTor auction click ORDERS mx={} my={} btn={},{}",
                        (int) mx, (int) my, ordBtnX, ordBtnY);
                HostAuctionSession.INSTANCE.deliverWinner("order");
            } else if (mx >= x && mx < x + w && my >= y && my < y + 16
                    && !AuctionPrefs.INSTANCE.hudLocked) {
                dragging = true;
                grabDx = (int) mx - x;
                grabDy = (int) my - y;
                dragX = x;
                dragY = y;
            }
        } else if (down && dragging) {
            // During a drag the position is clamped to a 2 px margin inside the scaled screen. The
            // max(2, …) keeps the upper bound valid when the panel is wider than the screen.
            dragX = clamp((int) mx - grabDx, 2, Math.max(2, sw - w - 2));
            dragY = clamp((int) my - grabDy, 2, Math.max(2, sh - h - 2));
        } else if (!down && prevMouseDown && dragging) {
            // The position is persisted only on release, so the prefs file is written once per
            // drag.
            AuctionPrefs.INSTANCE.hudX = dragX;
            AuctionPrefs.INSTANCE.hudY = dragY;
            AuctionPrefs.INSTANCE.save();
            dragging = false;
        }
        prevMouseDown = down;
    }

    /** True only on ENDED + winner HUD with no menu open (keep cursor free for TPA/ORDERS). */
    public boolean blockMouseGrab() {
        // This check reads the client itself, so callers need no client reference. An open menu
        // always lets the grab proceed.
        class_310 client = class_310.method_1551();
        if (client != null && ClientGui.screen(client) != null) return false;
        HostAuctionSession s = HostAuctionSession.INSTANCE;
        return s.state() == HostAuctionSession.State.ENDED
                && s.winner() != null && !s.winner().isBlank();
    }

    private static boolean hit(double mx, double my, int x, int y, int w, int h) {
        // The hit box extends 2 px beyond the drawn button on every side, to forgive slightly
        // missed clicks.
        int pad = 2;
        return mx >= x - pad && mx < x + w + pad && my >= y - pad && my < y + h + pad;
    }

    private int currentAccent() {
        if (!AuctionPrefs.INSTANCE.rainbowMode) return AuctionPrefs.INSTANCE.accentColor;
        // In rainbow mode the hue cycles every 6 s at fixed saturation and value, and the alpha is
        // forced to opaque.
        float hue = (System.currentTimeMillis() % 6000L) / 6000f;
        return 0xFF000000 | HudColors.hsvToRgb(hue, 0.75f, 1.0f);
    }

    private int[] panelBox(class_310 client, int w, int h) {
        int sw = client.method_22683().method_4486();
        int sh = client.method_22683().method_4502();
        // A negative saved coordinate means "not placed yet", and the panel is centered on that
        // axis.
        int x = AuctionPrefs.INSTANCE.hudX >= 0 ? AuctionPrefs.INSTANCE.hudX : (sw - w) / 2;
        int y = AuctionPrefs.INSTANCE.hudY >= 0 ? AuctionPrefs.INSTANCE.hudY : (sh - h) / 2;
        if (dragging) {
            x = dragX;
            y = dragY;
        }
        // Clamping is applied after the drag override, so even a live drag or a stale saved
        // position stays at least 2 px inside the screen. The returned array also carries the
        // width and height.
        return new int[]{clamp(x, 2, Math.max(2, sw - w - 2)), clamp(y, 2, Math.max(2, sh - h - 2)), w, h};
    }

    private static String formatTimer(long ms) {
        // Remaining milliseconds are rounded up to whole seconds, so the display reads 0:00 only
        // when no time is left. For example, 61001 ms gives 62 s, shown as "1:02", and negative
        // values give "0:00".
        long sec = Math.max(0L, (ms + 999L) / 1000L);
        long m = sec / 60L;
        long s = sec % 60L;
        return String.format("%d:%02d", m, s);
    }

    private static int withAlpha(int rgb, float opacity) {
        // Opacity is clamped to 0–1 and converted to an alpha byte; 0.5 gives round(127.5) = 128.
        // That byte replaces the color's original alpha.
        int a = Math.max(0, Math.min(255, Math.round(opacity * 255f))) << 24;
        return (rgb & 0x00FFFFFF) | a;
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
