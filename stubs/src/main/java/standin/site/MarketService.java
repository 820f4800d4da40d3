// Stand-in for the site's community market sync (POST /api/account/market) and market bridge (/api/bridge/...; a GET gives the posts back): a quote is the median of 30 minutes' observations, per consent.
package standin.site;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MarketService implements HttpHandler {
    private static final long QUOTE_WINDOW_MS = 30 * 60_000L;

    private record Observation(String market, String item, String variant, double unit, long observedAt) {
    }

    private final AccountService account;
    private final List<Observation> observations = new CopyOnWriteArrayList<>();
    private final Map<UUID, JsonObject> consents = new ConcurrentHashMap<>();
    private final Map<String, JsonArray> bridge = new ConcurrentHashMap<>();

    public MarketService(AccountService account) {
        this.account = account;
    }

    /** Sets the account's consent to contribute observations and to receive shared quotes. */
    public void consent(UUID account, boolean upload, boolean download) {
        consents.put(account, consentOf(upload, download));
    }

    private static JsonObject consentOf(boolean upload, boolean download) {
        JsonObject consent = new JsonObject();
        consent.addProperty("upload", upload);
        consent.addProperty("download", download);
        return consent;
    }

    /** How many observations are stored. */
    public int observations() {
        return observations.size();
    }

    /** The bodies posted to the bridge under that kind (listings, book or auction), oldest first. */
    public JsonArray bridged(String kind) {
        return bridge.getOrDefault(kind, new JsonArray());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/api/bridge/")) {
            String kind = path.substring("/api/bridge/".length());
            JsonObject reply = new JsonObject();
            if (exchange.getRequestMethod().equals("POST")) bridge.computeIfAbsent(kind, k -> new JsonArray()).add(SiteStandIn.body(exchange));
            else reply.add("posts", bridged(kind));
            SiteStandIn.reply(exchange, 200, reply);
            return;
        }
        UUID owner = account.device(exchange);
        if (owner == null) return;
        JsonObject body = SiteStandIn.body(exchange);
        JsonObject consent = consents.computeIfAbsent(owner, any -> consentOf(true, true));
        long now = System.currentTimeMillis();
        int accepted = 0;
        if (consent.get("upload").getAsBoolean()) {
            for (JsonElement element : body.getAsJsonArray("observations")) {
                JsonObject o = element.getAsJsonObject();
                observations.add(new Observation(o.get("market").getAsString(), o.get("item").getAsString(),
                        o.get("variant").getAsString(), o.get("unit").getAsDouble(), Math.min(now, o.get("observedAt").getAsLong())));
                accepted++;
            }
        }
        JsonArray quotes = new JsonArray();
        if (consent.get("download").getAsBoolean()) {
            for (JsonElement element : body.getAsJsonArray("want")) {
                JsonObject key = element.getAsJsonObject();
                List<Observation> same = observations.stream().filter(o -> o.market().equals(key.get("market").getAsString())
                        && o.item().equals(key.get("item").getAsString()) && o.variant().equals(key.get("variant").getAsString())
                        && now - o.observedAt() <= QUOTE_WINDOW_MS).toList();
                if (same.isEmpty()) continue;
                double[] units = same.stream().mapToDouble(Observation::unit).sorted().toArray();
                JsonObject quote = key.deepCopy();
                quote.addProperty("unit", units.length % 2 == 1 ? units[units.length / 2]
                        : (units[units.length / 2 - 1] + units[units.length / 2]) / 2);
                quote.addProperty("samples", units.length);
                quote.addProperty("observedAt", same.stream().mapToLong(Observation::observedAt).max().getAsLong());
                quotes.add(quote);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("accepted", accepted);
        reply.add("consent", consent);
        reply.add("quotes", quotes);
        SiteStandIn.reply(exchange, 200, reply);
    }
}
