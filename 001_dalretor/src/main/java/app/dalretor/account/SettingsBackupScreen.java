/*
 * Shows a scrollable panel for inspecting, uploading, clearing or restoring the account's cloud
 * settings backup, tied to the account active when the screen was built. Inspect must succeed
 * first: it sets revision and remote, which unlock the other buttons, and every cloud write sends
 * that revision and then resets it to -1, so each write needs a fresh inspect. Choosing an action
 * sets confirmation, which swaps the buttons for a prompt; Confirm then calls
 * SettingsBackupRuntime.restore locally or sends a write or clear through request. Buttons are
 * recorded as hits during method_25394 and reused by click, key and help-text handling.
 */
package app.dalretor.account;

import app.dalretor.ClientGui;
import app.dalretor.market.UiPrefs;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public final class SettingsBackupScreen extends class_437 {
    /**
     * Area and action of one drawn button, 21 pixels tall, kept so clicks, keys and help text work
     * from the layout of the latest draw.
     */
    private record Hit(int x, int y, int w, String help, Runnable action) {}

    private final class_437 parent;
    /**
     * Profile id captured at construction; current() compares it with the live account so a
     * switched account disables every action.
     */
    private final UUID owner;
    /**
     * x, y, w and h are the panel bounds recomputed on each draw; focus indexes hits modulo its
     * size; scroll is kept within 0 to maxScroll.
     */
    private int x, y, w, h, focus, scroll, maxScroll;
    /**
     * -1 means no usable inspect result; 0 or more is the server revision from the last inspect
     * and the value sent with the next write.
     */
    private long revision = -1L;
    /**
     * Validated cloud settings from the last inspect, or null when the cloud value was empty or
     * unusable.
     */
    private JsonObject remote;
    /**
     * confirmation is empty when no prompt is showing; otherwise backup, restore or clear.
     */
    private String status = "Inspect your cloud backup to begin", confirmation = "";
    /**
     * While this request is not done, request refuses new ones and no action buttons are drawn.
     */
    private CompletableFuture<JsonObject> operation;
    private final List<Hit> hits = new ArrayList<>();
    private boolean closed;

    public SettingsBackupScreen(class_437 parent) {
        super(class_2561.method_43470("DalreTor settings backup"));
        this.parent = parent;
        owner = AccountRuntime.INSTANCE.connection().profile();
    }

    /**
     * Also false when field_22787 or its method_1548 result is null.
     */
    private boolean current() {
        return !closed && owner != null && owner.equals(AccountRuntime.INSTANCE.connection().profile())
            && field_22787 != null && field_22787.method_1548() != null && owner.equals(field_22787.method_1548().method_44717());
    }

    private void button(
        class_332 g, String text, int bx, int by, int bw, String help,
        Runnable action
    ) {
        // Button text is trimmed to the width minus 10 pixels, and hits are registered in draw
        // order, which is also the focus order.
        g.method_25294(bx, by, bx + bw, by + 21, 0xFF302A38);
        g.method_51433(field_22793, field_22793.method_27523(text, bw - 10), bx + 5, by + 6, 0xFFFFFFFF, false);
        hits.add(new Hit(bx, by, bw, help, action));
    }

    /**
     * Wraps text to the panel width less 24 and returns the y after the last line at 12 pixels per
     * line, so two lines starting at 100 return 124.
     */
    private int paragraph(class_332 g, String text, int by, int color) {
        for (class_5481 line : field_22793.method_1728(class_2561.method_43470(text), w - 24)) {
            g.method_51430(field_22793, line, x + 12, by, color, false);
            by += 12;
        }
        return by;
    }

    private void inspect() {
        request(null, "inspect");
    }

    private void request(JsonObject body, String action) {
        // Ignored while another request is in flight or the account no longer matches.
        if (!current() || operation != null && !operation.isDone()) return;
        status = "Working…";
        confirmation = "";
        operation = AccountRuntime.INSTANCE.connection().preferences(body);
        // The reply handler runs through field_22787.execute and checks current() again, since the
        // screen may have closed or the account changed while waiting.
        operation.whenComplete((reply, error) -> field_22787.execute(() -> {
            if (!current()) return;
            if (error != null) {
                status = "Cloud request failed; local settings preserved. Inspect again to retry.";
                revision = -1L;
                remote = null;
                return;
            }
            try {
                long next = reply.get("revision").getAsLong();
                // Revisions must lie between 0 and 2^53 - 1; anything else, or a missing revision,
                // lands in the catch below and clears state.
                if (next < 0 || next > 9007199254740991L) throw new IllegalArgumentException();
                if (action.equals("inspect")) {
                    JsonObject saved = reply.getAsJsonObject("value");
                    if (saved == null) throw new IllegalArgumentException();
                    // An empty value object means nothing is stored, so remote stays null and
                    // Restore is not offered, while Back up is still allowed at the returned
                    // revision.
                    remote = saved.size() == 0 ? null : SettingsBackupSchema.validate(saved);
                    revision = next;
                    status = remote == null ? "No cloud settings saved. Ready to back up this device."
                        : "Cloud revision " + revision + " · " + SettingsBackupSchema.count(remote)
                        + " portable settings. Choose an action.";
                } else {
                    // After a write or clear, revision and remote are dropped, so the user must
                    // inspect before the next action.
                    revision = -1L;
                    remote = null;
                    status = action.equals("clear")
                        ? "Cloud settings cleared. Inspect before another action."
                        : "Settings backed up. Inspect before another action.";
                }
            } catch (Exception invalid) {
                revision = -1L;
                remote = null;
                status = "Backup format is unsupported; local settings preserved.";
            }
        }));
    }

    private void confirm() {
        // Clears confirmation before acting, so the prompt closes whatever the outcome.
        if (!current() || revision < 0) return;
        String action = confirmation;
        confirmation = "";
        if (action.equals("restore")) {
            try {
                // Restore runs directly in this call rather than through request; on failure the
                // exception message becomes the status.
                SettingsBackupRuntime.restore(remote, owner);
                status = "Restored. Previous settings saved in dalretor/settings-recovery.";
            } catch (Exception failed) {
                status = failed.getMessage();
            }
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("revision", revision);
        // Any action other than clear is sent as write; only backup attaches freshly captured
        // settings, and the inspected revision goes with it.
        body.addProperty("action", action.equals("clear") ? "clear" : "write");
        if (action.equals("backup")) try {
            body.add("value", SettingsBackupRuntime.capture());
        } catch (Exception failed) {
            status = "Current settings could not be backed up; nothing uploaded.";
            return;
        }
        request(body, action);
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        // The panel is at most 440 by 310 and keeps 12 pixels of margin per side: a 300-wide
        // window gives w = 276 and x = 12.
        w = Math.min(440, field_22789 - 24);
        h = Math.min(310, field_22790 - 24);
        x = (field_22789 - w) / 2;
        y = (field_22790 - h) / 2;
        // hits is rebuilt from scratch on each draw.
        hits.clear();
        g.method_25294(0, 0, field_22789, field_22790, 0xA0000000);
        g.method_25294(x, y, x + w, y + h, 0xFF161018);
        g.method_25294(x, y, x + w, y + 2, UiPrefs.INSTANCE.accentColor);
        paragraph(g, "Private settings backup", y + 12, 0xFFFFFFFF);
        // Drawing between method_44379 and method_44380 covers the scrolling content, whose bounds
        // y+31 to y+h-40 match visible() and method_25401.
        g.method_44379(x + 8, y + 31, x + w - 8, y + h - 40);
        int by = y + 34 - scroll;
        by = paragraph(g,
            "Display, live event filters, payment alerts, auction lots and local feature preferences.",
            by, 0xFFEDEDF5) + 7;
        by = paragraph(g,
            "This backup excludes credentials, trades, live chat, prices and consent.",
            by, 0xFFBBBBCC) + 9;
        by = paragraph(g, current() ? status : "Minecraft account changed. Close and reopen this screen.",
            by, 0xFFFFB3C6) + 10;
        // Action buttons are drawn only when the account matches and no request is pending, so
        // they cannot be clicked otherwise.
        boolean busy = operation != null && !operation.isDone();
        if (current() && !busy) {
            if (!confirmation.isBlank()) {
                String prompt = switch (confirmation) {
                    case "restore" -> "Replace portable local settings with the inspected cloud backup?";
                    case "clear" -> "Clear the cloud settings backup for this account?";
                    default -> "Replace the account cloud backup with this device’s portable settings?";
                };
                by = paragraph(g, prompt, by, 0xFFFFD780) + 8;
                button(g, "Confirm", x + 12, by, 100,
                    "Apply only the selected action. Cloud writes use the inspected revision.",
                    this::confirm);
                button(g, "Cancel", x + 120, by, 85, "Keep both copies unchanged.",
                    () -> confirmation = "");
            } else {
                button(g, "Inspect cloud backup", x + 12, by, w - 24,
                    "Read the current account backup and revision. This never changes local settings.",
                    this::inspect);
                by += 28;
                // Back up needs a successful inspect; Restore also needs a non-null remote; Clear
                // needs a revision above 0.
                if (revision >= 0) {
                    int bw = (w - 32) / 2;
                    button(g, "Back up this device", x + 12, by, bw,
                        "Review uploading portable settings. Credentials and private records are excluded.",
                        () -> confirmation = "backup");
                    if (remote != null) button(g, "Restore cloud settings", x + 20 + bw, by, bw,
                        "Review restoring the inspected backup. A local recovery copy is saved first.",
                        () -> confirmation = "restore");
                    by += 28;
                    if (revision > 0) button(g, "Clear cloud backup", x + 12, by, w - 24,
                        "Review clearing cloud settings. Local settings are preserved; the revision remains to reject stale writes.",
                        () -> confirmation = "clear");
                }
            }
        }
        // by + scroll is where content would end unscrolled; maxScroll is how far that end plus 29
        // extends past y+h-42. With y+h-42 = 250, by = 300 and scroll 0, maxScroll = 79.
        maxScroll = Math.max(0, by + 29 + scroll - (y + h - 42));
        scroll = Math.clamp(scroll, 0, maxScroll);
        if (!hits.isEmpty()) {
            // floorMod keeps the index valid when the number of hits differs between draws or
            // focus is negative.
            Hit selected = hits.get(Math.floorMod(focus, hits.size()));
            g.method_25294(selected.x, selected.y + 20, selected.x + selected.w,
                selected.y + 21, 0xFFFFB3C6);
        }
        g.method_44380();
        // Close is added after the scrolling area, so it is always the last hit and never scrolls.
        button(g, "Close", x + w - 76, y + h - 31, 64,
            "Return to account settings. Unfinished reads are cancelled; an already submitted write may finish on the server.",
            this::method_25419);
        if (!hits.isEmpty()) {
            Hit selected = hits.get(Math.floorMod(focus, hits.size()));
            // A focused Close button is underlined here because it lies outside the scrolling area
            // underlined above.
            if (selected.y == y + h - 31)
                g.method_25294(selected.x, selected.y + 20, selected.x + selected.w,
                    selected.y + 21, 0xFFFFB3C6);
        }
        super.method_25394(g, mx, my, delta);
        // Only the first visible hit under the pointer shows its help text, wrapped to at most 300
        // pixels.
        for (Hit hit : hits) if (visible(hit) && inside(mx, my, hit)) {
            g.method_51447(field_22793, field_22793.method_1728(class_2561.method_43470(hit.help),
                Math.min(300, field_22789 - 24)), mx, my);
            break;
        }
    }

    private boolean visible(Hit hit) {
        // True for the Close row or for a button lying fully within the scrolling area; partly
        // hidden buttons can't be clicked or show help.
        return hit.y == y + h - 31
            || hit.y >= y + 31 && hit.y + 21 <= y + h - 40;
    }

    @Override
    public boolean method_25401(
        double mx, double my, double dx, double dy
    ) {
        if (mx >= x && mx < x + w && my >= y + 31 && my < y + h - 40) {
            // Each unit of dy moves 24 pixels, and scrolling applies only with the pointer over
            // the scrolling area.
            scroll = Math.clamp(scroll - (int) (dy * 24), 0, maxScroll);
            return true;
        }
        return super.method_25401(mx, my, dx, dy);
    }

    private static boolean inside(double mx, double my, Hit hit) {
        return mx >= hit.x && mx < hit.x + hit.w && my >= hit.y && my < hit.y + 21;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Only method_74245() == 0 triggers buttons; a copy of hits is iterated so the loop is
        // unaffected by list changes made while an action runs.
        if (click.method_74245() == 0) for (Hit hit : List.copyOf(hits))
            if (visible(hit) && inside(click.comp_4798(), click.comp_4799(), hit)) {
                hit.action.run();
                return true;
            }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25404(class_11908 key) {
        if (key.method_74231()) {
            method_25419();
            return true;
        }
        // Moves focus by one, backward when method_74239() is true, and scrolls just enough to
        // bring a scrolling button fully into view, using positions from the last draw.
        if (key.method_74236() && !hits.isEmpty()) {
            focus = Math.floorMod(focus + (key.method_74239() ? -1 : 1), hits.size());
            Hit hit = hits.get(focus);
            if (hit.y != y + h - 31) {
                if (hit.y < y + 31) scroll = Math.max(0, scroll - (y + 31 - hit.y));
                else if (hit.y + 21 > y + h - 40) scroll = Math.min(maxScroll,
                    scroll + hit.y + 21 - (y + h - 40));
            }
            return true;
        }
        if (key.method_74230() && !hits.isEmpty()) {
            // Runs the action of the focused hit.
            hits.get(Math.floorMod(focus, hits.size())).action.run();
            return true;
        }
        return super.method_25404(key);
    }

    @Override
    public void method_25432() {
        // Setting closed makes current() false, so a reply arriving later is ignored;
        // cancel(false) does not interrupt work already running.
        closed = true;
        if (operation != null) operation.cancel(false);
    }

    @Override
    public void method_25419() {
        ClientGui.setScreen(field_22787, parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
