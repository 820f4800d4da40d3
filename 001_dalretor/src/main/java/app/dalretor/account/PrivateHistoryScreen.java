/*
 * Runs a screen for the signed-in player's payment-history cloud backup: reading and changing
 * backup consent and retention, inspecting, replacing, downloading or deleting this server's
 * archive, and exporting local history. Every action goes through job, which refuses to start
 * while another runs or after the account or server scope changed. It runs the blocking request on
 * one daemon worker thread and hands the result back through field_22787.execute, where a
 * generation check drops late results. Each draw rebuilds the rows from settings and archive state
 * and records click areas that the mouse and keyboard handlers replay. Destructive rows need a
 * second press of the same row.
 */
package app.dalretor.account;

import app.dalretor.ClientGui;
import app.dalretor.market.UiPrefs;
import app.dalretor.payments.PaymentBook;
import app.dalretor.payments.PaymentRuntime;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import org.lwjgl.glfw.GLFW;

/** Explicit endpoint review, backup, download and deletion for payment history only. */
public final class PrivateHistoryScreen extends class_437 {
    private final class_437 parent;
    private final UUID owner;
    private final String scope;
    /**
     * A single worker thread makes requests run one at a time; as a daemon it does not keep the
     * process alive, and closing the screen calls shutdownNow on it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DalreTor-History-Review");
        t.setDaemon(true);
        return t;
    });
    private final Path downloads = FabricLoader.getInstance().getConfigDir().resolve("dalretor/history-exports");
    private final HistoryArchive.Kind kind = HistoryArchive.Kind.PAYMENTS;
    /**
     * Null until the first settings load succeeds; while null, only the status, check-settings and
     * archive rows are built.
     */
    private HistoryProtocol.Settings settings;
    /**
     * Set only by inspect and cleared after any save, delete or failure, so the save, download and
     * delete rows need a fresh check first.
     */
    private HistoryProtocol.Archive archive;
    private String status = "Choose Check backup settings, then enable private backup to opt in.";
    /**
     * The operation text awaiting a second press; empty means nothing is armed.
     */
    private String confirmation = "";
    /** The label of the row whose press armed the pending confirmation. */
    private String confirmationRow = "";
    private String downloaded;
    /**
     * Starts at 30 until settings load, then follows the server value; the retention row cycles it
     * through 1, 7, 30 and 90.
     */
    private int retention = 30;
    /**
     * x, y, w and h hold the panel bounds computed on every draw.
     */
    private int x;
    private int y;
    private int w;
    private int h;
    /**
     * Index into hits, always wrapped with floorMod because the hit count changes between frames.
     */
    private int focus;
    private int scroll;
    private boolean busy;
    private boolean closed;
    private boolean keyboard;
    /**
     * Only incremented when the screen is removed; each job captures it so results finishing
     * afterwards are dropped.
     */
    private long jobGeneration;

    /**
     * A logical action with its label, hover help and handler, rebuilt on every draw.
     */
    private record Row(String label, String help, Runnable run) {
    }

    /**
     * A clickable strip recorded during drawing; every hit is 21 pixels tall, as checked in
     * inside.
     */
    private record Hit(int x, int y, int w, String help, Runnable run) {
    }

    private final List<Row> rows = new ArrayList<>();
    private final List<Hit> hits = new ArrayList<>();

    public PrivateHistoryScreen(class_437 parent) {
        super(class_2561.method_43470("Payment history backups"));
        this.parent = parent;
        class_310 client = class_310.method_1551();
        owner = client.method_1548().method_44717();
        scope = PaymentRuntime.scope();
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Settings are fetched only on the first init without a job running; later inits keep the
        // loaded values.
        if (settings == null && !busy) {
            loadSettings();
        }
    }

    private boolean current() {
        // True only while the screen is open and both the player UUID and the payment scope still
        // match those captured in the constructor.
        return !closed && owner.equals(field_22787.method_1548().method_44717()) && scope.equals(PaymentRuntime.scope());
    }

    private void check() {
        if (!current()) {
            throw new IllegalStateException("Account or server changed. Close and reopen history controls.");
        }
    }

    private JsonObject call(JsonObject body) throws Exception {
        // Blocks the worker thread for up to 20 seconds; a timeout reaches failure as a generic,
        // non-allow-listed exception.
        return AccountRuntime.INSTANCE.connection().history(owner, body).get(20, TimeUnit.SECONDS);
    }

