/*
 * Draws a centered panel for linking Twitch, YouTube, Kick and TikTok accounts and controlling the
 * live event queue, rebuilding everything on each call to method_25394. Each drawn button is
 * recorded as a Hit with its bounds, tooltip and action, and the mouse, keyboard and tooltip
 * handlers act on the list from the most recent draw. The scroll offset and the content height
 * measured in one frame are carried into the next frame, which clamps the scroll against it. All
 * actions go to LiveRuntime.INSTANCE, to AuctionPrefs.INSTANCE (saved right after each toggle) or
 * to another screen.
 */
package app.dalretor.live;

import app.dalretor.ClientGui;
import app.dalretor.Entitlements;
import app.dalretor.auction.AuctionPrefs;
import app.dalretor.market.UiPrefs;
import app.dalretor.payments.LiveQueue;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

public final class LiveConnectionsScreen extends class_437 {
    /**
     * ROW is the height of every button and hit area; PAD is the inner margin on each side of the
     * panel.
     */
    private static final int ROW = 20, PAD = 12;
    /**
     * One clickable region. Its height is always ROW, so only x, y and width are stored, along
     * with the tooltip text and the action run on click or Enter.
     */
    private record Hit(int x, int y, int w, String help, Runnable action) {}
    private final class_437 parent;
    /**
     * Cleared and refilled on every draw, so clicks, focus and tooltips always refer to the layout
     * last shown.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Panel bounds and content limits are recomputed each draw. scroll is in pixels, and
     * totalHeight is the unscrolled content height from the previous draw. focus indexes hits and
     * is clamped wherever it is used, because the list length can change between frames.
     */
    private int x, y, w, h, scroll, contentTop, contentBottom, totalHeight, focus;
    /**
     * Survives redraws, so a message set by a link action stays visible until another action
     * replaces it.
     */
    private String browserNotice = "";

    public LiveConnectionsScreen(class_437 parent) {
        super(class_2561.method_43470("Stream connections")); this.parent = parent;
    }

    /**
     * Buttons scrolled partly or fully outside the content area are still drawn but get no Hit, so
     * they cannot be clicked, focused or show a tooltip.
     */
    private void button(class_332 g, String text, int bx, int by, int bw, String help, Runnable run) {
        g.method_25294(bx, by, bx + bw, by + ROW, 0xFF302A38);
        // The label is replaced by the prefix method_27523 returns for bw - 10 pixels, leaving a
        // 5-pixel inset on each side.
        g.method_51433(field_22793, field_22793.method_27523(text, bw - 10), bx + 5, by + 6, 0xFFFFFFFF, false);
        if (by >= contentTop && by + ROW <= contentBottom) hits.add(new Hit(bx, by, bw, help, run));
    }

