/*
 * Builds the JSON bodies sent to the history service and checks its replies for settings,
 * configure, inspect, upload, download and delete. An archive is addressed by an id that is the
 * SHA-256 of owner, scope and kind. Its text is encrypted with a key derived per owner from a
 * secret kept in the config directory, and the archive id is bound in as associated data. An
 * upload carries the revision it replaces, and stored() only accepts a reply that reports a newer
 * revision. download() decrypts the archive and compares its header fields with the expected
 * owner, scope and kind.
 */
package app.dalretor.account;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Request bodies and reply checks of the private history service. Archives are encrypted on this device (AES-GCM,
 * with a key per account derived from a secret that never leaves this device) and checked after download.
 */
public final class HistoryProtocol {
    /** Largest archive text accepted for a save. */
    public static final int MAX_BYTES = 2 * 1024 * 1024;
    /**
     * These are the only retention periods accepted, both from server replies and from the caller
     * of configure.
     */
    private static final Set<Integer> RETENTION = Set.of(1, 7, 30, 90);
    /**
     * One generator supplies both the per-upload IVs and the device secret.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public record Settings(boolean enabled, int retentionDays, long revision) {
    }

    /** An archive's metadata; revision 0 means none is stored. text is set only after a download. */
    public record Archive(long revision, long bytes, long expiresAt, String text) {
    }

    /**
     * The cloud revision confirmed for an upload, together with the digest of the text that was
     * sent.
     */
    public record Stored(long revision, String digest) {
    }

    private HistoryProtocol() {
    }

    public static JsonObject settingsRequest() {
        JsonObject body = new JsonObject();
        body.addProperty("action", "settings");
        return body;
    }

    public static Settings settings(JsonObject reply) {
        int days = reply.get("retentionDays").getAsInt();
        // An unknown period is rejected rather than passed on to screens.
        if (!RETENTION.contains(days)) throw new IllegalArgumentException("Unsupported retention from the server.");
        return new Settings(reply.get("enabled").getAsBoolean(), days, reply.get("revision").getAsLong());
    }

    /** Carries the revision of the settings it changes; the service refuses it once they changed elsewhere. */
    public static JsonObject configure(Settings current, boolean enabled, int retentionDays) {
        if (!RETENTION.contains(retentionDays)) throw new IllegalArgumentException("Retention must be 1, 7, 30 or 90 days.");
        JsonObject body = new JsonObject();
        body.addProperty("action", "configure");
        body.addProperty("revision", current.revision());
        body.addProperty("enabled", enabled);
        body.addProperty("retentionDays", retentionDays);
        return body;
    }

    /** The service sees an opaque archive id, not the account and server it belongs to. */
    private static String archiveId(UUID owner, String scope, HistoryArchive.Kind kind) {
        // The same owner, scope and kind always give the same 64-character id, so inspect, upload
        // and download all reach the same archive.
        return HistoryArchive.digest(owner + "|" + scope + "|" + kind.wire());
    }

    public static JsonObject request(UUID owner, String scope, HistoryArchive.Kind kind, String action) {
        return request(archiveId(owner, scope, kind), action);
    }

    private static JsonObject request(String archive, String action) {
        JsonObject body = new JsonObject();
        body.addProperty("action", action);
        body.addProperty("archive", archive);
        return body;
    }

    public static Archive inspect(JsonObject reply) {
        long revision = reply.get("revision").getAsLong();
        // Negative revisions are rejected. For revision 0, bytes and expiresAt are not read at
        // all.
        if (revision < 0) throw new IllegalArgumentException("Unsupported archive metadata from the server.");
        return revision == 0 ? new Archive(0, 0, 0, null)
                : new Archive(revision, reply.get("bytes").getAsLong(), reply.get("expiresAt").getAsLong(), null);
    }

