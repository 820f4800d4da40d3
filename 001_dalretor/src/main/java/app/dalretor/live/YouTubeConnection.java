/*
 * Connects the mod to the streamer's YouTube channel and turns the chosen broadcast's live chat
 * into queue events for LiveRuntime. connect starts a YouTubeLoopback authorization whose code
 * future is handed to the single worker thread. authorized stores the token and calls refresh,
 * which lists the active broadcasts and either starts the only one or waits for select. start
 * begins a poll loop that reschedules itself on the worker at the interval the API returns, and
 * the first page is treated as history. A generation counter, bumped by connect, disconnect and
 * start, makes every queued task of an earlier run stop or drop its status update.
 */
package app.dalretor.live;

import app.dalretor.DalreTorClientConfig;
import app.dalretor.DalreTorMod;
import app.dalretor.payments.LiveQueue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import static app.dalretor.live.ProviderHttp.Failure;
import static app.dalretor.live.ProviderHttp.Reply;
import static app.dalretor.live.ProviderHttp.query;
import static app.dalretor.live.ProviderHttp.request;
import static app.dalretor.live.ProviderHttp.send;
import static app.dalretor.live.ProviderHttp.text;

/**
 * The streamer's own YouTube channel: Google authorization through YouTubeLoopback, the channel's active
 * broadcasts (checked at most once per 30 s), then the chosen broadcast's chat, memberships and paid
 * messages polled into LiveRuntime. The access token is kept in memory for this game session only.
 */
public final class YouTubeConnection {
    public record Broadcast(String id, String title, String chatId) {}
    public record Status(String phase, String detail, String authorizationUrl, long expiresAt, List<Broadcast> broadcasts) {
        static Status of(String phase, String detail, List<Broadcast> broadcasts) {
            return new Status(phase, detail, "", 0, broadcasts);
        }
    }

    /**
     * refresh, start and poll only ever run on this one daemon thread, so they never overlap, and
     * a game exit is never held up by it.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(
            task -> Thread.ofPlatform().daemon().name("DalreTor-youtube").unstarted(task));
    /**
     * Read by the screen from other threads; it is always replaced whole rather than changed in
     * place.
     */
    private volatile Status status = Status.of("Not connected", "Connect to authorize your own channel.", List.of());
    /**
     * Blank means not authorized. api clears it on a 401 so that the next connect starts a new
     * authorization instead of only refreshing.
     */
    private volatile String token = "";
    /**
     * Time of the last broadcast check; 0 lets the next refresh call the API at once.
     */
    private volatile long lastRefresh;
    private YouTubeLoopback loopback;
    /** Changes on connect, disconnect and select, so tasks of an earlier one stop. */
    private int generation;
    /**
     * The live chat being polled and the next page token. An empty page marks the first request,
     * whose messages are treated as history.
     */
    private String chatId = "", page = "";

    public Status status() { return status; }

    public synchronized void connect() {
        // With a token already held, connect only refreshes the broadcast list.
        if (!token.isBlank()) { refreshBroadcasts(); return; }
        if (loopback != null) loopback.close();
        // The new generation makes any pending completion of an earlier loopback arrive with a
        // stale run, so its token and status are ignored.
        int run = ++generation;
        lastRefresh = 0;
        try { loopback = new YouTubeLoopback(); }
        catch (IOException e) {
            status = Status.of("Offline", "The local authorization listener could not start.", List.of());
            return;
        }
        YouTubeLoopback link = loopback;
        status = new Status("Waiting for Google", "Open Google in your browser and approve read access.", link.url, link.expiresAt, List.of());
        // orTimeout fails the future with a TimeoutException after five minutes, which authorized
        // turns into the "Link expired" status. Completion is moved onto the worker, so the token
        // exchange and the listener's close happen there rather than on the thread that completed
        // the future.
        link.code.orTimeout(YouTubeLoopback.LIFETIME_MS, TimeUnit.MILLISECONDS)
                .whenComplete((code, error) -> worker.execute(() -> authorized(run, link, code, error)));
    }