    private void line(class_332 g, String text, int by, int color) {
        g.method_51433(field_22793, field_22793.method_27523(text, w - PAD * 2), x + PAD, by, color, false);
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        // The panel is capped at 520 by 390 and keeps a 10-pixel border on smaller windows. For
        // example, a 400-wide window gives w = 380 and x = 10.
        w = Math.min(520, field_22789 - 20); h = Math.min(390, field_22790 - 20);
        x = (field_22789 - w) / 2; y = (field_22790 - h) / 2; hits.clear();
        LiveRuntime live = LiveRuntime.INSTANCE;
        TwitchConnection.Status state = live.twitch.status();
        g.method_25294(0, 0, field_22789, field_22790, 0x90000000);
        g.method_25294(x, y, x + w, y + h, 0xF0161018);
        g.method_25294(x, y, x + w, y + 2, UiPrefs.INSTANCE.accentColor);
        line(g, "Stream connections", y + 12, 0xFFFFFFFF);

        // The scrolled area starts 32 pixels below the top, under the title. It ends 47 above the
        // bottom, leaving room for the problem line at h - 40 and the Close button at h - 27.
        contentTop = y + 32; contentBottom = y + h - 47;
        // The upper bound uses totalHeight from the previous draw. With h = 390 the visible area
        // is 311 pixels, so 600 pixels of content allow a scroll of at most 289.
        scroll = Math.clamp(scroll, 0, Math.max(0, totalHeight - (contentBottom - contentTop)));
        // Everything between this call and method_44380 is given the content rectangle, and rows
        // are placed starting scroll pixels above contentTop.
        int by = contentTop - scroll; g.method_44379(x + 8, contentTop, x + w - 8, contentBottom);
        line(g, "Twitch · " + state.phase()
                + (state.login().isBlank() ? "" : " · " + state.login()), by, 0xFFFFB3C6);
        line(g, state.detail(), by + 16, 0xFFCCCCCC); by += 36;

        if (!Entitlements.liveAuction()) {
            line(g, "Auction or All Access is required.", by, 0xFFFF9999); by += 24;
        } else {
            // Two side-by-side buttons share the inner width with a 6-pixel gap: w = 520 gives
            // (520 - 24 - 6) / 2 = 245 each.
            int left = (w - PAD * 2 - 6) / 2;
            button(g, "Connect / resume", x + PAD, by, left,
                    "Connect your own Twitch channel. Windows protects saved credentials with your login. Other operating systems use session-only credentials.", live::connect);
            button(g, "Disconnect / forget", x + PAD + left + 6, by, left,
                    "Stop delivery, remove this device's saved credential and attempt to revoke its current Twitch access token.",
                    live::disconnect); by += ROW + 8;
            // The authorization button and code appear only while a verification URL exists and
            // the expiry, in epoch milliseconds, has not passed.
            if (!state.verificationUrl().isBlank() && System.currentTimeMillis() < state.expiresAt()) {
                button(g, "Open Twitch authorization", x + PAD, by, w - PAD * 2,
                        "Open Twitch in your system browser and review the read permissions. If browser opening fails, the link is copied to your clipboard.", () -> {
                    // On any exception the raw verificationUrl, not the activation URI, is passed
                    // to method_1455 instead.
                    try { class_156.method_668().method_673(TwitchProtocol.activation(state.verificationUrl())); }
                    catch (Exception e) { field_22787.field_1774.method_1455(state.verificationUrl()); }
                }); by += ROW + 7;
                line(g, "Code: " + state.userCode(), by, 0xFFFFD780); by += 22;
            }
        }
        // Each permission gets a 14-pixel line, green only when its value is exactly "Enabled" and
        // yellow for anything else, in the map's iteration order.
        for (Map.Entry<String, String> permission : state.events().entrySet()) {
            line(g, permission.getKey() + ": " + permission.getValue(), by,
                    permission.getValue().equals("Enabled") ? 0xFF88FFAA : 0xFFFFD780);
            by += 14;
        }
        YouTubeConnection.Status yt = live.youtube.status();
        line(g, "YouTube · " + yt.phase(), by, 0xFFFFB3C6);
        line(g, yt.detail(), by + 16, 0xFFCCCCCC); by += 36;
        if (Entitlements.liveAuction()) {
            int left = (w - PAD * 2 - 6) / 2;
            button(g, "Connect / resume YouTube", x + PAD, by, left,
                    "Authorize your own channel with Google read permissions. Credentials stay protected on Windows, or only in memory on other systems. Public availability depends on Google review.",
                    live::connectYouTube);
            button(g, "Disconnect / forget YouTube", x + PAD + left + 6, by, left,
                    "Stop YouTube delivery and remove this device's saved credential. To revoke Google's grant across devices, use your Google Account permissions page.",
                    live::disconnectYouTube);
            by += ROW + 8;
            if (!yt.authorizationUrl().isBlank() && System.currentTimeMillis() < yt.expiresAt()) {
                int browserWidth = (w - PAD * 2 - 6) / 2;
                button(g, "Open Google in browser", x + PAD, by, browserWidth,
                        "Open your default browser to authorize your own YouTube channel.",
                        () -> openGoogle(yt.authorizationUrl()));
                button(g, "Copy Google link", x + PAD + browserWidth + 6, by, browserWidth,
                        "Copy the current five-minute authorization link. Paste it into a browser on this computer.",
                        () -> { field_22787.field_1774.method_1455(YouTubeLoopback.safeAuthorization(yt.authorizationUrl()).toString());
                            browserNotice = "Google link copied. Paste into your browser on this computer."; });
                by += ROW + 8;
                // The notice is drawn only inside this block, so it disappears once the
                // authorization URL is blank or expired, even though the field still holds it.
                if (!browserNotice.isBlank()) { line(g, browserNotice, by, 0xFFFFD780); by += 20; }
            }
            button(g, "Refresh YouTube broadcasts", x + PAD, by, w - PAD * 2,
                    "Check your authorized channel for active broadcasts. At most once every thirty seconds; no repeated offline polling. Old chat history does not trigger new alerts.",
                    live.youtube::refreshBroadcasts); by += ROW + 8;
            // Selection buttons appear only when there is more than one broadcast, so a single
            // broadcast offers no choice.
            if (yt.broadcasts().size() > 1) for (YouTubeConnection.Broadcast broadcast : yt.broadcasts()) {
                button(g, broadcast.title(), x + PAD, by, w - PAD * 2,
                        "Receive events from this owned broadcast. Switching broadcasts starts a new history boundary.",
                        () -> live.youtube.select(broadcast.id())); by += ROW + 5;
            }
        }
        KickConnection.Status ks = live.kick.status();
        line(g, "Kick · " + ks.phase(), by, 0xFFFFB3C6);
        line(g, ks.detail(), by + 16, 0xFFCCCCCC); by += 36;
        if (Entitlements.liveAuction()) {
            button(g, "Manage Kick account connection", x + PAD, by, w - PAD * 2,
                    "Open DalreTor, sign in with your license's Discord account and authorize your own Kick channel. Provider credentials stay on the server. Optional chat delivery is controlled there.",
                    () -> { try { class_156.method_668().method_673(KickProtocol.CONNECTIONS); }
                            catch (Exception e) { field_22787.field_1774.method_1455(KickProtocol.CONNECTIONS.toString()); } });
            by += ROW + 8;
            // Same two-column split as above: half of the inner width minus the 6-pixel gap.
            int left = (w - PAD * 2 - 6) / 2;
            button(g, "Receive Kick here", x + PAD, by, left,
                    "Receive new Kick events on this verified Minecraft account. One game session receives at a time; old offline history does not trigger alerts.", live::connectKick);
            button(g, "Stop receiving Kick", x + PAD + left + 6, by, left,
                    "Stop this game session and release its receiver. To disconnect the provider account or remove chat consent, use Manage Kick account connection.", live::disconnectKick);
            by += ROW + 8;
        }
        TikTokConnection.Status ts = live.tiktok.status();
        line(g, "TikTok · " + ts.phase(), by, 0xFFFFB3C6);
        line(g, ts.detail(), by + 16, 0xFFCCCCCC); by += 36;
        if (Entitlements.liveAuction()) {
            button(g, "Manage TikTok account connection", x + PAD, by, w - PAD * 2,
                    "Open DalreTor and verify your own TikTok account through Euler. OAuth credentials and the shared API key stay on the server; chat starts off.",
                    () -> { try { class_156.method_668().method_673(TikTokProtocol.CONNECTIONS); }
                            catch (Exception e) { field_22787.field_1774.method_1455(TikTokProtocol.CONNECTIONS.toString()); } });
            by += ROW + 8;
            // Same two-column split again, for the TikTok resume and stop pair.
            int left = (w - PAD * 2 - 6) / 2;
            button(g, "Resume / retry TikTok", x + PAD, by, left,
                    "Linked TikTok accounts connect automatically on this primary game session. Use this only to resume after Stop or retry now. Offline checks back off within the shared free allowance.", live::connectTikTok);
            button(g, "Stop receiving TikTok", x + PAD + left + 6, by, left,
                    "Close this game session's socket and release its slot. Unlink the TikTok account separately on DalreTor.", live::disconnectTikTok);
            by += ROW + 8;
            line(g, "Gift values are shown in diamonds, not cash earnings.", by, 0xFFBBBBCC); by += 20;
        }
        AuctionPrefs prefs = AuctionPrefs.INSTANCE;
        // The mode explanation is drawn from the current preference, so it flips on the next draw
        // after the toggle below.
        line(g, prefs.autoAdvanceLiveEvents
                ? "Auto-next is ON. Alerts play automatically; the queue panel stays hidden."
                : "Manual selection is ON. Use Show next viewer to select a waiting event.", by, 0xFFFFFFFF); by += 24;

        // Each preference toggle saves immediately. The label reflects the new value on the next
        // frame, because buttons are rebuilt every draw.
        button(g, "Auto-next stream events: " + (prefs.autoAdvanceLiveEvents ? "ON" : "OFF"), x + PAD, by, w - PAD * 2,
                "Automatically select the next verified event at the alert-duration interval. Pause still stops selection. No game/payment command is sent. Automatic mode hides the queue HUD and extra selection messages.", () -> { prefs.autoAdvanceLiveEvents = !prefs.autoAdvanceLiveEvents; prefs.save(); }); by += ROW + 8;
        button(g, "Alert toggles / anti-spam limits", x + PAD, by, w - PAD * 2,
                "Disable any event type or set same-viewer and all-viewer cooldowns for each platform. TikTok likes default to 30 seconds per viewer and 10 seconds across viewers.", () -> ClientGui.setScreen(field_22787, new LiveFilterScreen(this))); by += ROW + 8;
        button(g, prefs.giftsFirst ? "Priority: gifts first" : "Priority: oldest first", x + PAD, by, w - PAD * 2,
                "Choose gift priority or first-in, first-out for automatic or manual selection.", () -> { prefs.giftsFirst = !prefs.giftsFirst; prefs.save(); }); by += ROW + 8;
        button(g, "Save chat on this device: " + (prefs.persistLiveChat ? "ON" : "OFF"), x + PAD, by, w - PAD * 2,
                "Off by default. When Queue chat is also enabled, save chat locally for up to one hour. Kick separately requires account consent for its private server inbox, retained up to one hour. Turning this off removes chat from the next local save.", () -> { prefs.persistLiveChat = !prefs.persistLiveChat; prefs.save();
                // Called after the save, so the runtime sees the preference already flipped and
                // stored.
                live.chatRetentionChanged(); }); by += ROW + 8;

        // Three buttons with two 6-pixel gaps: w = 520 gives (520 - 24 - 12) / 3 = 161 each.
        int bw = (w - PAD * 2 - 12) / 3;
        // Both the "Resume" and the "Pause" label run live::pause; only the text depends on
        // paused().
        button(g, live.paused() ? "Resume" : "Pause", x + PAD, by, bw, "Pause admission while events keep collecting within queue bounds.", live::pause);
        button(g, live.admissionPending() ? "Checking…" : "Show next viewer", x + PAD + bw + 6, by, bw,
                "Admit one event using the selected priority. No game command is sent.", live::admit);
        button(g, "Clear", x + PAD + bw * 2 + 12, by, bw,
                "Skip waiting entries. Their IDs stay deduplicated for the local retention window.", live::clear); by += ROW + 8;
        if (!live.admissionStatus().isBlank()) { line(g, live.admissionStatus(), by, 0xFFFFD780); by += 20; }
        line(g, live.loading() ? "Loading this account's saved queue…"
                : "Viewer events waiting: " + live.size() + " · dropped: " + live.dropped(), by, 0xFFFFB3C6); by += 20;
        // Each waiting entry draws a 21-pixel background row and advances 24 pixels. Its text is
        // cut to w - 100 so it stays clear of the Skip button, which sits 62 pixels from the right
        // edge.
        for (LiveQueue.Entry entry : live.waiting()) {
            LiveQueue.Event event = entry.event();
            g.method_25294(x + PAD, by, x + w - PAD, by + 21, 0xFF211C28);
            g.method_51433(field_22793, field_22793.method_27523(event.platform() + " · "
                    + event.user() + " · " + event.kind(), w - 100), x + PAD + 5, by + 6, 0xFFEDEDF5, false);
            button(g, "Skip", x + w - 62, by, 46, "Skip this entry without sending a game command.", () -> live.skip(event)); by += ROW + 4;
        }
        // Because by started at contentTop - scroll, adding scroll back gives the content height
        // regardless of scroll position. The next draw clamps against this value.
        totalHeight = by - contentTop + scroll; g.method_44380();

        // Drawn after the content area is closed, so the problem text stays fixed below the
        // scrolled list.
        if (!live.problem().isBlank()) line(g, live.problem(), y + h - 40, 0xFFFF9999);
        button(g, "Close", x + w - PAD - 58, y + h - 27, 58, "Return to settings.", this::method_25419);
        // The Close button lies below contentBottom, so button() never records it; it is added
        // here by hand so it stays clickable and focusable.
        hits.add(new Hit(x + w - PAD - 58, y + h - 27, 58, "Return to settings.", this::method_25419));

        // The focused hit is marked with a one-pixel underline on its bottom row, and focus is
        // clamped to the last hit if the list shrank.
        if (!hits.isEmpty()) {
            Hit selected = hits.get(Math.min(focus, hits.size() - 1));
            g.method_25294(selected.x, selected.y + ROW - 1, selected.x + selected.w, selected.y + ROW, 0xFFFFB3C6);
        }
        // Only the first hit under the pointer shows a tooltip, drawn over the panel before
        // super's drawing.
        for (Hit hit : hits) if (inside(mx, my, hit)) { tooltip(g, hit.help, mx, my); break; }
        super.method_25394(g, mx, my, delta);
    }