    /** Encrypts the archive text and asks to store it over the given revision. */
    public static JsonObject upload(UUID owner, String scope, HistoryArchive.Kind kind, long revision, String text) throws Exception {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        // The limit applies to UTF-8 bytes, not characters: 2,097,152 bytes.
        if (plain.length > MAX_BYTES) throw new IllegalArgumentException("Archive exceeds 2 MB. Keep a local export.");
        String id = archiveId(owner, scope, kind);
        // Every upload gets a fresh random 12-byte IV, because one key serves all of an owner's
        // archives and GCM must not repeat an IV under the same key.
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, owner, id, iv);
        JsonObject body = request(id, "upload");
        body.addProperty("revision", revision);
        // The payload is the IV followed by the ciphertext with its 16-byte GCM tag, so 1000 bytes
        // of text become 1028 bytes before Base64. The buffer size matches exactly.
        body.addProperty("data", Base64.getEncoder().encodeToString(
                ByteBuffer.allocate(12 + plain.length + 16).put(iv).put(cipher.doFinal(plain)).array()));
        return body;
    }

    public static Stored stored(JsonObject reply, long expectedRevision, String digest) {
        long revision = reply.get("revision").getAsLong();
        // The reply must report a revision strictly above the one uploaded over. Uploading over
        // revision 3 needs 4 or more; 3 or less means the save is not confirmed.
        if (revision <= expectedRevision) throw new IllegalStateException("Cloud save was not confirmed. Check the cloud copy.");
        return new Stored(revision, digest);
    }

    /** Decrypts a downloaded archive and checks that it is this account's, server's and kind's archive. */
    public static Archive download(UUID owner, String scope, HistoryArchive.Kind kind, JsonObject reply) {
        // Metadata is read outside the try, so its errors keep their own message.
        Archive meta = inspect(reply);
        String text;
        try {
            byte[] data = Base64.getDecoder().decode(reply.get("data").getAsString());
            // The first 12 bytes are the IV. The archive id is recomputed locally, so data stored
            // under another id, owner or device secret fails the GCM tag check.
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, owner, archiveId(owner, scope, kind), java.util.Arrays.copyOf(data, 12));
            text = new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
            JsonObject archive = JsonParser.parseString(text).getAsJsonObject();
            JsonObject expected = HistoryArchive.header(owner, scope, kind);
            // Only version, kind, owner and scope are compared; any other fields in the archive
            // are ignored.
            for (String field : expected.keySet())
                if (!expected.get(field).equals(archive.get(field))) throw new IllegalArgumentException(field);
        } catch (Exception e) {
            // Every failure becomes this one message: bad Base64, data that is too short, a tag
            // mismatch, text that is not JSON, or a header mismatch.
            throw new IllegalArgumentException("Downloaded archive failed validation on this device; nothing was saved.");
        }
        return new Archive(meta.revision(), meta.bytes(), meta.expiresAt(), text);
    }

    public static int deleted(JsonObject reply) {
        return reply.get("deleted").getAsInt();
    }

    /** AES-256-GCM keyed per account from this device's secret, bound to the archive id. */
    private static Cipher cipher(int mode, UUID owner, String id, byte[] iv) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(deviceSecret(), "HmacSHA256"));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The key is HMAC-SHA256 over the owner UUID string, keyed with the device secret. That
        // gives 32 bytes and therefore AES-256 with a 128-bit tag.
        cipher.init(mode, new SecretKeySpec(mac.doFinal(owner.toString().getBytes(StandardCharsets.UTF_8)), "AES"),
                new GCMParameterSpec(128, iv));
        // The archive id is authenticated but not encrypted, which ties each ciphertext to its own
        // archive.
        cipher.updateAAD(id.getBytes(StandardCharsets.UTF_8));
        return cipher;
    }

    /**
     * It is synchronized so that two first callers cannot create two different secrets. The secret
     * is 32 random bytes, stored as Base64 under config/dalretor/history-device.key. If the file
     * is replaced, archives encrypted with the old secret no longer decrypt.
     */
    private static synchronized byte[] deviceSecret() throws Exception {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("dalretor/history-device.key");
        if (Files.exists(file)) return Base64.getDecoder().decode(Files.readString(file).strip());
        byte[] secret = new byte[32];
        RANDOM.nextBytes(secret);
        Files.createDirectories(file.getParent());
        Files.writeString(file, Base64.getEncoder().encodeToString(secret));
        return secret;
    }
}
