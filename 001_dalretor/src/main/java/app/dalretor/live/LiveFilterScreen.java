/*
 * Edits the per-account admission rule for one platform and event type at a time. The rules appear
 * as a list of clickable rows, rebuilt from LiveRuntime on every draw call. Each row pairs a label
 * and current value with help text and an action; a click or activation key runs the action
 * through run, which rechecks the account and shows any IllegalArgumentException or
 * IllegalStateException message in the footer. Edits go through change, which reads the stored
 * rule, applies a transform and writes it back with setRule, while text fields open
 * LiveValueScreen with a parsing callback. The owner UUID captured at construction must still
 * match both the runtime profile and the client's UUID, or rows are cleared and edits refused.
 */
package app.dalretor.live;

import app.dalretor.ClientGui;
import app.dalretor.Entitlements;
import app.dalretor.market.UiPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/** Per-Minecraft-account live-event admission rules. */
public final class LiveFilterScreen extends class_437 {
    /**
     * One list entry; action runs on click or activation, and help becomes the tooltip when the
     * row is hovered or keyboard-focused.
     */
    private record Row(String label, String value, String help, Runnable action) {}
    /**
     * Position of a row that was fully drawn in the last draw call, so clicks can only reach rows
     * that were visible.
     */
    private record Hit(int y, int index, Row row) {}

    /**
     * Screen restored when this one closes.
     */
    private final class_437 parent;
    /**
     * Account captured when the screen opened; later checks compare against it so edits never land
     * in another account's rules.
     */
    private final UUID owner;
    private final List<Row> rows = new ArrayList<>();
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Together with kind, selects the single rule that is displayed and edited; kind must be one
     * of kinds() for this platform.
     */
    private String platform = "twitch";
    private String kind = "follow";
    /**
     * Last action error; while empty, the footer shows LiveRuntime's stored rules problem instead.
     */
    private String problem = "";
    /**
     * Layout geometry recomputed on every draw and reused by the mouse and key handlers; top and
     * bottom bound the scrolling row area.
     */
    private int x;
    private int y;
    private int w;
    private int h;
    private int top;
    private int bottom;
    /**
     * Pixel offset into the row list, where rows sit 25 pixels apart.
     */
    private int scroll;
    /**
     * Highlighted row index, moved by arrow navigation and also set by clicks.
     */
    private int focus;
    /**
     * Set by key navigation and cleared by clicks; only while set does the focused row show its
     * help without hovering.
     */
    private boolean keyboardMode;

    /**
     * Order cycled by the Platform row, wrapping from tiktok back to twitch.
     */
    private static final List<String> PROVIDERS = List.of("twitch", "youtube", "kick", "tiktok");

    public LiveFilterScreen(class_437 parent) {
        super(class_2561.method_43470("Live event filters"));
        this.parent = parent;
        // If profile() is null here, current() stays false and the screen refuses every edit.
        this.owner = LiveRuntime.INSTANCE.profile();
    }

    /**
     * True only when the captured owner is non-null and equals both LiveRuntime's profile and the
     * UUID read from field_22787, with null checks along that chain.
     */
    private boolean current() {
        return owner != null && owner.equals(LiveRuntime.INSTANCE.profile()) && field_22787 != null
                && field_22787.method_1548() != null && owner.equals(field_22787.method_1548().method_44717());
    }

    /**
     * Event types offered per platform; the first entry becomes the selection after a platform
     * switch, and kick or any other value takes the default list.
     */
    private List<String> kinds() {
        return switch (platform) {
            case "twitch" -> List.of("follow", "subscribe", "gift", "cheer", "chat");
            case "youtube" -> List.of("subscribe", "gift", "cheer", "chat");
            case "tiktok" -> List.of("follow", "subscribe", "gift", "like", "share", "chat");
            default -> List.of("follow", "subscribe", "gift", "chat");
        };
    }

    /**
     * Help text status; the entitlement check comes first so users without it see the requirement
     * instead of a provider phase.
     */
    private String connection() {
        if (!Entitlements.liveAuction()) return "Auction or All Access required";
        LiveRuntime live = LiveRuntime.INSTANCE;
        return switch (platform) {
            case "twitch" -> live.twitch.status().phase();
            case "youtube" -> live.youtube.status().phase();
            case "tiktok" -> live.tiktok.status().phase();
            default -> live.kick.status().phase();
        };
    }