    /** Uses only allow-listed codes or local validation text; raw provider or archive data is never shown. */
    private static String failure(Throwable error) {
        // Unwraps future wrappers so the provider failure code or validation message underneath is
        // what gets matched.
        while ((error instanceof ExecutionException
                || error instanceof CompletionException) && error.getCause() != null) error = error.getCause();
        if (error instanceof AccountConnection.ProviderFailure p) return switch (p.code()) {
            case "private_history_not_enabled" ->
                "Private cloud history is not enabled on the server yet. Local history remains available.";
            case "private_history_conflict", "history_settings_conflict" ->
                "Cloud data changed. Check it again before replacing anything.";
            case "private_history_capacity" ->
                "Eight cloud archives already exist. Delete an unused archive or export locally.";
            case "private_history_rate_limited" ->
                "Cloud save limit reached (60 per hour). Keep a local export and try later.";
            case "history_entitlement_required" ->
                "Auction or All Access with cloud sync is required to save history.";
            case "private_history_consent_required" -> "Enable private history before saving an archive.";
            case "invalid_private_history" ->
                "Archive exceeds a supported format or size limit. Keep a local export.";
            default -> "Cloud request failed. Check the account connection and try again.";
        };
        // Local validation errors carry their own readable message, which is shown as is.
        if (error instanceof IllegalArgumentException || error instanceof IllegalStateException)
            return error.getMessage() == null ? "History action could not complete." : error.getMessage();
        // Anything else, such as timeouts or file errors, gets a neutral message that warns a save
        // may have reached the server.
        return "History request did not complete. Check the cloud copy before retrying a save.";
    }

    private <T> void job(String message, Callable<T> work, Consumer<T> accept) {
        // A second action while one is running is ignored rather than queued.
        if (busy) return;
        try {
            check();
        } catch (Exception e) {
            status = failure(e);
            return;
        }
        busy = true;
        // Starting any job cancels a pending confirmation, so a double press never spans a
        // request.
        confirmation = "";
        status = message;
        // Captured before the work is submitted; it is compared again on the client side once the
        // work has finished.
        long generation = jobGeneration;
        io.execute(() -> {
            T result = null;
            String error = null;
            try {
                result = work.call();
            } catch (Exception e) {
                error = failure(e);
            }
            T value = result;
            String problem = error;
            field_22787.execute(() -> {
                // A stale result leaves the screen untouched, and busy stays set because the
                // screen is closed or no longer valid.
                if (!current() || generation != jobGeneration) return;
                busy = false;
                if (problem != null) {
                    status = problem;
                    // A failed request drops the inspected archive so no later save relies on
                    // metadata that may be stale.
                    archive = null;
                    return;
                }
                try {
                    accept.accept(value);
                } catch (Exception e) {
                    archive = null;
                    status = failure(e);
                }
            });
        });
    }

    private void loadSettings() {
        job("Checking private history settings...", () -> HistoryProtocol.settings(call(HistoryProtocol.settingsRequest())), value -> {
            settings = value;
            retention = value.retentionDays();
            status = "Optional backup of YOUR payments: " + (value.enabled() ? "ON" : "OFF")
                    + ". Shared market prices always sync separately. When ON, changed player payments back up every two minutes while connected. Auction/order trades are excluded.";
        });
    }

    private void configure(boolean enabled) {
        if (settings == null) return;
        // The request is built before the job from the current settings and the chosen retention,
        // so later cycling of retention does not change it.
        JsonObject request = HistoryProtocol.configure(settings, enabled, retention);
        job("Saving account-wide history preferences...", () -> HistoryProtocol.settings(call(request)), value -> {
            settings = value;
            retention = value.retentionDays();
            archive = null;
            // Asks the backup runner to act now so the new preference applies without waiting for
            // the next cycle.
            PaymentRuntime.INSTANCE.backup.requestNow();
            status = "Preferences saved. Disabling stops new uploads; existing archives keep their expiry.";
        });
    }