    /** Stops delivery and forgets this device's credential; Google's grant is revoked on the Google Account page. */
    public synchronized void disconnect() {
        // Bumping the generation ends any poll loop and discards an authorization still in flight.
        generation++;
        token = "";
        lastRefresh = 0;
        if (loopback != null) loopback.close();
        loopback = null;
        status = Status.of("Not connected", "Disconnected; this device's credential was removed.", List.of());
    }

    public void refreshBroadcasts() {
        // The run is captured on the calling thread, so a connect or disconnect before the task
        // runs causes its status update to be dropped.
        int run = generation();
        worker.execute(() -> {
            try { refresh(run); } catch (Exception e) { fail(run, e); }
        });
    }

    public void select(String id) {
        worker.execute(() -> {
            // The id is looked up in the list currently shown; an id that is not there does
            // nothing.
            Broadcast chosen = status.broadcasts().stream().filter(b -> b.id().equals(id)).findFirst().orElse(null);
            if (chosen != null) start(chosen, status.broadcasts());
        });
    }

    private synchronized int generation() { return generation; }

    /**
     * Returns whether run is still the current generation and, only in that case, publishes next.
     * Passing null only tests the run. Worker tasks publish status through this method so that a
     * stale task cannot overwrite a newer status.
     */
    private synchronized boolean current(int run, Status next) {
        if (run != generation) return false;
        if (next != null) status = next;
        return true;
    }

    private void authorized(int run, YouTubeLoopback link, String code, Throwable error) {
        // try-with-resources closes the listener whether authorization succeeds or fails.
        try (link) {
            if (error instanceof TimeoutException)
                throw new Failure("Link expired", "The five-minute Google link expired. Use Connect / resume for a new one.");
            // Any other error, such as the refusal Failure from the callback, is rethrown so that
            // fail reports it.
            if (error instanceof Exception e) throw e;
            String granted = link.token(code);
            synchronized (this) {
                // A token that arrives for a run that is no longer current is discarded.
                if (run != generation) return;
                token = granted;
            }
            refresh(run);
        } catch (Exception e) { fail(run, e); }
    }

    private void refresh(int run) throws Exception {
        // Without a token there is nothing to query.
        if (token.isBlank()) return;
        long now = System.currentTimeMillis();
        // Within 30 s of the previous check, the phase and list are kept and only the detail
        // changes. For example, a check at 0 followed by one at 12 000 ms gives 12 000 < 30 000,
        // so the API is not called.
        if (now - lastRefresh < 30_000) {
            Status s = status;
            current(run, Status.of(s.phase(), "Broadcasts were checked less than 30 seconds ago.", s.broadcasts()));
            return;
        }
        // The timestamp is set before the request, so a failed request also starts the 30 s wait.
        lastRefresh = now;
        Reply r = api(config().youtubeApiUrl + "/liveBroadcasts?" + query("part", "snippet", "broadcastStatus", "active", "broadcastType", "all"));
        List<Broadcast> found = new ArrayList<>();
        for (JsonElement item : r.body().getAsJsonArray("items")) {
            JsonObject snippet = item.getAsJsonObject().getAsJsonObject("snippet");
            found.add(new Broadcast(text(item.getAsJsonObject(), "id"), text(snippet, "title"), text(snippet, "liveChatId")));
        }
        // Exactly one active broadcast is started at once. Zero or several broadcasts only publish
        // a status, and that list is what select chooses from.
        if (found.size() == 1) start(found.getFirst(), found);
        else current(run, Status.of(found.isEmpty() ? "No live broadcast" : "Choose a broadcast",
                found.isEmpty() ? "Start your stream, then refresh broadcasts." : "Choose which broadcast to receive.", List.copyOf(found)));
    }

    /** Starts a new history boundary: the chat's existing messages are skipped, later ones are delivered. */
    private void start(Broadcast broadcast, List<Broadcast> all) {
        int run;
        synchronized (this) {
            // The new generation ends the previous poll loop. The empty page makes the first poll
            // of this chat count as history.
            run = ++generation;
            chatId = broadcast.chatId();
            page = "";
        }
        current(run, Status.of("Connected", "Receiving " + broadcast.title(), all));
        poll(run);
    }

