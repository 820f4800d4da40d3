/*
 * Builds a scrollable settings panel whose rows are regenerated on every draw from AuctionPrefs,
 * UiPrefs, LiveAppearance, DalreTorClientConfig and ClientLiveEffects, so each shown value and
 * each captured action reflects the latest saved state. Each Row pairs a label and a value with
 * help text and a Runnable. Drawing records a Hit for every fully visible row, and mouse clicks
 * are tested against the hits from the last frame. Keyboard navigation moves a focus index and
 * adjusts scroll so the focused row stays in view. Text and number entries open LiveValueScreen
 * with a validating save consumer, while toggles and cycles save directly.
 */
package app.dalretor.live;

import app.dalretor.ClientGui;
import app.dalretor.DalreTorClientConfig;
import app.dalretor.auction.AuctionPrefs;
import app.dalretor.hud.ClientLiveEffects;
import app.dalretor.market.UiPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/** Local combined screen for live text, timing, size, opacity, sounds, particles and previews. */
public final class LiveAppearanceScreen extends class_437 {
    /**
     * One settings line; its action runs on a click, or on the activate key while the row is
     * focused.
     */
    private record Row(String label, String value, String help, Runnable action) {}
    /**
     * Screen y of a row drawn in the last frame, with its index and row, used to hit-test clicks.
     */
    private record Hit(int y, int index, Row row) {}

    private final class_437 parent;
    /**
     * Rebuilt from scratch by rows() at the start of every draw.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Cleared and refilled during each draw, so only rows drawn in the last frame can be clicked.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Panel bounds, the clipped list viewport between top and bottom, the scroll offset in pixels
     * and the keyboard-focused row index; each is recomputed or clamped at every draw.
     */
    private int x, y, w, h, top, bottom, scroll, focus;
    /**
     * Error text shown in the footer; run sets it when an action throws and clears it when an
     * action succeeds.
     */
    private String problem = "";
    private String previewKind = "gift";
    /**
     * Set by the navigation keys and cleared by a row click; while set, the focused row's help
     * shows when no row is hovered.
     */
    private boolean keyboardMode;

    public LiveAppearanceScreen(class_437 parent) {
        super(class_2561.method_43470("Live alert appearance"));
        this.parent = parent;
    }

    private void row(String label, String value, String help, Runnable action) {
        rows.add(new Row(label, value, help, action));
    }

    /**
     * save receives the entered text and signals invalid input by throwing
     * IllegalArgumentException with a message.
     */
    private void edit(String title, String value, String help, Consumer<String> save) {
        ClientGui.setScreen(field_22787, new LiveValueScreen(this, title, value, help, save));
    }

    /**
     * Each change is written and then AuctionPrefs is saved at once.
     */
    private void set(String field, Object value) {
        LiveAppearance.set(field, value);
        AuctionPrefs.INSTANCE.save();
    }

    /**
     * The editor starts from the value read when the row was built, and an entry such as "12.5" is
     * rejected with "Enter a whole value." before set is called.
     */
    private void number(String label, String field, String unit, String help) {
        int current = LiveAppearance.number(field);
        LiveAppearance.Range r = LiveAppearance.NUMBERS.get(field);
        row(label, current + unit, help + " Range " + r.min() + "–" + r.max() + ".", () -> edit(label, Integer.toString(current),
            help + " Enter a whole value from " + r.min() + " to " + r.max() + ".", value -> {
                int n;
                // strip drops surrounding whitespace, so " 5600 " parses as 5600.
                try { n = Integer.parseInt(value.strip()); }
                catch (NumberFormatException e) { throw new IllegalArgumentException("Enter a whole value."); }
                set(field, n);
            }));
    }

