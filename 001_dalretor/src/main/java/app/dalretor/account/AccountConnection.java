/*
 * Runs every network step on one daemon worker thread and reports progress through a volatile
 * Status that the account screen reads. connect asks the service for a server id, proves the
 * session through the caller's Handshake, gets a device code and polls until a token comes back,
 * which is written to a per-account file. restore reloads that file and checkNow verifies it.
 * Every new piece of work bumps an attempt counter, and results tagged with an older value are
 * discarded. call hands the held token to the preferences, history, market and live endpoints.
 */
package app.dalretor.account;

import app.dalretor.DalreTorMod;
import app.dalretor.live.ProviderHttp;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;

/**
 * This device's connection to the DalreTor account service: pairs the signed-in Minecraft account with a one-time
 * code approved on the account page, then keeps a device credential per account under the config folder.
 */
public final class AccountConnection {
    /** The connection's state for the account screen; userCode is blank unless a code waits for approval. */
    public record Status(String phase, String detail, String userCode, long expiresAt) {
        /**
         * Used for every phase without a code; the empty userCode is what cancelPairing and close
         * test to tell whether a pairing is pending.
         */
        static Status of(String phase, String detail) {
            return new Status(phase, detail, "", 0L);
        }
    }

    /** A refusal from the service, with the code it sent. */
    public static final class ProviderFailure extends Exception {
        /**
         * The service's code string, or invalid_reply, or http_ followed by the status when the
         * reply had none; poll tests it for pairing_expired.
         */
        private final String code;

        public ProviderFailure(String code, String message) {
            super(message);
            this.code = code;
        }

        public String code() {
            return code;
        }
    }

    /** Proves the Minecraft session for the server id the service issued (Mojang's join). */
    @FunctionalInterface
    public interface Handshake {
        void join(UUID uuid, String serverId) throws Exception;
    }

    /**
     * The starting state, which cancelPairing, close and restore also set.
     */
    private static final Status NOT_CONNECTED = Status.of("Not connected",
            "Connect this Minecraft account to use private settings and payment backups.");
    /**
     * One thread runs all requests and poll ticks in turn, so the blocking sends never overlap; as
     * a daemon it does not hold the JVM open at exit.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "DalreTor-Account");
        t.setDaemon(true);
        return t;
    });
    /**
     * Volatile so status() can read it without the lock; every write happens under the lock,
     * alongside attempt.
     */
    private volatile Status status = NOT_CONNECTED;
    /**
     * The owner of the token, if any; connect and restore set it even before a token exists.
     */
    private UUID account;
    /**
     * The device credential: null until polling succeeds or restore finds a file, and cleared by
     * connect and forget.
     */
    private String token;
    /** Bumped by every new connect, restore, cancel or close, so results of older work are dropped. */
    private long attempt;

    public Status status() {
        return status;
    }

    /** The account whose device credential is held, or null. */
    public synchronized UUID profile() {
        // Null whenever no token is held, even while account already names the owner of a pending
        // connect.
        return token == null ? null : account;
    }

    /**
     * One file per Minecraft UUID, so several accounts on one device keep separate credentials.
     */
    private static Path credential(UUID account) {
        return FabricLoader.getInstance().getConfigDir().resolve("dalretor/account-devices/" + account + ".json");
    }

    /**
     * True only if no newer connect, restore, check, cancel or close has started since expected
     * was taken.
     */
    private synchronized boolean still(long expected) {
        return attempt == expected;
    }

    /**
     * A stale result changes nothing and is dropped without notice.
     */
    private synchronized void set(long expected, Status next) {
        if (attempt == expected) status = next;
    }

    /** Posts a JSON body to the account service; a non-200 reply fails with its code as a ProviderFailure. */
    private JsonObject post(String path, JsonObject body, String bearer) throws Exception {
        // The request is built by the shared site helper; only the bearer header is added here.
        HttpRequest.Builder request = ProviderHttp.sitePost("account/" + path, body);
        if (bearer != null) request.header("Authorization", "Bearer " + bearer);
        // A blocking send; every caller runs it on the worker thread.
        HttpResponse<String> response = ProviderHttp.CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        JsonObject reply;
        try {
            // A body that is not a JSON object fails as invalid_reply whatever the status; for
            // example, an HTML page with status 502 gives the message HTTP 502.
            reply = JsonParser.parseString(response.body()).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ProviderFailure("invalid_reply", "HTTP " + response.statusCode());
        }
        // A JSON error reply without fields still fails; for example, status 403 with an empty
        // object gives code http_403 and message HTTP 403.
        if (response.statusCode() != 200)
            throw new ProviderFailure(reply.has("code") ? reply.get("code").getAsString() : "http_" + response.statusCode(),
                    reply.has("message") ? reply.get("message").getAsString() : "HTTP " + response.statusCode());
        return reply;
    }