    private void row(String label, String value, String help, Runnable action) {
        rows.add(new Row(label, value, help, action));
    }

    /**
     * Read-modify-write of the selected rule; the account is rechecked here because
     * LiveValueScreen save callbacks call this outside run(), and the exception is shown by
     * LiveValueScreen.save.
     */
    private void change(UnaryOperator<LivePolicy.Rule> action) {
        if (!current()) throw new IllegalStateException("Minecraft account changed; close and reopen this screen.");
        LiveRuntime.INSTANCE.setRule(platform, kind,
                action.apply(LiveRuntime.INSTANCE.rule(platform, kind)));
    }

    /**
     * Builds a new Rule where each null argument keeps the old field, for example copy(r, false,
     * null, null, null, null, null, null) only turns queue off; eventCooldownSeconds is always
     * carried over unchanged.
     */
    private LivePolicy.Rule copy(LivePolicy.Rule r, Boolean queue, Boolean alert, Long quantity,
                                 Map<String, String> values, Boolean missing, Integer cooldown, List<String> terms) {
        return new LivePolicy.Rule(queue == null ? r.queue() : queue,
                alert == null ? r.alert() : alert,
                quantity == null ? r.minimumQuantity() : quantity,
                values == null ? r.minimumValues() : values,
                missing == null ? r.showMissing() : missing,
                cooldown == null ? r.viewerCooldownSeconds() : cooldown,
                terms == null ? r.keywords() : terms,
                r.eventCooldownSeconds());
    }

    /**
     * Opens the text editor over this screen; save receives the typed text and can throw
     * IllegalArgumentException to keep the editor open with that message.
     */
    private void edit(String title, String value, String help, Consumer<String> save) {
        ClientGui.setScreen(field_22787, new LiveValueScreen(this, title, value, help, save));
    }

