/*
 * Keeps the licence key in a text file under the config folder and turns the site's answer into
 * two feature flags plus a status line for the settings screen. Every check first clears the
 * flags, then sends the key with the signed-in account's UUID and name asynchronously. answer
 * applies the reply only when no newer check has begun. All state is read and written under the
 * INSTANCE monitor, since answers arrive off the game thread.
 */
package app.dalretor;

import app.dalretor.live.ProviderHttp;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_320;

/**
 * The licence: the stored key, bound to the current Minecraft account and checked online through the site's
 * licence service. Features are available only while the service's last answer granted them.
 */
public final class Entitlements {
    /**
     * Constructed at class load, which reads the stored key but does not check it; checkStoredKey
     * does that.
     */
    public static final Entitlements INSTANCE = new Entitlements();
    /**
     * Null when no key is stored or the stored file held only whitespace.
     */
    private String key;
    private String status = "No licence key";
    private String tier = "None";
    /**
     * Both feature flags start false and are set true only by a successful grant in answer.
     */
    private boolean placeOrder;
    private boolean liveAuction;
    /** Counts checks, so the answer to an older check never overwrites a newer one. */
    private long checks;

    private Entitlements() {
        try {
            Path file = file();
            // A trailing newline or surrounding spaces in the file are stripped by blankToNull,
            // and an all-blank file counts as no key.
            if (Files.exists(file)) key = blankToNull(Files.readString(file));
        } catch (Exception e) {
            // On a read failure the key stays null, so checkStoredKey later sends nothing.
            status = "Stored licence key could not be read";
        }
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("dalretor/license-key.txt");
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.strip();
    }

    public synchronized String licenseKey() {
        return key;
    }

    public synchronized String status() {
        return status;
    }

    public synchronized String tier() {
        return tier;
    }

    /**
     * Synchronizing on INSTANCE takes the same monitor as the synchronized instance methods, so
     * these reads see answer's writes.
     */
    public static boolean placeOrder() {
        synchronized (INSTANCE) {
            return INSTANCE.placeOrder;
        }
    }

    public static boolean liveAuction() {
        synchronized (INSTANCE) {
            return INSTANCE.liveAuction;
        }
    }

    /** Stores the key (a blank key removes it), then binds it online to the signed-in Minecraft account. */
    public void setLicenseKey(String value) {
        String next = blankToNull(value);
        try {
            Path file = file();
            // A blank value deletes the file, so the next start also has no key.
            if (next == null) Files.deleteIfExists(file);
            else {
                Files.createDirectories(file.getParent());
                Files.writeString(file, next);
            }
        } catch (Exception e) {
            // A failed write is only logged; the in-memory key still changes and is bound below
            // for this session.
            DalreTorMod.LOGGER.warn("Licence key could not be stored: {}", e.toString());
        }
        synchronized (this) {
            key = next;
        }
        // Binding runs even for a null key, which resets the flags and status to the no-key state.
        check("bind");
    }

    /** Checks the stored key again; called at start. */
    public void checkStoredKey() {
        // Without a stored key nothing is sent, and the constructor's status remains.
        if (licenseKey() != null) check("check");
    }

    private void check(String action) {
        long check;
        String current;
        synchronized (this) {
            // Each check takes the next number; for example, with checks at 1 a new bind makes it
            // 2, and any late answer tagged 1 is then ignored.
            check = ++checks;
            current = key;
            // Features are switched off before the request, so nothing stays granted while an
            // answer is pending or if none ever comes.
            placeOrder = false;
            liveAuction = false;
            tier = "None";
            status = current == null ? "No licence key" : "Checking licence key...";
        }
        // No key means no request; the status already reads No licence key.
        if (current == null) return;
        JsonObject body = new JsonObject();
        body.addProperty("key", current);
        class_310 client = class_310.method_1551();
        class_320 session = client == null ? null : client.method_1548();
        // Without a session, the body carries only the key.
        if (session != null) {
            body.addProperty("uuid", session.method_44717().toString());
            body.addProperty("username", session.method_1676());
        }
        try {
            // The action picks the endpoint, license/bind or license/check, under the site's base
            // URL.
            HttpRequest request = ProviderHttp.sitePost("license/" + action, body).build();
            // The completion runs off the game thread; answer is synchronized for that reason.
            ProviderHttp.CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .whenComplete((response, error) -> answer(check, response, error));
        } catch (RuntimeException e) {
            // A failure while building or starting the request goes through the same path as an
            // asynchronous error, giving the No answer status.
            answer(check, null, e);
        }
    }

    /**
     * A grant names its tier and features; "Auction" and "All Access" grant the live auction. A refusal, an error or
     * no answer leaves both features unavailable and says why.
     */
    private synchronized void answer(long check, HttpResponse<String> response, Throwable error) {
        // A stale answer is dropped whole, leaving the newer check's Checking status and cleared
        // flags in place.
        if (check != checks) return;
        if (error != null) {
            status = "No answer from the licence service (" + error.getClass().getSimpleName() + "); features unavailable";
            return;
        }
        try {
            // A body that is not a JSON object throws here and lands in the unreadable branch,
            // whatever the HTTP status was.
            JsonObject reply = JsonParser.parseString(response.body()).getAsJsonObject();
            // A grant needs status 200 and a true granted field; for example, a 403 reply with a
            // message shows Refused followed by that message, and one without a message shows
            // Refused: HTTP 403.
            if (response.statusCode() != 200 || !reply.has("granted") || !reply.get("granted").getAsBoolean()) {
                status = "Refused: " + (reply.has("message") ? reply.get("message").getAsString() : "HTTP " + response.statusCode());
                return;
            }
            // A grant missing tier or features throws and ends in the unreadable branch with both
            // flags still false.
            tier = reply.get("tier").getAsString();
            placeOrder = reply.getAsJsonArray("features").contains(new JsonPrimitive("place_order"));
            // The live auction comes from the tier name, matched exactly and case-sensitively, not
            // from the features list.
            liveAuction = tier.equals("Auction") || tier.equals("All Access");
            status = "Bound to this Minecraft account";
        } catch (RuntimeException e) {
            status = "Licence service answer unreadable; features unavailable";
        }
    }
}