    private void inspect() {
        job("Checking this server's " + kind.wire() + " archive...", () -> HistoryProtocol.inspect(call(HistoryProtocol.request(owner, scope, kind, "inspect"))), value -> {
            archive = value;
            // Revision 0 means no archive exists; for example, revision 3 with 2048 bytes shows
            // those numbers plus the expiry date.
            status = value.revision() == 0L ? "No cloud archive for this account/server/type."
                    : "Cloud revision " + value.revision() + " · " + value.bytes() + " bytes · expires " + new Date(value.expiresAt());
        });
    }

    /**
     * The first press stores the operation and returns false; only an immediate second press with
     * the same text returns true. Pressing delete and then save arms save instead, so delete needs
     * two presses again.
     */
    private boolean confirm(String operation) {
        if (!confirmation.equals(operation)) {
            confirmation = operation;
            status = "Confirm " + operation + " by pressing the same button again. Other actions cancel confirmation.";
            return false;
        }
        confirmation = "";
        return true;
    }

    private void upload() {
        // Saving needs consent to be on and a fresh inspect, whose revision is sent with the
        // upload.
        if (settings == null || !settings.enabled() || archive == null) return;
        if (!confirm("replace cloud archive")) return;
        // A local payment storage error blocks the save and is shown instead, after the
        // confirmation was already used.
        if (kind == HistoryArchive.Kind.PAYMENTS && !PaymentRuntime.INSTANCE.storageError().isBlank()) {
            status = PaymentRuntime.INSTANCE.storageError();
            return;
        }
        // The snapshot and the inspected revision are taken on the client thread before the worker
        // starts, so the uploaded text matches what was confirmed.
        PaymentBook.Snapshot payments = PaymentRuntime.INSTANCE.book.snapshot();
        long revision = archive.revision();
        job("Encrypting and saving this server's archive...", () -> {
            String text = HistoryArchive.payments(owner, scope, payments);
            JsonObject body = HistoryProtocol.upload(owner, scope, kind, revision, text);
            return HistoryProtocol.stored(call(body), revision, HistoryArchive.digest(text));
        }, value -> {
            // Records the uploaded digest with the backup runner, which tracks this scope's cloud
            // copy.
            PaymentRuntime.INSTANCE.backup.accepted(scope, value.digest());
            archive = null;
            status = "Cloud save confirmed at revision " + value.revision() + ". Check cloud copy before the next save.";
        });
    }

    private void download() {
        job("Downloading and validating a read-only archive...", () -> {
            HistoryProtocol.Archive result = HistoryProtocol.download(owner, scope, kind,
                    call(HistoryProtocol.request(owner, scope, kind, "download")));
            // Both the download validation and the file write run on the worker; only the text and
            // the file name come back.
            java.nio.file.Path path = HistoryArchive.writeDownload(downloads, owner, scope, kind, result.text());
            return Map.entry(result.text(), path.getFileName().toString());
        }, value -> {
            downloaded = value.getKey();
            status = "Saved " + value.getValue() + " in config/dalretor/history-exports. Current history unchanged.";
        });
    }

    private void delete() {
        if (!confirm("delete cloud archive")) return;
        job("Deleting this server's selected cloud archive...", () -> HistoryProtocol.deleted(call(HistoryProtocol.request(owner, scope, kind, "delete"))), count -> {
            // After deleting, the digest of the current local payments is recorded as accepted for
            // this scope.
            PaymentRuntime.INSTANCE.backup.accepted(scope,
                    HistoryArchive.digest(HistoryArchive.payments(owner, scope, PaymentRuntime.INSTANCE.book.snapshot())));
            archive = null;
            downloaded = null;
            status = count == 0 ? "No cloud archive remained. Local history is unchanged."
                    : "Cloud archive deleted. Local history is unchanged.";
        });
    }

