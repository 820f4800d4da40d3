/*
 * Connects the streamer's Twitch channel on one background worker. run validates any kept token
 * and falls back to the device-code grant in authorize. It then opens the EventSub WebSocket,
 * whose Feed listener supplies the session id and then each notification, subscribes every
 * TwitchProtocol feed on that session, and waits until the socket closes. connect and disconnect
 * share a generation counter, checked through current, that keeps an old run from changing the
 * status or delivering events.
 */
package app.dalretor.live;

import app.dalretor.DalreTorClientConfig;
import app.dalretor.DalreTorMod;
import app.dalretor.payments.LiveQueue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import static app.dalretor.live.ProviderHttp.Failure;
import static app.dalretor.live.ProviderHttp.Reply;
import static app.dalretor.live.ProviderHttp.form;
import static app.dalretor.live.ProviderHttp.request;
import static app.dalretor.live.ProviderHttp.send;
import static app.dalretor.live.ProviderHttp.text;
import static java.util.concurrent.TimeUnit.SECONDS;

/**
 * The streamer's own Twitch channel: the OAuth device-code grant, token validation and revocation, and
 * the EventSub WebSocket feed of follows, subscriptions, gifts, cheers and chat into LiveRuntime. The
 * access token is kept in memory for this game session only.
 */
public final class TwitchConnection {
    /**
     * verificationUrl, expiresAt and userCode are filled only while waiting for authorization, and
     * events only once feeds were subscribed or revoked; Status.of leaves all four empty.
     */
    public record Status(String phase, String login, String detail, String verificationUrl, long expiresAt,
                         String userCode, Map<String, String> events) {
        static Status of(String phase, String login, String detail) {
            return new Status(phase, login, detail, "", 0, "", Map.of());
        }
    }

    private volatile Status status = Status.of("Not connected", "", "Connect to authorize your own channel.");
    private volatile String token = "";
    private WebSocket socket;
    private Thread worker;
    private int generation;

    public Status status() { return status; }

    public synchronized void connect() {
        if (worker != null && worker.isAlive()) return;
        int run = ++generation;
        worker = Thread.ofPlatform().daemon().name("DalreTor-twitch").start(() -> run(run));
    }

    /** Stops delivery, forgets the token and asks Twitch to revoke it. */
    public synchronized void disconnect() {
        generation++;
        if (worker != null) worker.interrupt();
        if (socket != null) socket.abort();
        worker = null; socket = null;
        String old = token;
        token = "";
        // The revoke goes out asynchronously with its answer discarded, so disconnect never waits
        // on Twitch; it uses the old value because the field is already cleared.
        if (!old.isBlank()) ProviderHttp.CLIENT.sendAsync(form(config().twitchAuthUrl + "/revoke",
                "client_id", config().twitchClientId, "token", old).build(), HttpResponse.BodyHandlers.discarding());
        status = Status.of("Not connected", "", old.isBlank() ? "Disconnected." : "Disconnected; the access token was revoked.");
    }

    private synchronized boolean current(int run, Status next) {
        if (run != generation) return false;
        if (next != null) status = next;
        return true;
    }