    private void poll(int run) {
        // A stale loop stops here without rescheduling itself.
        if (!current(run, null)) return;
        try {
            Reply r = api(config().youtubeApiUrl + "/liveChat/messages?" + query("liveChatId", chatId, "part", "snippet,authorDetails")
                    + (page.isEmpty() ? "" : "&" + query("pageToken", page)));
            // history must be read before page is overwritten with the next token.
            boolean history = page.isEmpty();
            page = r.text("nextPageToken");
            // Items on the first page are skipped so that messages already in the chat are not
            // replayed.
            if (!history) for (JsonElement item : r.body().getAsJsonArray("items")) {
                LiveQueue.Event event = event(item.getAsJsonObject(), System.currentTimeMillis());
                // The generation is checked again per item, so switching broadcasts mid-batch
                // stops delivery immediately.
                if (event != null && current(run, null)) LiveRuntime.INSTANCE.receive(event);
            }
            // Uses the interval the reply asks for, else 5000 ms. An exception ends the loop,
            // because nothing is rescheduled.
            long wait = r.body().has("pollingIntervalMillis") ? r.body().get("pollingIntervalMillis").getAsLong() : 5000;
            worker.schedule(() -> poll(run), wait, TimeUnit.MILLISECONDS);
        } catch (Exception e) { fail(run, e); }
    }

    private Reply api(String url) throws Exception {
        Reply r = send(request(url).header("Authorization", "Bearer " + token));
        if (r.code() == 401) {
            // The cleared token makes the next connect start a new authorization.
            token = "";
            throw new Failure("Authorization expired", "Google no longer accepts this authorization. Use Connect / resume.");
        }
        if (r.code() == 403 || r.code() == 404)
            throw new Failure("Broadcast ended", "The live chat is not available. Refresh broadcasts when you are live.");
        // Any other non-200 code becomes an IOException, which fail reports as the generic
        // "Offline" status.
        if (r.code() != 200) throw new IOException("YouTube answered " + r.code());
        return r;
    }

    private void fail(int run, Exception e) {
        // A Failure brings its own phase and empties the list. Other errors are logged and keep
        // the broadcasts already shown.
        if (e instanceof Failure f) current(run, Status.of(f.phase, f.getMessage(), List.of()));
        else {
            DalreTorMod.LOGGER.warn("YouTube connection failed", e);
            current(run, Status.of("Offline", "YouTube could not be reached. Use Connect / resume to retry.", status.broadcasts()));
        }
    }

    /** A queue event for a live chat item, or null for item types it does not queue. */
    static LiveQueue.Event event(JsonObject item, long now) {
        JsonObject s = item.getAsJsonObject("snippet");
        String id = text(item, "id"), user = text(item.getAsJsonObject("authorDetails"), "displayName"), type = text(s, "type");
        // Every event gets count 1 and the given timestamp unless it is a gift. Plain chat carries
        // no amount or currency.
        return switch (type) {
            case "textMessageEvent" -> new LiveQueue.Event(id, "youtube", "chat", user, text(s, "displayMessage"), 1, "", "", now, null);
            case "superChatEvent", "superStickerEvent" -> {
                JsonObject paid = s.getAsJsonObject(type.equals("superChatEvent") ? "superChatDetails" : "superStickerDetails");
                // amountMicros is read as a decimal with six places. For example, 5000000 becomes
                // "5" and 1990000 becomes "1.99".
                String value = BigDecimal.valueOf(paid.get("amountMicros").getAsLong(), 6).stripTrailingZeros().toPlainString();
                yield new LiveQueue.Event(id, "youtube", "cheer", user, text(s, "displayMessage"), 1, value, text(paid, "currency"), now, null);
            }
            case "newSponsorEvent", "memberMilestoneChatEvent" ->
                    new LiveQueue.Event(id, "youtube", "subscribe", user, text(s, "displayMessage"), 1, "", "", now, null);
            case "membershipGiftingEvent" -> {
                long count = s.getAsJsonObject("membershipGiftingDetails").get("giftMembershipsCount").getAsLong();
                // The gift count is used both as the event count and as the amount, with
                // "memberships" in the currency position.
                yield new LiveQueue.Event(id, "youtube", "gift", user, text(s, "displayMessage"), count, Long.toString(count), "memberships", now, null);
            }
            // Every other item type yields null and is not queued.
            default -> null;
        };
    }

    private static DalreTorClientConfig config() { return DalreTorClientConfig.INSTANCE; }
}
