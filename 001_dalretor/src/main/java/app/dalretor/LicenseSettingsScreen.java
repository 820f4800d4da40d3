/*
 * Shows a tabbed settings panel with five pages: page 0 edits and binds a hidden license key and
 * links to account screens, and pages 1 to 4 list action and ON/OFF rows built from UiPrefs,
 * DalreTorClientConfig and AuctionPrefs. The draw method lays out the panel on every frame and
 * stores its geometry (top, bottom, keyY, historyY) and the clickable row positions in hits. The
 * click, scroll and key handlers reuse those values, so input depends on at least one frame having
 * been drawn first. Typed and pasted key text passes through sanitizeKey, and binding hands the
 * buffer to Entitlements. Closing returns to the screen that was showing when the panel opened.
 */
package app.dalretor;

import app.dalretor.account.AccountConnectionScreen;
import app.dalretor.account.PrivateHistoryScreen;
import app.dalretor.auction.AuctionPrefs;
import app.dalretor.auction.AuctionSettingsScreen;
import app.dalretor.live.LiveAppearanceScreen;
import app.dalretor.live.LiveConnectionsScreen;
import app.dalretor.live.LiveFilterScreen;
import app.dalretor.live.LiveRuntime;
import app.dalretor.market.MarketScreen;
import app.dalretor.market.UiPrefs;
import app.dalretor.market.sync.CommunitySyncScreen;
import app.dalretor.payments.PaymentRuntime;
import app.dalretor.payments.PaymentsScreen;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class LicenseSettingsScreen extends class_437 {

    /**
     * One settings line. action runs on a click and second, when present, runs on a click in the
     * right-hand 60 pixels. A null action marks an informational row that is drawn in gray and is
     * never clickable.
     */
    private record Row(String label, String value, Runnable action, Runnable second) {}

    /**
     * Screen y of a row that was fully visible and clickable in the last frame. The click handler
     * tests rows only at these recorded positions.
     */
    private record Hit(int y, Row row) {}

    /**
     * Tab titles indexed by page. Index 0 is the account page, which is drawn by renderAccount
     * rather than by rows().
     */
    private static final String[] PAGES = {"Account", "Market", "Orders", "Style", "Live"};
    private static final String WEBSITE = "https://hub-site.example";
    private static final String DISCORD = "https://discord.gg/EXAMPLE";

    /**
     * Tries to open the address through the platform handler. If that throws, the address is
     * copied to the clipboard handler that pasteClipboard reads from, and a notice tells the
     * player.
     */
    private void openLink(String address) {
        try { class_156.method_668().method_673(URI.create(address)); }
        catch (Exception failed) {
            field_22787.field_1774.method_1455(address);
            PaymentRuntime.notice("Link copied: " + address);
        }
    }

    private final class_437 parent;
    private int page;
    private int scroll;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int top;
    private int keyY;
    private int historyY;
    private int bottom;
    /**
     * Key text being edited. It holds only what sanitizeKey lets through, at most 64 characters.
     */
    private String buffer = "";
    /**
     * Starts true so the player can type a key on the account page right away. Tab clicks and
     * clicks on page 0 change it.
     */
    private boolean keyFocused = true;
    /**
     * Rebuilt by rows() on every frame of pages 1 to 4, so each displayed value reflects the
     * current preference state.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Cleared and refilled during each draw and read by the click handler. A click therefore hits
     * exactly what was on screen in the last frame.
     */
    private final List<Hit> hits = new ArrayList<>();

    public LicenseSettingsScreen(class_437 parent) {
        super(class_2561.method_43470("DalreTor Settings"));
        this.parent = parent;
        // Fills the field with the stored key so the player can rebind it or check its last four
        // characters. A null key becomes an empty buffer.
        String key = Entitlements.INSTANCE.licenseKey();
        buffer = key == null ? "" : key;
    }

    public static void open() {
        class_310 client = class_310.method_1551();
        // Uses the current screen as the parent, so closing this panel goes back to wherever it
        // was opened from.
        if (client != null) ClientGui.setScreen(client, new LicenseSettingsScreen(ClientGui.screen(client)));
    }

    private void action(String label, String value, Runnable run) { rows.add(new Row(label, value, run, null)); }

    private void toggle(String label, BooleanSupplier get, Runnable run) {
        // Samples the supplier once while the row is built. Because rows are rebuilt on every
        // frame, the label updates on the next frame after a click.
        action(label, get.getAsBoolean() ? "ON" : "OFF", run);
    }

    private void feature(String label, String name, BooleanSupplier get) {
        // Sends the negation of the current config value to UiPrefs under the given feature name.
        // The toggle therefore always flips whatever state the config reports.
        toggle(label, get, () -> UiPrefs.INSTANCE.setFeature(name, !get.getAsBoolean()));
    }

    /**
     * Pages 1 to 4 fill rows here. Page 0 and any other value leave rows empty.
     */
    private void rows() {
        rows.clear();
        UiPrefs p = UiPrefs.INSTANCE;
        DalreTorClientConfig c = DalreTorClientConfig.INSTANCE;
        AuctionPrefs a = AuctionPrefs.INSTANCE;
        switch (page) {
            case 1 -> {
                action("Market book / flips / crafts", "Open", () -> ClientGui.setScreen(field_22787, new MarketScreen(this)));
                action("Community market status", "Open", () -> ClientGui.setScreen(field_22787, new CommunitySyncScreen(this)));
                // Rows with a null action are status text only. They get no hover highlight and
                // are never added to hits.
                action("Observed price collection", "Always active", null);
                feature("Search panel", "ahSearch", () -> c.ahSearch);
                feature("Price tooltips", "hoverTooltips", () -> c.hoverTooltips);
                feature("Auction market side panel", "ahSidePanel", () -> c.ahSidePanel);
                // The only row that uses second. A click in the right 60 pixels adds 0.5 and any
                // other click subtracts 0.5, with the value kept between 0 and 99 and saved each
                // time. For example, 5.0 goes down to 4.5 and 99.0 stays at 99.0.
                rows.add(new Row("AH sale fee (%)", String.format(Locale.ROOT, "\u2212  %.1f%%  +", p.marketSellFeePercent), () -> { p.marketSellFeePercent = Math.max(0, p.marketSellFeePercent - 0.5); p.save(); }, () -> { p.marketSellFeePercent = Math.min(99, p.marketSellFeePercent + 0.5); p.save(); }));
                toggle("Show profitable flips only", () -> p.profitableFlipsOnly, () -> { p.profitableFlipsOnly = !p.profitableFlipsOnly; p.save(); });
                toggle("Require both quotes within 30m", () -> p.freshFlipsOnly, () -> { p.freshFlipsOnly = !p.freshFlipsOnly; p.save(); });
            }
            case 2 -> {
                toggle("Show Place Order panel", () -> p.showOrderPanel, () -> { p.showOrderPanel = !p.showOrderPanel; p.save(); });
                toggle("Look up price on item selection", () -> p.autoOrderPriceLookup, () -> { p.autoOrderPriceLookup = !p.autoOrderPriceLookup; p.save(); });
                toggle("Compact order prices (K/M/B)", () -> p.abbreviatePlacePrice, () -> { p.abbreviatePlacePrice = !p.abbreviatePlacePrice; p.save(); });
                action("Price source", "Orders only", null);
                action("Unknown quote", "Enter price", null);
                action("Manual price edits", "Preserved", null);
            }
            case 3 -> {
                toggle("Lock market / order panels", () -> p.panelsLocked, p::toggleLock);
                action("Highlight", p.highlightMode, p::cycleHighlight);
                action("Panel accent", "Next color", p::cycleAccent);
                action("Reset panel positions", "Reset", p::resetPanelLayout);
                feature("Armor HUD", "armorHud", () -> c.armorHud);
                feature("Soft enchantment glint", "softGlint", () -> c.softGlint);
                toggle("Lock live effect toasts", () -> p.effectsLocked, () -> { p.effectsLocked = !p.effectsLocked; p.save(); });
                // Copies the current panel accent into both the live-effects accent and the
                // auction accent, then saves both preference stores.
                action("Use panel accent for live UI", "Apply", () -> { p.effectsAccent = p.accentColor; a.accentColor = p.accentColor; p.save(); a.save(); });
            }
            case 4 -> {
                action("Stream connections / viewer events", "Open", () -> ClientGui.setScreen(field_22787, new LiveConnectionsScreen(this)));
                action("Live alerts / anti-spam filters", "Open", () -> ClientGui.setScreen(field_22787, new LiveFilterScreen(this)));
                action("Live alerts / sound / appearance", "Open", () -> ClientGui.setScreen(field_22787, new LiveAppearanceScreen(this)));
                action("Payments / repayment / notifications", "Open", () -> ClientGui.setScreen(field_22787, new PaymentsScreen(this)));
                action("Auction setup / all auction options", "Open", () -> ClientGui.setScreen(field_22787, new AuctionSettingsScreen(this, false)));
                action("Payment / auction detailed settings", "Open", () -> ClientGui.setScreen(field_22787, new AuctionSettingsScreen(this, true)));
                feature("Live effects", "clientLiveEffects", () -> c.clientLiveEffects);
                auctionToggle("Payment dock", () -> a.showPayDock, () -> a.showPayDock = !a.showPayDock);
                auctionToggle("Auto-next stream events", () -> a.autoAdvanceLiveEvents, () -> a.autoAdvanceLiveEvents = !a.autoAdvanceLiveEvents);
                auctionToggle("Manual queue panel", () -> a.showLiveDock, () -> a.showLiveDock = !a.showLiveDock);
                auctionToggle("Auction sounds", () -> a.auctionSounds, () -> a.auctionSounds = !a.auctionSounds);
                auctionToggle("Auction effects", () -> a.auctionEffects, () -> a.auctionEffects = !a.auctionEffects);
                auctionToggle("Lock auction HUD", () -> a.hudLocked, () -> a.hudLocked = !a.hudLocked);
                auctionToggle("Rainbow auction accent", () -> a.rainbowMode, () -> a.rainbowMode = !a.rainbowMode);
                auctionToggle("Queue gifts", () -> a.queueGifts, () -> a.queueGifts = !a.queueGifts);
                auctionToggle("Queue follows", () -> a.queueFollows, () -> a.queueFollows = !a.queueFollows);
                // Queue chat and local chat saving both tell LiveRuntime that chat retention
                // changed, right after flipping the flag.
                auctionToggle("Queue chat", () -> a.queueChat, () -> { a.queueChat = !a.queueChat; LiveRuntime.INSTANCE.chatRetentionChanged(); });
                auctionToggle("Save live chat locally", () -> a.persistLiveChat, () -> { a.persistLiveChat = !a.persistLiveChat; LiveRuntime.INSTANCE.chatRetentionChanged(); });
                auctionToggle("Configured Discord notifications", () -> a.discordNotify, () -> a.discordNotify = !a.discordNotify);
            }
            default -> {}
        }
    }

    /**
     * Wraps an AuctionPrefs change so that it is saved straight after each flip, which is why the
     * footer can say settings save automatically.
     */
    private void auctionToggle(String name, BooleanSupplier value, Runnable change) {
        toggle(name, value, () -> { change.run(); AuctionPrefs.INSTANCE.save(); });
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        // The panel is at most 420 by 330 pixels and keeps a 12-pixel margin on each side of
        // smaller windows. It is centered, and it is recomputed on every frame so a resize takes
        // effect at once.
        panelW = Math.min(420, field_22789 - 24);
        panelH = Math.min(330, field_22790 - 24);
        panelX = (field_22789 - panelW) / 2;
        panelY = (field_22790 - panelH) / 2;
        // Later hover checks overwrite earlier ones, so a hovered footer link wins over a hovered
        // row. The tooltip is drawn last, above everything else.
        String hoveredHelp = null;
        int accent = UiPrefs.INSTANCE.accentColor;
        g.method_25294(0, 0, field_22789, field_22790, 0x90000000);
        g.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0xf0161018);
        g.method_25294(panelX, panelY, panelX + panelW, panelY + 2, accent);
        g.method_51433(field_22793, "DalreTor Settings", panelX + 12, panelY + 10, 0xffffffff, false);
        // Five equal tabs share the panel width minus 20. At full width each slot is (420-20)/5 =
        // 80 pixels, and each drawn tab is 77 pixels wide, leaving a 3-pixel gap.
        int tw = (panelW - 20) / 5;
        for (int i = 0; i < 5; i++) {
            int tx = panelX + 10 + i * tw;
            g.method_25294(tx, panelY + 29, tx + tw - 3, panelY + 49, page == i ? accent : 0xff302a38);
            g.method_51433(field_22793, field_22793.method_27523(PAGES[i], tw - 8), tx + 4, panelY + 35, 0xffffffff, false);
        }
        // The scrollable body runs from 59 pixels below the panel top to 43 pixels above its
        // bottom, which leaves room for the footer buttons. At a panel height of 330 this gives
        // 228 visible pixels.
        top = panelY + 59;
        bottom = panelY + panelH - 43;
        hits.clear();
        if (page == 0) {
            renderAccount(g);
            // Uses the same fit test that renderAccount uses before drawing the backup button, so
            // no help appears for a button that was not drawn.
            if (historyY + 21 <= bottom && hit(mx, my, panelX + 14, historyY, panelW - 28, 21)) {
                hoveredHelp = "Manage optional cloud backup of your player-payment history. Enable backup, save or download a copy, and choose how long it is kept.";
            }
            if (hit(mx, my, panelX + 14, keyY, panelW - 28, 20)) hoveredHelp = "License key is hidden. Paste your DalreTor key, then choose Bind key. Binding requires the online license service.";
            if (hit(mx, my, panelX + 94, panelY + panelH - 35, 90, 20)) hoveredHelp = "Validate and bind the entered license to this Minecraft account. The server may reject a key already bound elsewhere.";
            if (hit(mx, my, panelX + 195, panelY + panelH - 35, panelW - 207, 20)) hoveredHelp = "Open account connection to verify this Minecraft account and approve a device code on DalreTor. Shortcut: F7.";
        } else {
            rows();
            // Each row takes 25 pixels (21 for the row plus a 4-pixel gap). Scroll is clamped to
            // total height minus visible height. With 19 rows on page 4 and 228 visible pixels,
            // the maximum is 475 - 228 = 247.
            scroll = Math.clamp(scroll, 0, Math.max(0, rows.size() * 25 - (bottom - top)));
            g.method_44379(panelX + 10, top, panelX + panelW - 10, bottom);
            int y = top - scroll;
            for (Row row : rows) {
                // Only rows that fit completely inside the body are drawn and recorded as hits. A
                // partly scrolled row is hidden and cannot be clicked until it is fully in view.
                if (y >= top && y + 21 <= bottom) {
                    boolean hot = hit(mx, my, panelX + 12, y, panelW - 24, 21);
                    if (hot) hoveredHelp = SettingHelp.text(row.label);
                    g.method_25294(panelX + 12, y, panelX + panelW - 12, y + 21, hot && row.action != null ? 0xff3c3040 : 0xff211c28);
                    // The value box is as wide as its text plus 12, but no narrower than 58 and no
                    // wider than 120. The label is then cut off before the box starts.
                    int vw = Math.min(120, Math.max(58, field_22793.method_1727(row.value) + 12));
                    int vx = panelX + panelW - 16 - vw;
                    g.method_51433(field_22793, field_22793.method_27523(row.label, vx - panelX - 22), panelX + 17, y + 6, 0xffededf5, false);
                    g.method_51433(field_22793, row.value, vx + 4, y + 6, row.value.equals("ON") ? 0xff88ffaa : row.action == null ? 0xffaaaaaa : 0xffffb3c6, false);
                    if (row.action != null) hits.add(new Hit(y, row));
                }
                y += 25;
            }
            g.method_44380();
            // The scrollbar appears only when the rows overflow. Its thumb is visible²/total, with
            // a minimum of 12, so 228²/475 gives 109. The thumb moves in proportion to scroll,
            // reaching top + 119 at a scroll of 247.
            if (rows.size() * 25 > bottom - top) {
                int visible = bottom - top;
                int total = rows.size() * 25;
                int thumb = Math.max(12, visible * visible / total);
                int ty = top + (visible - thumb) * scroll / Math.max(1, total - visible);
                g.method_25294(panelX + panelW - 7, top, panelX + panelW - 4, bottom, 0xff333344);
                g.method_25294(panelX + panelW - 7, ty, panelX + panelW - 4, ty + thumb, accent);
            }
        }
        int by = panelY + panelH - 35;
        g.method_25294(panelX + 12, by, panelX + 82, by + 20, 0xff333344);
        g.method_51433(field_22793, "Close", panelX + 26, by + 6, 0xffffffff, false);
        if (page != 0) g.method_51433(field_22793, "Saved automatically", panelX + 94, by + 6, 0xffaaaaaa, false);
        DonutStamp.panelFooter(g, panelX, panelY, panelW, panelH);
        int linkY = panelY + panelH - 12;
        int discordX = panelX + panelW - 12 - field_22793.method_1727("Discord");
        boolean websiteHot = hit(mx, my, panelX + 12, linkY - 2, field_22793.method_1727("Website"), 13);
        boolean discordHot = hit(mx, my, discordX, linkY - 2, field_22793.method_1727("Discord"), 13);
        g.method_51433(field_22793, "Website", panelX + 12, linkY, websiteHot ? 0xffffffff : 0xffffb3c6, false);
        g.method_51433(field_22793, "Discord", discordX, linkY, discordHot ? 0xffffffff : 0xffffb3c6, false);
        if (websiteHot) { g.method_25294(panelX + 12, linkY + 9, panelX + 12 + field_22793.method_1727("Website"), linkY + 10, 0xffffb3c6); hoveredHelp = "Open hub-site.example in your browser. Shortcut: F8."; }
        if (discordHot) { g.method_25294(discordX, linkY + 9, discordX + field_22793.method_1727("Discord"), linkY + 10, 0xffffb3c6); hoveredHelp = "Open the DalreTor Discord community in your browser. Shortcut: F9."; }
        // The base screen is drawn after the custom panel, and the tooltip is drawn after both so
        // it stays on top.
        super.method_25394(g, mx, my, delta);
        if (hoveredHelp != null) g.method_51447(field_22793, field_22793.method_1728(class_2561.method_43470(hoveredHelp), Math.min(300, field_22789 - 24)), mx, my);
    }

    /**
     * Besides drawing, this sets keyY and historyY, which the draw hover checks and the click
     * handler need on the account page.
     */
    private void renderAccount(class_332 g) {
        int y = top;
        g.method_44379(panelX + 10, top, panelX + panelW - 10, bottom);
        g.method_51433(field_22793, "License key (hidden)", panelX + 14, y, 0xffaaaaaa, false);
        keyY = y + 14;
        g.method_25294(panelX + 14, keyY, panelX + panelW - 14, keyY + 20, 0xff0a0a0c);
        String shown = buffer.isEmpty() ? "paste key - hidden" : maskedKey(buffer);
        // The text cursor blinks, showing on alternate 400 ms intervals while the field has focus.
        g.method_51433(field_22793, shown + (keyFocused && System.currentTimeMillis() / 400 % 2 == 0 ? "|" : ""), panelX + 18, keyY + 6, 0xffffffff, false);
        y = keyY + 32;
        for (String line : List.of(
            "Status: " + Entitlements.INSTANCE.status(),
            "Tier: " + Entitlements.INSTANCE.tier(),
            "Place Order: " + (Entitlements.placeOrder() ? "Available" : "Unavailable"),
            "Live Auction: " + (Entitlements.liveAuction() ? "Available" : "Unavailable")
        )) {
            g.method_51433(field_22793, field_22793.method_27523(line, panelW - 28), panelX + 14, y, 0xffededf5, false);
            y += 16;
        }
        historyY = y + 8;
        // The backup button is drawn only when its full 21-pixel height fits above the body
        // bottom, which keeps it off the footer in short windows.
        if (historyY + 21 <= bottom) {
            g.method_25294(panelX + 14, historyY, panelX + panelW - 14, historyY + 21, 0xff302a38);
            g.method_51433(field_22793, "Payment backup (optional)", panelX + 19, historyY + 6, 0xffffffff, false);
        }
        g.method_44380();
        int bx = panelX + 94;
        int by = panelY + panelH - 35;
        g.method_25294(bx, by, bx + 90, by + 20, UiPrefs.INSTANCE.accentColor);
        g.method_51433(field_22793, "Bind key", bx + 15, by + 6, 0xffffffff, false);
        int ax = panelX + 195;
        g.method_25294(ax, by, panelX + panelW - 12, by + 20, 0xff302a38);
        g.method_51433(field_22793, field_22793.method_27523("Account connection", panelW - 214), ax + 5, by + 6, 0xffffffff, false);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubled) {
        // Any mouse button other than the one reported as 0 goes straight to the base screen.
        if (event.method_74245() != 0) { return super.method_25402(event, doubled); }
        // Every position below must match the ones the draw method used. A layout change in one
        // place must be made in both.
        double mx = event.comp_4798();
        double my = event.comp_4799();
        int tw = (panelW - 20) / 5;
        int linkY = panelY + panelH - 12;
        if (hit(mx, my, panelX + 12, linkY - 2, field_22793.method_1727("Website"), 13)) { openLink(WEBSITE); return true; }
        if (hit(mx, my, panelX + panelW - 12 - field_22793.method_1727("Discord"), linkY - 2, field_22793.method_1727("Discord"), 13)) { openLink(DISCORD); return true; }
        // Switching tabs resets scroll and gives the key field focus only on the account page.
        for (int i = 0; i < 5; i++) if (hit(mx, my, panelX + 10 + i * tw, panelY + 29, tw - 3, 20)) { page = i; scroll = 0; focusKey(page == 0); return true; }
        int by = panelY + panelH - 35;
        if (hit(mx, my, panelX + 12, by, 70, 20)) { method_25419(); return true; }
        // On the account page every left click is consumed. A click that hits no button decides
        // whether the key field keeps focus, so clicking elsewhere unfocuses it.
        if (page == 0) {
            if (historyY + 21 <= bottom && hit(mx, my, panelX + 14, historyY, panelW - 28, 21)) {
                ClientGui.setScreen(field_22787, new PrivateHistoryScreen(this));
                return true;
            }
            if (hit(mx, my, panelX + 195, by, panelW - 207, 20)) { ClientGui.setScreen(field_22787, new AccountConnectionScreen(this)); return true; }
            // Binding sends the current buffer as is. An empty buffer is passed on unchanged.
            if (hit(mx, my, panelX + 94, by, 90, 20)) { Entitlements.INSTANCE.setLicenseKey(buffer); return true; }
            focusKey(hit(mx, my, panelX + 14, keyY, panelW - 28, 20));
            return true;
        }
        // Tests only rows recorded in the last frame. For a row with a second action, the right 60
        // pixels run it and the rest of the row runs the main action.
        for (Hit h : hits) if (hit(mx, my, panelX + 12, h.y, panelW - 24, 21)) {
            if (h.row.second != null && mx >= panelX + panelW - 60) h.row.second.run();
            else h.row.action.run();
            return true;
        }
        return super.method_25402(event, doubled);
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        // The wheel scrolls only on pages 1 to 4 and only while the pointer is over the body. One
        // notch moves 25 pixels, which is one row, using the same clamp as the draw method.
        if (page != 0 && hit(mx, my, panelX, top, panelW, bottom - top)) { scroll = Math.clamp(scroll - (int) (dy * 25), 0, Math.max(0, rows.size() * 25 - (bottom - top))); return true; }
        return super.method_25401(mx, my, dx, dy);
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // Checked first, so this event closes the screen on any page, even while the key field has
        // focus.
        if (event.method_74231()) { method_25419(); return true; }
        // F8 opens the website, F9 the Discord invite, F7 the account connection
        if (event.comp_4795() == 297) { openLink(WEBSITE); return true; }
        if (event.comp_4795() == 298) { openLink(DISCORD); return true; }
        if (page == 0 && event.comp_4795() == 296) { ClientGui.setScreen(field_22787, new AccountConnectionScreen(this)); return true; }
        // Editing keys apply only while the account page is showing and the field has focus. Other
        // keys fall through to the base screen.
        if (page == 0 && keyFocused) {
            // The paste shortcut goes through pasteClipboard so that pasted text is sanitized and
            // capped like typed text.
            if (event.method_74243()) { pasteClipboard(); return true; }
            // Enter / keypad Enter binds the key, Backspace deletes the last character
            if (event.comp_4795() == 257 || event.comp_4795() == 335) { Entitlements.INSTANCE.setLicenseKey(buffer); return true; }
            if (event.comp_4795() == 259 && !buffer.isEmpty()) { buffer = buffer.substring(0, buffer.length() - 1); return true; }
            return super.method_25404(event);
        }
        return super.method_25404(event);
    }

    @Override
    public boolean method_25400(class_11905 event) {
        // Text input is accepted only on the account page with focus, for events the check
        // approves, and while the buffer is under 64 characters.
        if (page == 0 && keyFocused && event.method_74227() && buffer.length() < 64) {
            String typed = sanitizeKey(event.method_74226());
            // Typed text that is entirely filtered out returns false, leaving the event unhandled.
            if (typed.isEmpty()) return false;
            // The combined text is sanitized again so that the 64-character cap holds.
            buffer = sanitizeKey(buffer + typed);
            return true;
        }
        return false;
    }

    /**
     * Appends the clipboard text and sanitizes the whole buffer. If the client or its clipboard
     * handler is missing, nothing changes.
     */
    private void pasteClipboard() {
        if (field_22787 != null && field_22787.field_1774 != null) {
            buffer = sanitizeKey(buffer + field_22787.field_1774.method_1460());
        }
    }

    /**
     * Converts to upper case and keeps only A to Z, 0 to 9 and '-', stopping at 64 kept
     * characters. For example, "ab-1 c" becomes "AB-1C", and null becomes an empty string.
     */
    private static String sanitizeKey(String raw) {
        if (raw == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < raw.length() && out.length() < 64; i++) {
            char c = Character.toUpperCase(raw.charAt(i));
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-') out.append(c);
        }
        return out.toString();
    }

    /**
     * Shows only the last four characters. For example, "ABCD-1234" becomes "hidden - ends 1234",
     * and a key of four characters or fewer is shown whole.
     */
    private static String maskedKey(String key) {
        return "hidden - ends " + key.substring(Math.max(0, key.length() - 4));
    }

    /**
     * Keeps the local focus flag and TextInputFocus in step. The flag is still set when the client
     * is null.
     */
    private void focusKey(boolean on) { keyFocused = on; if (field_22787 != null) TextInputFocus.update(field_22787, this, on); }
    /**
     * Rectangle test that includes the left and top edges and excludes the right and bottom edges.
     */
    private static boolean hit(double mx, double my, int x, int y, int w, int h) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    @Override public void method_25419() { ClientGui.setScreen(field_22787, parent); }
    @Override public boolean method_25421() { return false; }
    @Override
    public void method_49589() {
        super.method_49589();
        // Restores text focus with the saved flag, for example when coming back from a child
        // screen. Focus is only ever turned on while page 0 is showing.
        focusKey(page == 0 && keyFocused);
    }
    /**
     * Releases text focus before the screen is taken down, so the field does not keep capturing
     * input.
     */
    @Override public void method_25432() { focusKey(false); super.method_25432(); }
}
