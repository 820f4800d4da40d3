/*
 * Runs one background worker per provider that talks to the DalreTor relay through the account
 * connection: run loops over receive, which claims the receiver and then polls for events.
 * connect, automatic and disconnect start or stop that worker. A generation counter, bumped by
 * every new worker and by disconnect, is checked through current before each status change and
 * each delivered event, so a stopped run goes quiet without being joined. Refusals end a run with
 * their own status; other failures retry after a growing pause.
 */
package app.dalretor.live;

import app.dalretor.account.AccountConnection;
import app.dalretor.account.AccountRuntime;
import app.dalretor.payments.LiveQueue;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static app.dalretor.live.ProviderHttp.Failure;
import static app.dalretor.live.ProviderHttp.text;

/**
 * A provider whose credentials stay on the DalreTor server: with the account's device credential this game
 * session claims the account's one receiver on the site's relay, then polls it for new events, backing off
 * while the stream or the relay is offline. A claim starts after the relay's current events, so old history
 * never alerts.
 */
class SiteRelay {
    public record Status(String phase, String detail) {}
    /** This game session; the relay delivers to one session per account and provider. */
    static final String SESSION = UUID.randomUUID().toString();
    static final long MAX_BACKOFF_MS = 300_000;
    private static final Gson GSON = new Gson();
    private final String platform, name;
    private volatile Status status;
    private Thread worker;
    private int generation;
    /**
     * Set by any start or disconnect, so automatic acts at most once and never after the player
     * started or stopped receiving by hand.
     */
    private boolean started;

    SiteRelay(String platform, String name) {
        this.platform = platform;
        this.name = name;
        status = new Status("Not receiving", "Link " + name + " on DalreTor, then receive here.");
    }

    public Status status() { return status; }

    /** Claims the receiver for this game session, taking it over from another one. */
    public synchronized void connect() { start(true); }

    /** Starts once per game session without taking the receiver from a session that holds it. */
    synchronized void automatic() {
        if (!started) start(false);
    }

    private void start(boolean takeover) {
        started = true;
        // A live worker is kept as it is: a connect while receiving neither takes over nor
        // restarts, and the generation stays the same.
        if (worker != null && worker.isAlive()) return;
        int run = ++generation;
        worker = Thread.ofPlatform().daemon().name("DalreTor-" + platform).start(() -> run(run, takeover));
    }

    /** Stops this game session and releases its receiver on the relay. */
    public synchronized void disconnect() {
        started = true;
        generation++;
        if (worker != null) worker.interrupt();
        worker = null;
        AccountRuntime.INSTANCE.connection().live(body("release", 0, false));
        status = new Status("Stopped", "This game session released its " + name + " receiver.");
    }

    /**
     * Runs under the same lock as start and disconnect, so a status from an old run can never
     * overwrite one that disconnect or a newer run set; next null only asks whether the run is
     * still current.
     */
    private synchronized boolean current(int run, Status next) {
        if (run != generation) return false;
        if (next != null) status = next;
        return true;
    }

    private JsonObject body(String action, long after, boolean takeover) {
        JsonObject body = new JsonObject();
        body.addProperty("platform", platform);
        body.addProperty("action", action);
        body.addProperty("session", SESSION);
        body.addProperty("after", after);
        body.addProperty("takeover", takeover);
        return body;
    }

    /** The relay's answer; refusals the screen shows become failures, anything else counts as offline. */
    private JsonObject call(String action, long after, boolean takeover) throws Exception {
        try {
            // Waits at most 30 s; a TimeoutException escapes unchanged and counts as the relay
            // being offline, while an interruption from disconnect ends the worker.
            return AccountRuntime.INSTANCE.connection().live(body(action, after, takeover)).get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof AccountConnection.ProviderFailure f) switch (f.code()) {
                case "not_connected", "device_revoked" ->
                        throw new Failure("Account not connected", "Connect your DalreTor account first (Account connection).");
                case "not_linked" -> throw new Failure("Not linked", "Link your " + name + " account with Manage " + name + " account connection.");
                case "replaced", "busy" -> throw new Failure("Receiving elsewhere",
                        "Another game session receives " + name + " now. Use the receive button here to take over.");
                default -> {}
            }
            throw e;
        }
    }

    private void run(int run, boolean takeover) {
        long backoff = 0;
        while (current(run, null)) {
            try {
                receive(run, takeover);
            } catch (Failure failure) {
                current(run, new Status(failure.phase, failure.getMessage()));
                return;
            } catch (InterruptedException stopped) {
                return;
            } catch (Exception offline) {
                // The pause doubles from 5 s up to the cap: 0 becomes 5 000, then 10 000, 20 000
                // and so on, until 320 000 is clamped to 300 000.
                backoff = Math.clamp(backoff * 2, 5_000, MAX_BACKOFF_MS);
                current(run, new Status("Relay offline", "DalreTor's relay could not be reached; retrying in " + backoff / 1000 + " s."));
                try { Thread.sleep(backoff); } catch (InterruptedException stopped) { return; }
            }
        }
    }

    private void receive(int run, boolean takeover) throws Exception {
        // Every claim, including each retry after the relay was offline, asks with after 0 and the
        // given takeover; polling then starts from the relay's next value.
        JsonObject claim = call("claim", 0, takeover);
        String channel = text(claim, "channel");
        long next = claim.get("next").getAsLong(), backoff = 0;
        while (true) {
            JsonObject r = call("events", next, false);
            long wait = r.get("wait").getAsLong();
            if (r.get("live").getAsBoolean()) {
                backoff = 0;
                current(run, new Status("Receiving", "Receiving new " + name + " events from " + channel + "."));
                // Each event goes to LiveRuntime only while this run is still current, so a batch
                // stops mid-way once disconnect bumps the generation. Quantity defaults to 1, and
                // the time stamp is the local receipt time.
                for (JsonElement item : r.getAsJsonArray("events")) {
                    JsonObject e = item.getAsJsonObject();
                    @SuppressWarnings("unchecked") Map<String, String> emotes = GSON.fromJson(e.get("emotes"), Map.class);
                    if (current(run, null)) LiveRuntime.INSTANCE.receive(new LiveQueue.Event(text(e, "id"), platform, text(e, "kind"),
                            text(e, "user"), text(e, "detail"), e.has("quantity") ? e.get("quantity").getAsLong() : 1,
                            text(e, "value"), text(e, "unit"), System.currentTimeMillis(), emotes));
                }
                next = r.get("next").getAsLong();
            } else {
                // Math.clamp needs min ≤ max, hence the Math.max. With a relay wait of 10 000 the
                // pauses run 10 000, 20 000, 40 000 and so on up to 300 000, and a wait above the
                // cap, say 600 000, is used as it is. A live answer resets the pause to 0.
                backoff = wait = Math.clamp(backoff * 2, wait, Math.max(wait, MAX_BACKOFF_MS));
                current(run, new Status("Stream offline", channel + " is offline; checking again in " + wait / 1000 + " s."));
            }
            Thread.sleep(wait);
        }
    }
}
