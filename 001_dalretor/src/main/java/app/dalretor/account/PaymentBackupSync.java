/*
 * tick() is called repeatedly with the current owner, scope and time. At most one attempt runs per
 * interval, and it stops early when the archive digest equals the last accepted one. Otherwise it
 * chains settings, inspect, upload and confirmation on the endpoint's futures. On completion it
 * stores the digest and cloud revision for the scope and sets the status text. accepted() lets the
 * review screen mark a cloud copy as known, and only one chain is in flight at a time.
 */
package app.dalretor.account;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * Automatic private backup of the payment archive: every two minutes while connected and allowed, a changed archive
 * is saved over the cloud copy this client knows. A cloud copy it has not seen waits for review on the history screen.
 */
public final class PaymentBackupSync {
    /**
     * Two minutes, or 120,000 ms.
     */
    private static final long INTERVAL_MS = 2 * 60 * 1000L;
    /** The revision of a scope's cloud copy that a review accepted, whatever it is at the next save. */
    private static final long REVIEWED = -1L;
    private final BiFunction<UUID, JsonObject, CompletableFuture<JsonObject>> endpoint;
    /**
     * Maps each scope to the digest of the text last known to be stored or reviewed.
     */
    private final Map<String, String> accepted = new ConcurrentHashMap<>();
    /**
     * Maps each scope to the cloud revision this client last wrote, or to REVIEWED. Server
     * revisions are never negative, because inspect rejects them, so -1 cannot collide with one.
     */
    private final Map<String, Long> revisions = new ConcurrentHashMap<>();
    private volatile String status = "Waiting for a connected account";
    private volatile long next;
    /**
     * The chain in flight. It is read and replaced only inside the synchronized tick.
     */
    private CompletableFuture<?> running;

    public PaymentBackupSync(BiFunction<UUID, JsonObject, CompletableFuture<JsonObject>> endpoint) {
        this.endpoint = endpoint;
    }

    /** Makes the next tick check for changes at once. */
    public void requestNow() {
        // With next at 0, the next tick passes the time check unless a chain is still running.
        next = 0;
    }

    /** Marks this archive content of the scope as stored (or reviewed) in the cloud. */
    public void accepted(String scope, String digest) {
        accepted.put(scope, digest);
        revisions.put(scope, REVIEWED);
    }

    public String status() {
        return status;
    }

    public synchronized void tick(UUID owner, String scope, long nowMs, boolean allowed, Supplier<String> archiveText) {
        if (!allowed || owner == null || scope.isBlank()) {
            status = scope.isBlank() ? "Join a server to back up its payments" : "Paused: needs a connected account and Auction access";
            return;
        }
        // next is advanced before any work, so a failed attempt at t=0 is retried at t=120000
        // unless requestNow is called.
        if (running != null && !running.isDone() || nowMs < next) return;
        next = nowMs + INTERVAL_MS;
        String text = archiveText.get();
        String digest = HistoryArchive.digest(text);
        // An unchanged archive causes no network request at all.
        if (digest.equals(accepted.get(scope))) {
            status = "Up to date";
            return;
        }
        HistoryArchive.Kind kind = HistoryArchive.Kind.PAYMENTS;
        running = endpoint.apply(owner, HistoryProtocol.settingsRequest()).thenCompose(reply -> {
            if (!HistoryProtocol.settings(reply).enabled()) throw new IllegalStateException("Off: enable it in Payment history backups");
            return endpoint.apply(owner, HistoryProtocol.request(owner, scope, kind, "inspect"));
        }).thenCompose(reply -> {
            long revision = HistoryProtocol.inspect(reply).revision();
            Long known = revisions.get(scope);
            // No cloud copy (revision 0) always uploads. Cloud revision 5 uploads when the known
            // value is 5 or REVIEWED. When the known value is null or 4, the copy must be reviewed
            // first.
            if (revision != 0 && (known == null || known != REVIEWED && known != revision))
                throw new IllegalStateException("A cloud copy from another client needs review in Payment history backups");
            try {
                JsonObject body = HistoryProtocol.upload(owner, scope, kind, revision, text);
                return endpoint.apply(owner, body).thenApply(stored -> HistoryProtocol.stored(stored, revision, digest));
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }).whenComplete((stored, error) -> {
            if (error == null) {
                // On success, the digest and the new revision are recorded so the next tick can
                // skip the upload and accept this revision.
                accepted.put(scope, digest);
                revisions.put(scope, stored.revision());
                status = "Saved at revision " + stored.revision();
                return;
            }
            // Failures arrive wrapped by the futures, so one level is unwrapped. A ProviderFailure
            // shows its code, and any other failure shows its message.
            Throwable cause = error.getCause() == null ? error : error.getCause();
            status = cause instanceof AccountConnection.ProviderFailure failure ? "Not saved: " + failure.code() : String.valueOf(cause.getMessage());
        });
    }
}