    /**
     * Because this runs at the start of every draw, each toggle lambda flips the value that was
     * current when its row was last built.
     */
    private void rows() {
        rows.clear();
        AuctionPrefs p = AuctionPrefs.INSTANCE;
        ClientLiveEffects fx = ClientLiveEffects.INSTANCE;
        row("Live effects", DalreTorClientConfig.INSTANCE.clientLiveEffects ? "ON" : "OFF",
            "Enable alert display, sounds and particles. Provider authorization and event filters remain separate. Turning off discards pending presentation alerts; it does not clear the waiting queue.",
            () -> {
                // The new flag goes both to the client config and to UiPrefs.localFeatures, and
                // only UiPrefs is saved here.
                boolean next = !DalreTorClientConfig.INSTANCE.clientLiveEffects;
                DalreTorClientConfig.INSTANCE.setLocalFeature("clientLiveEffects", next);
                UiPrefs.INSTANCE.localFeatures.put("clientLiveEffects", next);
                UiPrefs.INSTANCE.save();
            });
        number("Alert duration", "liveToastDurationMs", " ms", "How long each alert remains visible. Default 5600 milliseconds. A maximum of 64 short-lived alerts can wait; waiting-queue entries are separate.");
        number("Alert width", "liveToastWidth", " px", "Alert width in Minecraft GUI pixels. The panel fits the current screen; long text is shortened visually.");
        number("Alert opacity", "liveToastOpacity", "%", "Background opacity. Text remains fully opaque for readability.");
        number("Alert volume", "liveToastVolume", "%", "Volume multiplier for live alert sounds only. Minecraft's sound controls still apply. Zero is silent.");
        List<String> sounds = List.of("Layered default", "Chime", "Pop", "Level up", "Silent");
        // The stored index selects the label; the action advances it modulo the list size, so from
        // Silent (4) the next press gives 0, Layered default.
        row("Alert sound", sounds.get(LiveAppearance.number("liveToastSound")),
            "Choose the existing layered sound or one built-in sound. Silent disables live audio. No downloads or external sound files.",
            () -> set("liveToastSound", (LiveAppearance.number("liveToastSound") + 1) % sounds.size()));
        number("Particles per alert", "liveToastParticles", "", "Screen particle count, capped at 64. Local world effects are additionally capped at 16. Zero disables particles.");
        row("Particle motion", p.liveToastMotion ? "ON" : "OFF", "Turn off both screen and local world particles for a quieter display. Alert text and audio are controlled separately.",
            () -> set("liveToastMotion", !p.liveToastMotion));
        row("Emoji / emote images", p.liveEmoteImages ? "ON" : "OFF",
            "Display Unicode emoji and native Twitch/Kick emotes as static images in live alerts. Images load from fixed public asset hosts; text stays as fallback. Third-party emotes and YouTube/TikTok custom stickers may not be supplied by their APIs. Twemoji graphics: CC BY 4.0; credits on the download page.",
            () -> set("liveEmoteImages", !p.liveEmoteImages));
        row("Action-bar message", p.liveToastOverlayMessage ? "ON" : "OFF",
            "Also display the live message in Minecraft's action bar. Turn off to avoid replacing other action-bar information.",
            () -> set("liveToastOverlayMessage", !p.liveToastOverlayMessage));
        row("Displayed-event counters", p.liveToastCounters ? "ON" : "OFF",
            "Show quantities from displayed gifts, follows and subscriptions for this Minecraft session. These are display counters, not a cash balance or an earnings estimate.",
            () -> set("liveToastCounters", !p.liveToastCounters));
        row("Alert text color", String.format("#%06X", LiveAppearance.number("liveToastTextColor")),
            "Choose a six-digit RGB text color. Badge colors still identify event types. Very dark colors can reduce readability.",
            () -> edit("Alert text color", String.format("%06X", LiveAppearance.number("liveToastTextColor")), "Six hexadecimal digits, for example F2F2FA.", text -> {
                // Only one leading '#' is removed, so "#F2F2FA" and "F2F2FA" both become "F2F2FA",
                // which parses to 15921914.
                String hex = text.strip().replaceFirst("^#", "");
                if (!hex.matches("[0-9a-fA-F]{6}")) throw new IllegalArgumentException("Enter six hexadecimal digits.");
                set("liveToastTextColor", Integer.parseInt(hex, 16));
            }));
        // The mask drops the alpha byte so only six RGB digits are shown.
        row("Alert accent", String.format("#%06X", UiPrefs.INSTANCE.effectsAccent & 0xFFFFFF),
            "Cycle the existing accent presets. The same accent is used by the draggable live toast and its color picker.",
            () -> UiPrefs.INSTANCE.setEffectsAccent(UiPrefs.nextAccent(UiPrefs.INSTANCE.effectsAccent)));
        row("Lock alert position", UiPrefs.INSTANCE.effectsLocked ? "ON" : "OFF",
            "When unlocked, drag the toast's title during gameplay. Lock it to prevent accidental movement.",
            UiPrefs.INSTANCE::toggleEffectsLock);
        row("Reset alert position", "Center top", "Return the live toast to its default position. The next frame fits it within the current screen.",
            () -> UiPrefs.INSTANCE.setEffectsPos(-1, -1));
        number("Live dock width", "liveDockWidth", " px", "Logical width of the live queue dock. Its scale is applied separately and constrained to fit the screen.");
        number("Live dock scale", "liveDockScale", "%", "Resize the entire live queue dock, including its text. Oversized settings automatically fit smaller GUI resolutions.");
        number("Live dock opacity", "liveDockOpacity", "%", "Background opacity of the live queue dock. Text remains fully opaque.");
        // Writes the dock coordinates straight onto the prefs object and saves it, without going
        // through set.
        row("Reset live dock position", "Top right", "Keep stream events away from Minecraft chat. The panel is hidden when empty; Live dock in the gear menu controls visibility.",
            () -> { p.liveX = -1; p.liveY = -1; p.save(); });
        List<String> labels = List.of("Gift text", "Follow text", "Subscription text", "Chat text", "Cheer text", "Other event text");
        // Each TEMPLATES entry is paired with the label at the same index.
        for (int i = 0; i < LiveAppearance.TEMPLATES.size(); i++) {
            String field = LiveAppearance.TEMPLATES.get(i);
            String label = labels.get(i);
            String value;
            // The field is looked up by name as a public field of AuctionPrefs and read as a
            // String; any reflection failure is rethrown as IllegalStateException.
            try { value = (String) AuctionPrefs.class.getField(field).get(p); }
            catch (Exception e) { throw new IllegalStateException(e); }
            // An empty template is shown as "Default"; the editor saves the entered text unchanged
            // through set.
            row(label, value.isEmpty() ? "Default" : value, "Display-only template. Available placeholders: {user}, {detail}, {kind}, {quantity}, {value}, {unit}, {platform}. Empty restores default wording. Values stay in the provider's native units; no money conversion.",
                () -> edit(label, value, "Up to 256 characters. Empty uses default wording. Placeholders: {user}, {detail}, {kind}, {quantity}, {value}, {unit}, {platform}.", next -> set(field, next)));
        }
        // indexOf returns -1 for a kind not in this list, so the next press would give index 0,
        // gift.
        List<String> kinds = List.of("gift", "follow", "subscribe", "chat", "cheer");
        row("Preview event type", previewKind, "Select a sample type. Preview does not create a provider event, queue entry, admission receipt or session counter.",
            () -> previewKind = kinds.get((kinds.indexOf(previewKind) + 1) % kinds.size()));
        row("Preview alert", "Show sample", "Uses current appearance and sound settings. Requires Live effects ON and Auction or All Access. This is a local sample, not proof of provider delivery.",
            () -> fx.preview(previewKind));
        // The action does nothing; the row only shows the pending and omitted counts.
        row("Presentation backlog", fx.pendingAlerts() + " pending · " + fx.omittedAlerts() + " omitted",
            "Alerts wait for the current toast instead of replacing it. Backlog is limited to 64 entries and two minutes; gifts can replace waiting chat when full. Expiry/overflow affects presentation only, not waiting-queue admission.",
            () -> {});
    }