    private void run(int run) {
        String login = "";
        try {
            JsonObject me = validate();
            // A null owner means there was no token or Twitch answered 401. Any other non-200
            // answer is an IOException and ends as Offline below, without asking for a new code.
            if (me == null) {
                String granted = authorize(run);
                // If disconnect ran while the grant was pending, the new token is not stored, so a
                // stopped session keeps no token.
                if (!current(run, null)) return;
                token = granted;
                me = validate();
                if (me == null) throw new Failure("Authorization failed", "Twitch did not accept the new token. Connect to try again.");
            }
            login = text(me, "login");
            current(run, Status.of("Connecting", login, "Opening the event feed…"));
            CompletableFuture<String> welcome = new CompletableFuture<>();
            CompletableFuture<Void> closed = new CompletableFuture<>();
            WebSocket ws = ProviderHttp.CLIENT.newWebSocketBuilder().buildAsync(URI.create(config().twitchEventSubUrl),
                    new Feed(run, welcome, closed)).get(20, SECONDS);
            synchronized (this) {
                // The socket may have opened after a disconnect that could not yet see it, so it
                // is aborted here.
                if (run != generation) { ws.abort(); return; }
                socket = ws;
            }
            // The welcome carries the session id that every subscription must name; onError fails
            // this wait early instead of letting it run the full 20 s.
            String session = welcome.get(20, SECONDS);
            Map<String, String> events = new LinkedHashMap<>();
            for (TwitchProtocol.Feed feed : TwitchProtocol.FEEDS) {
                Reply r = send(request(config().twitchApiUrl + "/eventsub/subscriptions").header("Authorization", "Bearer " + token)
                        .header("Client-Id", config().twitchClientId).header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(TwitchProtocol.subscription(feed, text(me, "user_id"), session).toString())));
                // Each feed is tried on its own: 202 counts as enabled, and any other answer marks
                // only that feed unavailable. The reason is Twitch's message or, when there is
                // none, the code, e.g. "Unavailable: 403".
                events.put(feed.label(), r.code() == 202 ? "Enabled" : "Unavailable: " + (r.text("message").isBlank() ? r.code() : r.text("message")));
            }
            current(run, new Status("Connected", login, "Receiving events from your channel.", "", 0, "", Collections.unmodifiableMap(events)));
            // Blocks until onClose or onError, or until disconnect's interrupt throws
            // InterruptedException; after a disconnect current refuses the Disconnected status.
            closed.get();
            current(run, Status.of("Disconnected", login, "The event feed closed. Use Connect / resume."));
        } catch (Failure failure) {
            current(run, Status.of(failure.phase, login, failure.getMessage()));
        } catch (InterruptedException stopped) {
            // The interrupt flag is restored and no status is set, because only disconnect
            // interrupts this worker and it has already written its own status.
            Thread.currentThread().interrupt();
        } catch (Exception failure) {
            DalreTorMod.LOGGER.warn("Twitch connection failed", failure);
            current(run, Status.of("Offline", login, "Twitch could not be reached. Use Connect / resume to retry."));
        }
    }

    /** The token's owner, or null when there is no token or Twitch no longer accepts it. */
    private JsonObject validate() throws IOException, InterruptedException {
        if (token.isBlank()) return null;
        Reply r = send(request(config().twitchAuthUrl + "/validate").header("Authorization", "OAuth " + token));
        if (r.code() == 401) { token = ""; return null; }
        if (r.code() != 200) throw new IOException("Token validation answered " + r.code());
        return r.body();
    }

    /** The device-code grant: shows the code and activation address, then polls until it is approved. */
    private String authorize(int run) throws Exception {
        String client = config().twitchClientId;
        Reply device = send(form(config().twitchAuthUrl + "/device", "client_id", client, "scopes", TwitchProtocol.SCOPES));
        if (device.code() != 200) throw new Failure("Authorization failed", "Twitch refused the device request: " + device.text("message"));
        // Twitch gives both values in seconds: expires_in 1800 and interval 5 give a deadline 1
        // 800 000 ms ahead and a 5 000 ms pause between polls.
        long expires = System.currentTimeMillis() + device.body().get("expires_in").getAsLong() * 1000;
        long wait = device.body().get("interval").getAsLong() * 1000;
        current(run, new Status("Waiting for authorization", "", "Open Twitch authorization and enter the code.",
                device.text("verification_uri"), expires, device.text("user_code"), Map.of()));
        while (true) {
            Thread.sleep(wait);
            Reply r = send(form(config().twitchAuthUrl + "/token", "client_id", client, "scopes", TwitchProtocol.SCOPES,
                    "device_code", device.text("device_code"), "grant_type", "urn:ietf:params:oauth:grant-type:device_code"));
            if (r.code() == 200) return r.text("access_token");
            // Errors arrive as the reply's message text. authorization_pending just polls again,
            // and slow_down lengthens every later pause by 5 s (5 000 becomes 10 000). Every other
            // message ends the grant with a status the screen shows.
            switch (r.text("message")) {
                case "authorization_pending" -> {}
                case "slow_down" -> wait += 5000;
                case "access_denied" -> throw new Failure("Authorization refused", "Twitch authorization was declined. Connect to try again.");
                case "expired_token", "invalid device code" -> throw new Failure("Code expired", "The code expired. Use Connect / resume for a new one.");
                default -> throw new Failure("Authorization failed", "Twitch answered: " + r.text("message"));
            }
            // The deadline is checked only after an answer that keeps waiting, so the last poll
            // can come up to one pause after the code expired.
            if (System.currentTimeMillis() >= expires)
                throw new Failure("Code expired", "The code expired. Use Connect / resume for a new one.");
        }
    }

    private static DalreTorClientConfig config() { return DalreTorClientConfig.INSTANCE; }

    /** EventSub messages: the welcome gives the session, notifications become queue events. */
    private final class Feed implements WebSocket.Listener {
        private final int run;
        private final CompletableFuture<String> welcome;
        private final CompletableFuture<Void> closed;
        private final StringBuilder text = new StringBuilder();

        Feed(int run, CompletableFuture<String> welcome, CompletableFuture<Void> closed) {
            this.run = run; this.welcome = welcome; this.closed = closed;
        }

        /**
         * A message may arrive in several parts; they are collected until last, parsed as one JSON
         * object, and the buffer is then cleared for the next message.
         */
        @Override public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                message(JsonParser.parseString(text.toString()).getAsJsonObject());
                text.setLength(0);
            }
            // The WebSocket delivers only as many messages as were requested, so without this call
            // the feed would stop after the first part. Returning null lets the data be reused at
            // once, which is fine because it was already copied.
            ws.request(1);
            return null;
        }

        private void message(JsonObject message) {
            JsonObject meta = message.getAsJsonObject("metadata"), payload = message.getAsJsonObject("payload");
            switch (text(meta, "message_type")) {
                case "session_welcome" -> welcome.complete(text(payload.getAsJsonObject("session"), "id"));
                case "notification" -> {
                    LiveQueue.Event event = TwitchProtocol.event(text(meta, "message_id"), text(meta, "subscription_type"),
                            payload.getAsJsonObject("event"), System.currentTimeMillis());
                    if (event != null && current(run, null)) LiveRuntime.INSTANCE.receive(event);
                }
                case "revocation" -> {
                    JsonObject subscription = payload.getAsJsonObject("subscription");
                    // Copies the current map so the revoked feed is marked while the others keep
                    // their state; phase, login and detail stay, and the verification fields are
                    // cleared.
                    Map<String, String> events = new LinkedHashMap<>(status.events());
                    for (TwitchProtocol.Feed feed : TwitchProtocol.FEEDS)
                        if (feed.type().equals(text(subscription, "type"))) events.put(feed.label(), "Revoked: " + text(subscription, "status"));
                    Status now = status;
                    current(run, new Status(now.phase(), now.login(), now.detail(), "", 0, "", Collections.unmodifiableMap(events)));
                }
                default -> {}
            }
        }

        @Override public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
            closed.complete(null);
            return null;
        }

        @Override public void onError(WebSocket ws, Throwable error) {
            // Failing welcome wakes a run still waiting for its session id and has no effect once
            // welcome completed; completing closed lets a connected run finish.
            welcome.completeExceptionally(error);
            closed.complete(null);
        }
    }
}
