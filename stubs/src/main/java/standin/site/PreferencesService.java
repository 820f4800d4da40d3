// Stand-in for the site's private settings backup (POST /api/account/preferences, device credential): one document per account; write and clear need the current revision and raise it.
package standin.site;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PreferencesService implements HttpHandler {
    private record Stored(long revision, JsonObject value) {
    }

    private final AccountService account;
    private final Map<UUID, Stored> stored = new ConcurrentHashMap<>();

    public PreferencesService(AccountService account) {
        this.account = account;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        UUID owner = account.device(exchange);
        if (owner == null) return;
        JsonObject body = SiteStandIn.body(exchange);
        Stored current = stored.getOrDefault(owner, new Stored(0, new JsonObject()));
        JsonObject reply = new JsonObject();
        if (body.has("action")) {
            String action = body.get("action").getAsString();
            if (body.get("revision").getAsLong() != current.revision()) {
                SiteStandIn.fail(exchange, 409, "preferences_conflict", "The cloud settings changed since they were read.");
                return;
            }
            if (!action.equals("write") && !action.equals("clear")) throw new IllegalArgumentException(action);
            current = new Stored(current.revision() + 1, action.equals("write") ? body.getAsJsonObject("value") : new JsonObject());
            stored.put(owner, current);
        } else reply.add("value", current.value());
        reply.addProperty("revision", current.revision());
        SiteStandIn.reply(exchange, 200, reply);
    }
}