    /**
     * Asks for a server id, proves the session through the handshake, gets a one-time code for the account page and
     * polls until it is approved; the credential is then saved for this account.
     */
    public void connect(UUID owner, String username, String licenseKey, Handshake handshake) {
        // A new attempt number cancels any poll or check still running, and dropping the token
        // makes profile() return null until pairing finishes.
        long run;
        synchronized (this) {
            run = ++attempt;
            account = owner;
            token = null;
            status = Status.of("Connecting", "Verifying this Minecraft account with its session service...");
        }
        // Everything after the synchronized block runs on the worker, so connect returns at once.
        worker.execute(() -> {
            try {
                JsonObject who = new JsonObject();
                who.addProperty("uuid", owner.toString());
                who.addProperty("username", username);
                // A reply without serverId throws here and ends as Connection failed.
                String serverId = post("challenge", who, null).get("serverId").getAsString();
                // If the Handshake throws, no pair request is made.
                handshake.join(owner, serverId);
                who.addProperty("serverId", serverId);
                // The licence key is optional; a null key leaves the field out of the body.
                if (licenseKey != null) who.addProperty("licenseKey", licenseKey);
                JsonObject pairing = post("pair", who, null);
                set(run, new Status("Waiting for approval",
                        "Approve this code on the account page after signing in with Discord.",
                        pairing.get("userCode").getAsString(), pairing.get("expiresAt").getAsLong()));
                // The interval is clamped to at least one second, so a zero or negative value
                // cannot make the poll loop spin; expiresAt is compared with
                // System.currentTimeMillis, so it is read as epoch milliseconds.
                poll(run, owner, pairing.get("deviceCode").getAsString(), pairing.get("expiresAt").getAsLong(),
                        Math.max(1, pairing.get("interval").getAsLong()));
            } catch (Exception e) {
                set(run, Status.of("Not connected", "Connection failed: " + reason(e)));
            }
        });
    }

