// Stand-in for the site's account service (challenge, pair, poll, check, revoke) and approval page (POST /account/pair?code=): a device whose Mojang join the host's session service saw pairs once its code is approved.
package standin.site;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.host.RecordingSessionService;

public final class AccountService implements HttpHandler {
    private record Pairing(UUID account, String userCode, long expiresAt, boolean approved) {
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final Map<String, UUID> challenges = new ConcurrentHashMap<>();
    private final Map<String, Pairing> pairings = new ConcurrentHashMap<>();
    private final Map<String, UUID> devices = new ConcurrentHashMap<>();
    /** How long a code waits for approval (five minutes, as the account screen says). */
    public volatile long codeLifetimeMs = 5 * 60 * 1000L;

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    /** Approves a pending code, as a signed-in user does on the account page; false when no such code waits. */
    public boolean approve(String userCode) {
        for (Map.Entry<String, Pairing> entry : pairings.entrySet()) {
            Pairing p = entry.getValue();
            if (p.userCode().equalsIgnoreCase(userCode.strip()) && p.expiresAt() > System.currentTimeMillis()) {
                entry.setValue(new Pairing(p.account(), p.userCode(), p.expiresAt(), true));
                return true;
            }
        }
        return false;
    }

    /** The account of the request's device credential; null, with a 401 "device_revoked" sent, when it has none. */
    public UUID device(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        UUID account = header == null || !header.startsWith("Bearer ") ? null : devices.get(header.substring(7));
        if (account == null) SiteStandIn.fail(exchange, 401, "device_revoked", "This device is not connected.");
        return account;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/account/pair")) {
            String query = exchange.getRequestURI().getQuery();
            boolean approved = query != null && query.startsWith("code=") && approve(query.substring(5));
            SiteStandIn.reply(exchange, approved ? 200 : 404, new JsonObject());
            return;
        }
        JsonObject body = SiteStandIn.body(exchange);
        JsonObject reply = new JsonObject();
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "challenge" -> {
                String serverId = random(16);
                challenges.put(serverId, UUID.fromString(body.get("uuid").getAsString()));
                reply.addProperty("serverId", serverId);
            }
            case "pair" -> {
                String serverId = body.get("serverId").getAsString();
                UUID account = challenges.remove(serverId);
                if (account == null || !account.equals(RecordingSessionService.hasJoined(serverId))) {
                    SiteStandIn.fail(exchange, 403, "session_not_verified", "The Minecraft session could not be verified.");
                    return;
                }
                String deviceCode = random(16);
                String userCode = random(2).toUpperCase() + "-" + random(2).toUpperCase();
                long expiresAt = System.currentTimeMillis() + codeLifetimeMs;
                pairings.put(deviceCode, new Pairing(account, userCode, expiresAt, false));
                reply.addProperty("deviceCode", deviceCode);
                reply.addProperty("userCode", userCode);
                reply.addProperty("expiresAt", expiresAt);
                reply.addProperty("interval", 1);
            }
            case "poll" -> {
                String deviceCode = body.get("deviceCode").getAsString();
                Pairing p = pairings.get(deviceCode);
                if (p == null || p.expiresAt() <= System.currentTimeMillis()) {
                    pairings.remove(deviceCode);
                    SiteStandIn.fail(exchange, 410, "pairing_expired", "The code expired.");
                    return;
                }
                if (p.approved()) {
                    pairings.remove(deviceCode);
                    String token = random(32);
                    devices.put(token, p.account());
                    reply.addProperty("token", token);
                }
            }
            case "check", "revoke" -> {
                UUID account = device(exchange);
                if (account == null) return;
                if (path.endsWith("revoke")) devices.remove(exchange.getRequestHeaders().getFirst("Authorization").substring(7));
                reply.addProperty("uuid", account.toString());
            }
            default -> {
                SiteStandIn.fail(exchange, 404, "not_found", path);
                return;
            }
        }
        SiteStandIn.reply(exchange, 200, reply);
    }
}