    /**
     * Called on every draw, so rows always reflect the latest settings, archive and scope.
     */
    private void rows() {
        rows.clear();
        // A status-only row whose handler does nothing.
        rows.add(new Row("Backup status: " + PaymentRuntime.INSTANCE.backup.status(), PaymentRuntime.INSTANCE.backup.status(), () -> {
        }));
        rows.add(new Row("Check backup settings",
                "Read private payment-backup consent and retention without uploading.", this::loadSettings));
        if (settings != null) {
            rows.add(new Row("Private payment backup: " + (settings.enabled() ? "ON" : "OFF"),
                    "When enabled, recorded player payments back up automatically every two minutes. Existing cloud copies from another client require manual review. Off stops new uploads.", () -> {
                // The confirmation text depends on the current state, so arming enable and then
                // seeing the state flip requires a new pair of presses.
                if (confirm(settings.enabled() ? "disable private history" : "enable private history")) configure(!settings.enabled());
            }));
            rows.add(new Row("Retention for saves: " + retention + " days",
                    "Choose 1, 7, 30 or 90 days, then apply. Shortening also shortens current archive lifetimes.", () -> {
                // Steps to the next allowed value and wraps: 30 becomes 90 and 90 becomes 1. A
                // server value outside this list, such as 14, is left unchanged.
                int[] values = {1, 7, 30, 90};
                for (int i = 0; i < values.length; i++) {
                    if (values[i] == retention) {
                        retention = values[(i + 1) % values.length];
                        break;
                    }
                }
                // Changing retention cancels any pending apply, so the value applied is the one
                // shown when confirming.
                confirmation = "";
            }));
            rows.add(new Row("Apply retention", "Save account-wide retention without removing local payment records.", () -> {
                if (confirm("apply account retention")) configure(settings.enabled());
            }));
        }
        // Without a payment scope, no archive or export rows are offered.
        if (!scope.isBlank()) {
            rows.add(new Row("Check cloud copy", "Read this Minecraft account/server's payment archive metadata.", this::inspect));
            if (archive != null && settings != null && settings.enabled()) {
                rows.add(new Row("Save / replace payment archive",
                        "Press twice to save current payment records. Maximum 2 MB per archive.", this::upload));
            }
            // Download and delete appear only when the inspect found an archive, that is, a
            // revision above 0.
            if (archive != null && archive.revision() > 0) {
                rows.add(new Row("Download read-only copy",
                        "Save a validated payment copy. Never restores repayment latches or sends commands.", this::download));
                rows.add(new Row("Delete cloud copy",
                        "Press twice to delete this cloud payment copy; local records are preserved.", this::delete));
            }
            rows.add(new Row("Export local payment history", "Save a read-only local JSON file without uploading.", () -> {
                // Taken on the client thread; the worker only serializes and writes it.
                PaymentBook.Snapshot snapshot = PaymentRuntime.INSTANCE.book.snapshot();
                job("Exporting local payment history...", () -> HistoryArchive.writeDownload(
                        downloads, owner, scope, kind, HistoryArchive.payments(owner, scope, snapshot)),
                        path -> status = "Exported " + path.getFileName() + " in config/dalretor/history-exports.");
            }));
        }
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        // The panel is at most 540 by 340 with a 10-pixel margin on each side, centred on the
        // screen.
        w = Math.min(540, field_22789 - 20);
        h = Math.min(340, field_22790 - 20);
        x = (field_22789 - w) / 2;
        y = (field_22790 - h) / 2;
        g.method_25294(0, 0, field_22789, field_22790, 0x90000000);
        g.method_25294(x, y, x + w, y + h, 0xFF161018);
        g.method_25294(x, y, x + w, y + 2, UiPrefs.INSTANCE.accentColor);
        g.method_51433(field_22793, "Optional private backup · " + kind.wire(), x + 12, y + 12, -1, false);
        String summary = current() ? status : "Account/server changed: close and reopen these controls.";
        int line = y + 30;
        for (class_5481 part : field_22793.method_1728(class_2561.method_43470(summary), w - 24)) {
            // The status wraps to at most four lines, starting at offsets 30, 41, 52 and 63;
            // offset 74 is past 66 and stops.
            if (line > y + 66) break;
            g.method_35720(field_22793, part, x + 12, line, 0xFFFFB3C6);
            line += 11;
        }
        rows();
        hits.clear();
        // Row slots of 24 pixels fit between the header and the close button; a 340-pixel panel
        // gives (340-116)/24 = 9 rows.
        int capacity = Math.max(1, (h - 116) / 24);
        // Clamps scroll here because the row count is only known after rows(); handlers may push
        // it past the end.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rows.size() - capacity)));
        for (int i = scroll; i < Math.min(rows.size(), scroll + capacity); i++) {
            Row row = rows.get(i);
            int by = y + 78 + (i - scroll) * 24;
            g.method_25294(x + 12, by, x + w - 12, by + 21, busy || !current() ? 0xFF24202A : 0xFF302A38);
            // Only the row whose press armed the confirmation gets the prefix, even when several
            // rows share a handler.
            g.method_51433(field_22793, field_22793.method_27523((confirmation.isBlank() || !row.label.equals(confirmationRow) ? "" : "Confirm: ") + row.label, w - 34), x + 18, by + 6, -1, false);
            // Compares confirmation before and after running the row, so confirmationRow names the
            // row that just armed it.
            hits.add(new Hit(x + 12, by, w - 24, row.help, () -> {
                if (!busy && current()) {
                    String armed = confirmation;
                    row.run.run();
                    if (!confirmation.equals(armed)) confirmationRow = row.label;
                }
            }));
        }
        int closeY = y + h - 29;
        g.method_25294(x + 12, closeY, x + 92, closeY + 21, 0xFF302A38);
        g.method_51433(field_22793, "Close", x + 32, closeY + 6, -1, false);
        // Close is always the last hit, so keyboard focus reaches it after the rows.
        hits.add(new Hit(x + 12, closeY, 80, "Return to settings. A request already sent may still complete on the server; check the cloud copy before retrying.", this::method_25419));
        super.method_25394(g, mx, my, delta);
        // The tooltip shows the help of the first hit under the pointer.
        for (Hit hit : hits) {
            if (inside(mx, my, hit)) {
                g.method_51447(field_22793, field_22793.method_1728(class_2561.method_43470(hit.help), Math.min(350, field_22789 - 24)), mx, my);
                break;
            }
        }
        // The keyboard focus is drawn as a one-pixel underline on the focused hit.
        if (keyboard && !hits.isEmpty()) {
            Hit hit = hits.get(Math.floorMod(focus, hits.size()));
            g.method_25294(hit.x, hit.y + 20, hit.x + hit.w, hit.y + 21, 0xFFFFB3C6);
        }
    }