    /**
     * Half-open bounds, so the right and bottom edges belong to the neighbouring area.
     */
    private boolean inside(double mx, double my, Hit hit) {
        return mx >= hit.x && mx < hit.x + hit.w && my >= hit.y && my < hit.y + ROW;
    }

    private void tooltip(class_332 g, String text, int mx, int my) {
        // The tooltip is at most 320 wide and placed 8 pixels right of the pointer, but clamped to
        // keep 8 pixels from both window edges.
        int tw = Math.min(320, field_22789 - 16), tx = Math.clamp(mx + 8, 8, field_22789 - tw - 8);
        List<String> lines = new ArrayList<>();
        // Greedy wrapping into at most 7 lines; any remaining text is dropped. The empty-prefix
        // break stops an endless loop when not even one character fits, and stripLeading drops the
        // space at each break.
        while (!text.isEmpty() && lines.size() < 7) {
            String part = field_22793.method_27523(text, tw - 14);
            if (part.isEmpty()) break;
            lines.add(part); text = text.substring(part.length()).stripLeading();
        }
        // Each line is 11 pixels plus 12 of padding: three lines give 45. The box sits 15 pixels
        // below the pointer and is pushed up if it would cross the bottom margin.
        int th = lines.size() * 11 + 12, ty = Math.clamp(my + 15, 8, field_22790 - th - 8);
        g.method_25294(tx, ty, tx + tw, ty + th, 0xFF302634);
        int ly = ty + 6;
        for (String line : lines) { g.method_51433(field_22793, line, tx + 7, ly, 0xFFFFFFFF, false); ly += 11; }
    }

