// Stand-in for the site's private payment history (POST /api/account/history, device credential): consent and retention, up to 8 opaque 2 MB archives with revisions and expiry, 60 saves an hour.
package standin.site;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class HistoryService implements HttpHandler {
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;
    private static final int MAX_BYTES = 2 * 1024 * 1024 + 28;

    private record Archive(long revision, String data, long bytes, long savedAt, long expiresAt) {
    }

    private static final class Account {
        boolean enabled;
        int retentionDays = 30;
        long revision;
        final Map<String, Archive> archives = new HashMap<>();
        /** The last revision of each archive id, kept after a delete so stale saves stay refused. */
        final Map<String, Long> revisions = new HashMap<>();
        final List<Long> saves = new ArrayList<>();
    }

    private final AccountService account;
    private final Map<UUID, Account> accounts = new ConcurrentHashMap<>();

    public HistoryService(AccountService account) {
        this.account = account;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        UUID owner = account.device(exchange);
        if (owner == null) return;
        JsonObject body = SiteStandIn.body(exchange);
        Account a = accounts.computeIfAbsent(owner, o -> new Account());
        long now = System.currentTimeMillis();
        JsonObject reply = new JsonObject();
        synchronized (a) {
            a.archives.values().removeIf(archive -> archive.expiresAt() <= now);
            String action = body.get("action").getAsString();
            String id = body.has("archive") ? body.get("archive").getAsString() : "";
            Archive archive = a.archives.get(id);
            switch (action) {
                case "settings", "configure" -> {
                    if (action.equals("configure")) {
                        int days = body.get("retentionDays").getAsInt();
                        if (body.get("revision").getAsLong() != a.revision) {
                            SiteStandIn.fail(exchange, 409, "history_settings_conflict", "Settings changed elsewhere.");
                            return;
                        }
                        if (!Set.of(1, 7, 30, 90).contains(days)) {
                            SiteStandIn.fail(exchange, 400, "invalid_private_history", "Unsupported retention.");
                            return;
                        }
                        a.enabled = body.get("enabled").getAsBoolean();
                        a.retentionDays = days;
                        a.revision++;
                        a.archives.replaceAll((key, old) -> new Archive(old.revision(), old.data(), old.bytes(), old.savedAt(),
                                Math.min(old.expiresAt(), old.savedAt() + days * DAY_MS)));
                    }
                    reply.addProperty("enabled", a.enabled);
                    reply.addProperty("retentionDays", a.retentionDays);
                    reply.addProperty("revision", a.revision);
                }
                case "inspect", "download" -> {
                    if (archive == null && action.equals("download")) {
                        SiteStandIn.fail(exchange, 404, "private_history_missing", "No archive.");
                        return;
                    }
                    reply.addProperty("revision", archive == null ? 0 : archive.revision());
                    if (archive != null) {
                        reply.addProperty("bytes", archive.bytes());
                        reply.addProperty("expiresAt", archive.expiresAt());
                        if (action.equals("download")) reply.addProperty("data", archive.data());
                    }
                }
                case "upload" -> {
                    String refusal = refusal(a, id, archive, body, now);
                    if (refusal != null) {
                        SiteStandIn.fail(exchange, 409, refusal, refusal);
                        return;
                    }
                    String data = body.get("data").getAsString();
                    long revision = a.revisions.getOrDefault(id, 0L) + 1;
                    a.revisions.put(id, revision);
                    a.saves.add(now);
                    a.archives.put(id, new Archive(revision, data, Base64.getDecoder().decode(data).length, now,
                            now + a.retentionDays * DAY_MS));
                    reply.addProperty("revision", revision);
                }
                case "delete" -> reply.addProperty("deleted", a.archives.remove(id) == null ? 0 : 1);
                default -> throw new IllegalArgumentException(action);
            }
        }
        SiteStandIn.reply(exchange, 200, reply);
    }

    /** Why a save is refused, as the failure code the client maps, or null. */
    private static String refusal(Account a, String id, Archive archive, JsonObject body, long now) {
        a.saves.removeIf(at -> at <= now - 60 * 60 * 1000L);
        if (!a.enabled) return "private_history_consent_required";
        if (body.get("revision").getAsLong() != (archive == null ? 0 : archive.revision())) return "private_history_conflict";
        if (Base64.getDecoder().decode(body.get("data").getAsString()).length > MAX_BYTES) return "invalid_private_history";
        if (archive == null && a.archives.size() >= 8) return "private_history_capacity";
        if (a.saves.size() >= 60) return "private_history_rate_limited";
        return null;
    }
}