    /**
     * Called on every draw, so displayed values always reflect the stored rule, including right
     * after an edit.
     */
    private void rows() {
        rows.clear();
        LiveRuntime live = LiveRuntime.INSTANCE;
        // While stored rules need recovery, only the recovery row is offered, so no edits can be
        // layered on unreadable data.
        if (live.rulesNeedRecovery()) {
            row("Recover unreadable / unsaved rules", "Preserve + reset",
                    "Keep the original rules file beside a new default file for this Minecraft account. "
                            + "This resets all live event filters for the account; queue/history and provider " +
                            "consent remain. Use only to recover a reported rules storage problem.",
                    live::recoverRules);
            return;
        }
        // Read once per rebuild for display; actions re-read the rule through change() rather than
        // using this snapshot.
        LivePolicy.Rule r = live.rule(platform, kind);
        row("Platform", platform,
                "Delivery status: " + connection() + ". Choose an implemented adapter. Auction or All Access " +
                        "and the broadcaster's authorization are required for delivery. Selecting a platform " +
                        "does not connect it.", () -> {
                    // Next provider with wrap-around: tiktok at index 3 gives (3+1)%4 = 0, twitch;
                    // an unknown platform has indexOf -1 and also lands on 0.
                    platform = PROVIDERS.get((PROVIDERS.indexOf(platform) + 1) % PROVIDERS.size());
                    // Reset because the previous type may not exist on the new platform, e.g.
                    // follow is not offered for youtube.
                    kind = kinds().getFirst();
                });
        // Cycles kind within kinds(); on youtube, chat at index 3 wraps to subscribe.
        row("Event type", kind,
                "Only event types delivered by the selected adapter are offered. These rules affect new events; " +
                        "existing waiting entries keep their current status.", () ->
                        kind = kinds().get((kinds().indexOf(kind) + 1) % kinds().size()));
        // Shown OFF only when both queue and alert are off.
        row("Enable this event", !r.queue() && !r.alert() ? "OFF" : "ON",
                "Turn this platform/event completely off, including alerts and the waiting list. " +
                        "Turning it on restores its default display/queue switches while preserving your limits.",
                () -> change(old -> {
                    // If either switch is on, both become false; if both are off, each is restored
                    // from the defaults for this kind, while limits, cooldowns and keywords pass
                    // as null and are kept.
                    boolean enabled = old.queue() || old.alert(); LivePolicy.Rule defaults =
                            LivePolicy.Rule.defaults(kind);
                    return copy(old, !enabled && defaults.queue(), !enabled && defaults.alert(),
                            null, null, null, null, null);
                }));
        row("Add to waiting queue", r.queue() ? "ON" : "OFF",
                "Default ON. Also requires the general Queue gifts/follows/chat switch. OFF records a " +
                        "deduplicated skipped entry; a separately enabled alert can still display.",
                () -> change(old -> copy(old, !old.queue(), null, null, null, null, null, null)));
        row("Display alert", r.alert() ? "ON" : "OFF",
                "Independent of queue admission. Chat alerts start OFF. Requires Live effects and the " +
                        "connected provider. OFF can collect the event silently. No game command is sent.",
                () -> change(old -> copy(old, null, !old.alert(), null, null, null, null, null)));
        row("Minimum quantity", Long.toString(r.minimumQuantity()),
                "Default 1; whole quantities from 1 to 1,000,000,000. Quantity is the provider's event " +
                        "count or combo count, not a currency conversion.", () ->
                        edit("Minimum quantity", Long.toString(r.minimumQuantity()),
                                "Whole quantity from 1 to 1,000,000,000.", value -> {
                            // Any parse failure, including blank or decimal input, is reported as
                            // one message in the editor.
                            long n;
                            try { n = Long.parseLong(value.strip()); }
                            catch (Exception ignored) { throw new IllegalArgumentException("Enter a whole quantity."); }
                            change(old -> copy(old, null, null, n, null, null, null, null));
                        }));
        // Current minimums as unit=value pairs joined by commas; also the editor's starting text,
        // so saving it unchanged parses back to the same pairs.
        String values = String.join(",", r.minimumValues().entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue()).toList());
        row("Minimum values by unit", values.isBlank() ? "None" : values,
                "Default no value minimum. Exact native units only: bits, memberships, kicks, jewels, " +
                        "diamonds, or a currency such as USD. Unconfigured/missing units use the next " +
                        "control. Viewer spend is not creator payout.", () ->
                        edit("Native-unit minimums", values,
                                "Examples: diamonds=100,kicks=500,USD=5.25. Exact units; no conversion. " +
                                        "Empty removes all minimums. Up to 32 units, non-negative values " +
                                        "with at most 6 decimals.", value -> {
                            // The map passed to the rule is sorted by unit name, whatever order
                            // the pairs were typed in.
                            var map = new TreeMap<String, String>();
                            // Splitting with limit -1 keeps empty fields, so "kicks=5," yields an
                            // empty last field that fails the two-part check.
                            if (!value.isBlank()) for (String field : value.split(",", -1)) {
                                String[] parts = field.strip().split("=", -1);
                                // Rejects a field without exactly one '=' and any repeated unit,
                                // since putIfAbsent returns the earlier value; "kicks=5,kicks=6"
                                // fails on its second field.
                                if (parts.length != 2 || map.putIfAbsent(parts[0].strip(), parts[1].strip()) != null)
                                    throw new IllegalArgumentException("Use distinct unit=value pairs separated by commas.");
                            }
                            change(old -> copy(old, null, null, null, map, null, null, null));
                        }));
        row("Missing / unconfigured unit", r.showMissing() ? "Show" : "Hide",
                "Default Show. When value minimums exist, choose whether an event without a matching " +
                        "unit/value may pass. Different currencies, diamonds, KICKs, Jewels and " +
                        "memberships are never compared.",
                () -> change(old -> copy(old, null, null, null, null, !old.showMissing(), null, null)));
        row("Same viewer cooldown", r.viewerCooldownSeconds() + " seconds",
                "Limit repeat events from one viewer. Defaults: likes/shares 30s, follows 60s, chat 2s. " +
                        "Gifts and cheers have no default cooldown. Zero disables this limit.", () ->
                        edit("Viewer cooldown", Integer.toString(r.viewerCooldownSeconds()),
                                "Whole seconds from 0 to 3600. Applies to this platform and event type.", value -> {
                            // Same whole-number parsing as the quantity editor, with its own
                            // message.
                            int n; try { n = Integer.parseInt(value.strip()); }
                            catch (Exception ignored) { throw new IllegalArgumentException("Enter whole seconds."); }
                            change(old -> copy(old, null, null, null, null, null, n, null));
                        }));
        row("All viewers cooldown", r.eventCooldownSeconds() + " seconds",
                "Limit this event across all viewers on this channel. Likes default to one alert/queue " +
                        "entry per 10 seconds, even with many viewers. Separate event types and platforms " +
                        "stay independent; gifts/cheers default to no limit.", () ->
                        edit("All viewers cooldown", Integer.toString(r.eventCooldownSeconds()),
                                "Whole seconds from 0 to 3600. Zero disables this limit.", value -> {
                            int n; try { n = Integer.parseInt(value.strip()); }
                            catch (Exception ignored) { throw new IllegalArgumentException("Enter whole seconds."); }
                            // Built directly because copy() has no event cooldown parameter and
                            // always keeps the old value.
                            change(old -> new LivePolicy.Rule(old.queue(), old.alert(),
                                    old.minimumQuantity(), old.minimumValues(), old.showMissing(),
                                    old.viewerCooldownSeconds(), old.keywords(), n));
                        }));
        row("Required keywords", r.keywords().isEmpty() ? "None" : String.join(",", r.keywords()),
                "Default none. Accept when event detail contains at least one case-insensitive keyword. " +
                        "Up to 16 terms of 64 characters. Text remains display data, never a command.", () ->
                        edit("Required keywords", String.join(",", r.keywords()),
                                "Comma-separated alternatives. A matching term permits the event. " +
                                        "Empty disables keyword filtering.", value -> {
                            // Blank input clears the list; otherwise text is split on commas,
                            // keeping empty fields, and each term is stripped.
                            List<String> terms = value.isBlank() ? List.of()
                                    : Arrays.stream(value.split(",", -1)).map(String::strip).toList();
                            change(old -> copy(old, null, null, null, null, null, null, terms));
                        }));
        row("Reset this event's filters", "Reset",
                "Reset only this provider/type to defaults. Does not delete queue/history, change " +
                        "provider consent, or connect an account.",
                () -> live.setRule(platform, kind, LivePolicy.Rule.defaults(kind)));
    }

    /**
     * Wraps every row action: rechecks the account, clears the message on success, and turns
     * argument or state errors into the footer message; other exceptions propagate.
     */
    private void run(Runnable action) {
        try {
            if (!current()) throw new IllegalStateException("Minecraft account changed; close and reopen this screen.");
            action.run();
            problem = "";
        } catch (IllegalArgumentException | IllegalStateException e) {
            problem = e.getMessage() == null ? "Could not change live rules." : e.getMessage();
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mx, int my, float delta) {
        // Panel is at most 500 by 360 with at least 10 pixels of margin, centred; the row area
        // leaves 48 pixels above and below for title and footer.
        w = Math.min(500, field_22789 - 20); h = Math.min(360, field_22790 - 20);
        x = (field_22789 - w) / 2; y = (field_22790 - h) / 2; top = y + 48; bottom = y + h - 48;
        // On an account mismatch the list is emptied, leaving no clickable rows and making key
        // navigation fall through.
        if (current()) rows(); else {
            rows.clear();
            problem = "Minecraft account changed; close and reopen this screen.";
        }
        // Maximum scroll is total row height minus visible height; 12 rows with h = 360 give 300 -
        // 264 = 36, and a list that fits gives 0.
        scroll = Math.clamp(scroll, 0, Math.max(0, rows.size() * 25 - (bottom - top)));
        // Refilled below with only the rows drawn this time.
        hits.clear();
        graphics.method_25294(0, 0, field_22789, field_22790, 0x90000000);
        graphics.method_25294(x, y, x + w, y + h, 0xFF161018);
        graphics.method_25294(x, y, x + w, y + 2, UiPrefs.INSTANCE.accentColor);
        graphics.method_51433(field_22793, "Live event filters", x + 12, y + 12, 0xFFFFFFFF, false);
        graphics.method_51433(field_22793, "Local rules for this Minecraft account", x + 12, y + 29, 0xFFCCCCCC, false);
        // Keeps focus in range when the row count shrinks, e.g. to the single recovery row.
        focus = Math.clamp(focus, 0, Math.max(0, rows.size() - 1));
        String help = null;
        graphics.method_44379(x + 8, top, x + w - 8, bottom);
        for (int i = 0, ry = top - scroll; i < rows.size(); i++, ry += 25) {
            var r = rows.get(i);
            // Partially visible rows are skipped rather than drawn cut off, and receive no hit
            // entry.
            if (ry < top || ry + 21 > bottom) continue;
            boolean hot = mx >= x + 12 && mx < x + w - 12 && my >= ry && my < ry + 21;
            graphics.method_25294(x + 12, ry, x + w - 12, ry + 21, hot || i == focus ? 0xFF3C3040 : 0xFF211C28);
            graphics.method_51433(field_22793, field_22793.method_27523(r.label, w - 200), x + 17, ry + 6, 0xFFEDEDF5, false);
            graphics.method_51433(field_22793, field_22793.method_27523(r.value, 160), x + w - 177, ry + 6, 0xFFFFB3C6, false);
            hits.add(new Hit(ry, i, r));
            // Hover help wins over keyboard focus, and focused help appears only in keyboard mode.
            if (hot) help = r.help; else if (keyboardMode && help == null && i == focus) help = r.help;
        }
        graphics.method_44380();
        // A local action error takes precedence over the runtime's stored rules problem.
        String message = problem.isBlank() ? LiveRuntime.INSTANCE.rulesProblem() : problem;
        graphics.method_51433(field_22793, field_22793.method_27523(message, w - 92), x + 12, y + h - 36,
                0xFFFF9999, false);
        graphics.method_25294(x + w - 76, y + h - 31, x + w - 12, y + h - 9, 0xFF302A38);
        graphics.method_51433(field_22793, "Close", x + w - 62, y + h - 24, 0xFFFFFFFF, false);
        super.method_25394(graphics, mx, my, delta);
        // Tooltip is drawn last at the mouse position, wrapped to at most 330 pixels or the screen
        // width minus 24.
        if (help != null) graphics.method_51447(field_22793,
                field_22793.method_1728(class_2561.method_43470(help), Math.min(330, field_22789 - 24)), mx, my);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubled) {
        // Only button 0 is handled here; other buttons go to the inherited handling.
        if (event.method_74245() != 0) return super.method_25402(event, doubled);
        // Bounds match the Close rectangle drawn in the footer.
        if (event.comp_4798() >= x + w - 76 && event.comp_4798() < x + w - 12
                && event.comp_4799() >= y + h - 31 && event.comp_4799() < y + h - 9) { method_25419(); return true; }
        // Uses the hits from the last draw, so only rows that were fully visible can be clicked.
        for (Hit hit : hits) {
            if (event.comp_4798() >= x + 12 && event.comp_4798() < x + w - 12 && event.comp_4799() >= hit.y
                    && event.comp_4799() < hit.y + 21) {
                // A click leaves keyboard mode and moves focus to the clicked row before running
                // its action.
                keyboardMode = false;
                focus = hit.index;
                run(hit.row.action);
                return true;
            }
        }
        return super.method_25402(event, doubled);
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        if (mx >= x && mx <= x + w && my >= top && my <= bottom) {
            // One wheel unit moves one 25-pixel row; only the lower bound is applied here, and the
            // next draw's clamp enforces the upper bound.
            scroll = Math.max(0, scroll - (int) (dy * 25));
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25404(class_11908 event) {
        if (event.method_74231()) { method_25419(); return true; }
        // With no rows, navigation and activation are skipped.
        if (rows.isEmpty()) return super.method_25404(event);
        if (event.method_74236() || event.comp_4795() == GLFW.GLFW_KEY_DOWN
                || event.comp_4795() == GLFW.GLFW_KEY_UP) {
            keyboardMode = true;
            // Up arrow, or method_74239 being true, moves back one row; other navigation keys move
            // forward.
            int direction = event.method_74239() || event.comp_4795() == GLFW.GLFW_KEY_UP ? -1 : 1;
            // floorMod wraps both ways, so moving back from row 0 lands on the last row.
            focus = Math.floorMod(focus + direction, rows.size());
            // Scrolls the least amount needed to show the focused row whole: focus 11 with a
            // 264-pixel area clamps scroll 0 into [36, 275], giving 36.
            scroll = Math.clamp(scroll, Math.max(0, (focus + 1) * 25 - (bottom - top)), focus * 25);
            return true;
        }
        // Activation runs the focused row's action with the same error handling as a click.
        if (event.method_74230()) {
            run(rows.get(focus).action);
            return true;
        }
        return super.method_25404(event);
    }

    /**
     * Closing returns to the screen that opened this one.
     */
    @Override public void method_25419() { ClientGui.setScreen(field_22787, parent); }
    @Override public boolean method_25421() { return false; }
}