    /**
     * Only button 0 is handled, and the first matching hit wins. A copy is iterated so that an
     * action which changes screens or hits cannot disturb the loop.
     */
    @Override public boolean method_25402(class_11909 e, boolean doubled) {
        if (e.method_74245() == 0)
            for (var hit : List.copyOf(hits)) if (inside(e.comp_4798(), e.comp_4799(), hit)) { hit.action.run(); return true; }
        return super.method_25402(e, doubled);
    }

    /**
     * Scrolling applies only with the pointer over the panel's width and the content area, at 24
     * pixels per wheel unit. The lower bound is set here and the upper bound at the next draw.
     */
    @Override public boolean method_25401(double mx, double my, double dx, double dy) {
        if (mx < x || mx > x + w || my < contentTop || my > contentBottom) return false;
        scroll = Math.max(0, scroll - (int) (dy * 24.0)); return true;
    }

    /**
     * When method_74231 is true, the screen returns to the parent before any other key handling.
     */
    @Override public boolean method_25404(class_11908 e) {
        if (e.method_74231()) { method_25419(); return true; }
        if (e.comp_4795() == GLFW.GLFW_KEY_UP || e.comp_4795() == GLFW.GLFW_KEY_DOWN) {
            // Up and Down move the content by 24 pixels, like one wheel step, rather than moving
            // focus.
            scroll = Math.max(0, scroll + (e.comp_4795() == GLFW.GLFW_KEY_DOWN ? 24 : -24)); return true;
        }
        // Focus wraps with floorMod: with 10 hits, stepping backward from 0 gives 9. Direction is
        // reversed when method_74239 is true.
        if (e.method_74236() && !hits.isEmpty()) { focus = Math.floorMod(focus + (e.method_74239() ? -1 : 1), hits.size()); return true; }
        // Runs the focused action using the same clamp as the underline, so it matches the
        // highlighted hit.
        if (e.method_74230() && !hits.isEmpty()) { hits.get(Math.min(focus, hits.size() - 1)).action().run(); return true; }
        return super.method_25404(e);
    }

    /**
     * Returns to the screen this one was opened from.
     */
    @Override public void method_25419() { ClientGui.setScreen(field_22787, parent); }
    @Override public boolean method_25421() { return false; }

    /**
     * safeAuthorization is applied on both paths. If it throws, the copy attempt throws too, and
     * the expired-authorization notice is shown instead.
     */
    private void openGoogle(String value) {
        try {
            URI uri = YouTubeLoopback.safeAuthorization(value);
            class_156.method_668().method_673(uri);
            browserNotice = "Google opened in your default browser. Approve, then return here.";
        } catch (Exception failure) {
            // If the browser cannot be opened, copy the link instead.
            try {
                field_22787.field_1774.method_1455(YouTubeLoopback.safeAuthorization(value).toString());
                browserNotice = "Browser could not open. Link copied: paste it into your browser.";
            } catch (Exception invalid) {
                browserNotice = "Authorization expired. Disconnect YouTube, then connect again.";
            }
        }
    }
}