    private static String reason(Exception e) {
        // Falls back to the exception's class name; for example, an IOException with no message
        // shows as IOException.
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    /**
     * Each tick schedules the next one rather than using a fixed-rate task, so a slow request
     * delays the following poll instead of stacking them.
     */
    private void poll(long run, UUID owner, String deviceCode, long expiresAt, long seconds) {
        worker.schedule(() -> {
            // A newer attempt ends the chain here without touching status.
            if (!still(run)) return;
            // Expiry is checked locally before each request, so polling stops even if the service
            // keeps answering without a token.
            if (System.currentTimeMillis() >= expiresAt) {
                set(run, Status.of("Not connected", "The code expired before approval. Connect again for a new code."));
                return;
            }
            try {
                JsonObject body = new JsonObject();
                body.addProperty("deviceCode", deviceCode);
                JsonObject reply = post("poll", body, null);
                // A reply without a token means approval is still pending; the same interval is
                // waited again.
                if (!reply.has("token")) {
                    poll(run, owner, deviceCode, expiresAt, seconds);
                    return;
                }
                String credential = reply.get("token").getAsString();
                // Saved as a JSON object with a single token key, the shape restore reads back.
                Path file = credential(owner);
                Files.createDirectories(file.getParent());
                JsonObject saved = new JsonObject();
                saved.addProperty("token", credential);
                Files.writeString(file, saved.toString());
                synchronized (this) {
                    // Checked again under the lock, because a cancel or new connect may have run
                    // while the file was being written.
                    if (attempt != run) return;
                    token = credential;
                    status = Status.of("Connected", "This device is connected to your DalreTor account.");
                }
            } catch (ProviderFailure f) {
                set(run, Status.of("Not connected", f.code().equals("pairing_expired")
                        ? "The code expired before approval. Connect again for a new code." : "Connection failed: " + f.getMessage()));
            } catch (Exception e) {
                // Transport errors and other non-refusal exceptions count as transient and are
                // retried on the same schedule until expiry; only a ProviderFailure from the
                // service ends the loop early.
                poll(run, owner, deviceCode, expiresAt, seconds);
            }
        }, seconds, TimeUnit.SECONDS);
    }

    /** Stops polling the pending code. */
    public void cancelPairing() {
        synchronized (this) {
            // Does nothing unless a code is showing, so a connected, checking or offline state is
            // never reset by this.
            if (status.userCode().isBlank()) return;
            // The bumped attempt makes the next scheduled poll tick stop at its still check.
            attempt++;
            status = NOT_CONNECTED;
        }
    }

    /** Loads the saved device credential of this account, then verifies it with the service. */
    public void restore(UUID owner) {
        // A missing, unreadable or malformed file leaves saved null, which means the state is
        // simply Not connected.
        String saved = null;
        try {
            Path file = credential(owner);
            if (Files.exists(file)) saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("token").getAsString();
        } catch (Exception e) {
            DalreTorMod.LOGGER.warn("Account credential could not be read: {}", e.toString());
        }
        synchronized (this) {
            // Any pending pairing or check for the previous account is dropped before the new
            // owner and credential are adopted.
            attempt++;
            account = owner;
            token = saved;
            status = NOT_CONNECTED;
        }
        // Without a saved token nothing is sent.
        if (saved != null) checkNow();
    }

    /** Verifies the saved device session and its server-side access. */
    public void checkNow() {
        // begin returns null when no token is held, and the status is then left as it was.
        Device device = begin(Status.of("Checking", "Checking the saved device session..."));
        if (device == null) return;
        worker.execute(() -> {
            try {
                // Only the outcome matters; the reply body is ignored.
                post("check", new JsonObject(), device.token());
                set(device.run(), Status.of("Connected", "This device is connected to your DalreTor account."));
            } catch (ProviderFailure f) {
                // A refusal deletes the credential, while a network failure keeps it and shows
                // Offline.
                forget(device, "The account service no longer accepts this device (" + f.code() + "). Connect again.");
            } catch (Exception e) {
                set(device.run(), Status.of("Offline", "The account service did not answer; the saved device session is kept."));
            }
        });
    }

    /**
     * A snapshot of attempt, owner and token taken under the lock, so the worker uses one
     * consistent set even if connect or restore changes the fields meanwhile.
     */
    private record Device(long run, UUID owner, String token) {
    }

    /** Starts work on the held credential (null when none), dropping older work. */
    private synchronized Device begin(Status next) {
        // With next null the status is kept, which disconnect relies on before forget sets its own
        // message.
        if (token == null) return null;
        if (next != null) status = next;
        return new Device(++attempt, account, token);
    }

    /**
     * Does nothing if newer work started; otherwise the token is cleared under the lock and the
     * file is deleted outside it.
     */
    private void forget(Device device, String detail) {
        synchronized (this) {
            if (attempt != device.run()) return;
            token = null;
            status = Status.of("Not connected", detail);
        }
        try {
            Files.deleteIfExists(credential(device.owner()));
        } catch (Exception e) {
            DalreTorMod.LOGGER.warn("Account credential could not be removed: {}", e.toString());
        }
    }

    /** Deletes the local credential and asks the service to revoke this device. */
    public void disconnect() {
        // The local credential goes first and the revoke request follows with the captured token,
        // so this device counts as disconnected even if the service cannot be reached.
        Device device = begin(null);
        if (device == null) return;
        forget(device, "Device disconnected. Revoke it on the account page too if the service was offline.");
        worker.execute(() -> {
            try {
                post("revoke", new JsonObject(), device.token());
            } catch (Exception e) {
                DalreTorMod.LOGGER.warn("Device revocation failed: {}", e.toString());
            }
        });
    }

    /** Drops any pending pairing or check; called at client stop. */
    public void close() {
        synchronized (this) {
            // The bumped attempt stops any poll or check still queued; the status resets only
            // while a code was waiting, so a connected state stays shown.
            attempt++;
            if (!status.userCode().isBlank()) status = NOT_CONNECTED;
        }
    }

    /** The settings backup endpoint: a null body reads the stored copy. */
    public CompletableFuture<JsonObject> preferences(JsonObject body) {
        // Goes to whichever account holds the credential, and a null body becomes an empty object.
        return call(profile(), "preferences", body == null ? new JsonObject() : body);
    }

    /** The private history endpoint, for the given account; bodies come from HistoryProtocol. */
    public CompletableFuture<JsonObject> history(UUID owner, JsonObject body) {
        // The caller names the account here, and the call fails unless it matches the held one.
        return call(owner, "history", body);
    }

    /** The community market sync endpoint: public observations up, shared quotes and the account's consent back. */
    public CompletableFuture<JsonObject> market(JsonObject body) {
        return call(profile(), "market", body);
    }

    /** The Kick/TikTok relay endpoint: claims, polls and releases this game session's receiver. */
    public CompletableFuture<JsonObject> live(JsonObject body) {
        return call(profile(), "live", body);
    }

    private CompletableFuture<JsonObject> call(UUID owner, String path, JsonObject body) {
        String credential;
        synchronized (this) {
            // The token is used only when owner equals the held account; for example, history for
            // another UUID fails with not_connected even while connected.
            credential = owner != null && owner.equals(account) ? token : null;
        }
        // Returned already failed with code not_connected, so no request is queued.
        if (credential == null)
            return CompletableFuture.failedFuture(new ProviderFailure("not_connected", "This account is not connected"));
        CompletableFuture<JsonObject> result = new CompletableFuture<>();
        // The future completes on the worker thread, so dependent stages added without an executor
        // may run there.
        worker.execute(() -> {
            try {
                result.complete(post(path, body, credential));
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });
        return result;
    }
}