    /**
     * Only IllegalArgumentException and IllegalStateException are caught; a null message falls
     * back to a generic text.
     */
    private void run(Runnable action) {
        try { action.run(); problem = ""; }
        catch (IllegalArgumentException | IllegalStateException e) { problem = Objects.toString(e.getMessage(), "Could not change live appearance."); }
    }

    /**
     * Rebuilds the rows, lays out the panel, draws the visible rows inside a clip and records
     * their hit areas, then draws the footer and the help tooltip last so the tooltip sits on top.
     */
    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        rows();
        // The panel is at most 520 by 380 with a 10-pixel margin; on a 427-pixel-wide screen, w is
        // 407 and x is 10.
        w = Math.min(520, field_22789 - 20); h = Math.min(380, field_22790 - 20);
        x = (field_22789 - w) / 2; y = (field_22790 - h) / 2;
        top = y + 46; bottom = y + h - 45;
        // Each row takes 25 pixels; at the full 380 height the viewport is 288 pixels, so 30 rows
        // allow a scroll of up to 750 - 288 = 462.
        scroll = Math.clamp(scroll, 0, Math.max(0, rows.size() * 25 - (bottom - top)));
        focus = Math.clamp(focus, 0, rows.size() - 1);
        hits.clear();
        g.method_25294(0, 0, field_22789, field_22790, 0x90000000);
        g.method_25294(x, y, x + w, y + h, 0xFF161018);
        g.method_25294(x, y, x + w, y + 2, UiPrefs.INSTANCE.accentColor);
        g.method_51433(field_22793, "Live alert appearance", x + 12, y + 12, 0xFFFFFFFF, false);
        g.method_51433(field_22793, field_22793.method_27523("Local display preferences · previews use sample events", w - 24), x + 12, y + 28, 0xFFCCCCCC, false);
        String help = null;
        // Clips drawing to the list area; the clip is released after the loop.
        g.method_44379(x + 8, top, x + w - 8, bottom);
        int ry = top - scroll;
        for (int i = 0; i < rows.size(); i++, ry += 25) {
            Row r = rows.get(i);
            // Rows that would be cut off at either edge are skipped entirely, so they are neither
            // drawn nor clickable.
            if (ry < top || ry + 21 > bottom) continue;
            boolean hot = mx >= x + 12 && mx < x + w - 12 && my >= ry && my < ry + 21;
            g.method_25294(x + 12, ry, x + w - 12, ry + 21, hot || i == focus ? 0xFF3C3040 : 0xFF211C28);
            g.method_51433(field_22793, field_22793.method_27523(r.label, w - 200), x + 17, ry + 6, 0xFFEDEDF5, false);
            g.method_51433(field_22793, field_22793.method_27523(r.value, 160), x + w - 177, ry + 6, 0xFFFFB3C6, false);
            hits.add(new Hit(ry, i, r));
            // A hovered row's help wins; the focused row's help is used only in keyboard mode and
            // only when no row is hovered.
            if (hot) help = r.help;
            else if (keyboardMode && help == null && i == focus) help = r.help;
        }
        g.method_44380();
        g.method_51433(field_22793, field_22793.method_27523(problem, w - 100), x + 12, y + h - 32, 0xFFFF9999, false);
        g.method_25294(x + w - 76, y + h - 31, x + w - 12, y + h - 9, 0xFF302A38);
        g.method_51433(field_22793, "Close", x + w - 62, y + h - 24, 0xFFFFFFFF, false);
        super.method_25394(g, mx, my, delta);
        // Help is wrapped to 330 pixels, or to the screen width minus 24 if that is narrower, and
        // drawn at the mouse position.
        if (help != null) g.method_51447(field_22793, field_22793.method_1728(class_2561.method_43470(help), Math.min(330, field_22789 - 24)), mx, my);
    }

    @Override
    public boolean method_25402(class_11909 e, boolean doubled) {
        // Only button 0 is handled here; other buttons go to the superclass.
        if (e.method_74245() != 0) return super.method_25402(e, doubled);
        if (e.comp_4798() >= x + w - 76 && e.comp_4798() < x + w - 12 && e.comp_4799() >= y + h - 31 && e.comp_4799() < y + h - 9) {
            method_25419(); return true;
        }
        // Uses the hits from the last draw, so a click matches a row only if that row was fully
        // visible.
        for (Hit hit : hits)
            if (e.comp_4798() >= x + 12 && e.comp_4798() < x + w - 12 && e.comp_4799() >= hit.y && e.comp_4799() < hit.y + 21) {
                keyboardMode = false;
                focus = hit.index; run(hit.row.action); return true;
            }
        return super.method_25402(e, doubled);
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        // Outside the list viewport the wheel is ignored; inside it, each unit of dy moves 25
        // pixels, one row.
        if (mx < x || mx > x + w || my < top || my > bottom) return false;
        // Only the lower bound is enforced here; the upper bound is applied at the next draw.
        scroll = Math.max(0, scroll - (int) (dy * 25));
        return true;
    }

    @Override
    public boolean method_25404(class_11908 e) {
        // This check closes the screen before any navigation.
        if (e.method_74231()) { method_25419(); return true; }
        if (rows.isEmpty()) return super.method_25404(e);
        // Focus moves with Up and Down and with the key tested by method_74236, whose direction
        // depends on method_74239.
        if (e.method_74236() || e.comp_4795() == GLFW.GLFW_KEY_DOWN || e.comp_4795() == GLFW.GLFW_KEY_UP) {
            keyboardMode = true;
            // Up also moves backward; down moves forward.
            int direction = e.method_74239() || e.comp_4795() == GLFW.GLFW_KEY_UP ? -1 : 1;
            // floorMod wraps the focus, so moving back from row 0 goes to the last row.
            focus = Math.floorMod(focus + direction, rows.size());
            // Scrolls just enough to show the focused row: with focus 15 and a 288-pixel viewport,
            // scroll is kept between 400 - 288 = 112 and 375, so a scroll of 0 becomes 112.
            scroll = Math.clamp(scroll, Math.max(0, (focus + 1) * 25 - (bottom - top)), focus * 25);
            return true;
        }
        if (e.method_74230()) { run(rows.get(focus).action); return true; }
        return super.method_25404(e);
    }

    /**
     * Closing returns to the parent screen passed to the constructor.
     */
    @Override
    public void method_25419() { ClientGui.setScreen(field_22787, parent); }
    @Override public boolean method_25421() { return false; }
}