    private static boolean inside(double mx, double my, Hit hit) {
        return mx >= hit.x && mx < hit.x + hit.w && my >= hit.y && my < hit.y + 21;
    }

    @Override
    public boolean method_25402(class_11909 e, boolean doubled) {
        // Any mouse press hides the keyboard focus marker.
        keyboard = false;
        // Only button 0 activates hits; the list is copied so running a handler cannot disturb the
        // iteration.
        if (e.method_74245() == 0) {
            for (Hit hit : List.copyOf(hits)) {
                if (inside(e.comp_4798(), e.comp_4799(), hit)) {
                    hit.run.run();
                    return true;
                }
            }
        }
        return super.method_25402(e, doubled);
    }

    @Override
    public boolean method_25401(double mx, double my, double sx, double sy) {
        // Scroll moves one row per wheel event by sign only; the upper bound is applied on the
        // next draw. Scrolling cancels a pending confirmation.
        scroll = Math.max(0, scroll - (int) Math.signum(sy));
        confirmation = "";
        return true;
    }

    @Override
    public boolean method_25404(class_11908 e) {
        if (e.method_74231()) {
            method_25419();
            return true;
        }
        if (e.method_74236() && !hits.isEmpty()) {
            keyboard = true;
            // Moves focus forward, or backward when method_74239 holds, wrapping at both ends.
            focus = Math.floorMod(focus + (e.method_74239() ? -1 : 1), hits.size());
            return true;
        }
        if (e.method_74230() && !hits.isEmpty()) {
            // Runs the focused hit, with the same busy and current checks as a click.
            hits.get(Math.floorMod(focus, hits.size())).run.run();
            return true;
        }
        if (e.comp_4795() == GLFW.GLFW_KEY_DOWN || e.comp_4795() == GLFW.GLFW_KEY_UP) {
            // Arrow keys scroll one row; only the lower bound is applied here, and confirmation is
            // cancelled.
            scroll = Math.max(0, scroll + (e.comp_4795() == GLFW.GLFW_KEY_DOWN ? 1 : -1));
            confirmation = "";
            return true;
        }
        return super.method_25404(e);
    }

    @Override
    public void method_25432() {
        // Marking the screen closed and bumping the generation makes any in-flight result be
        // ignored; shutdownNow interrupts the worker.
        closed = true;
        jobGeneration++;
        downloaded = null;
        io.shutdownNow();
        super.method_25432();
    }

    @Override
    public void method_25419() {
        // Leaving goes back to the screen that opened this one.
        ClientGui.setScreen(field_22787, parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
