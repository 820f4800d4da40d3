/*
 * Builds the archive text for one account's payments on one server, hashes it with SHA-256, and
 * writes it out as a read-only export file. payments() starts from header() and adds the matching
 * receipts, then only the actions that point at one of those receipts. HistoryProtocol reuses
 * header() to check a decrypted download and digest() to form archive ids.
 */
package app.dalretor.account;

import app.dalretor.payments.PaymentBook;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/** The private history archives: their canonical text, digest and read-only local copies. */
public final class HistoryArchive {
    private static final Gson GSON = new Gson();

    public enum Kind {
        PAYMENTS;

        /**
         * The lowercase constant name, so PAYMENTS gives "payments". It is used in the header, the
         * archive id and the export file name.
         */
        public String wire() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private HistoryArchive() {
    }

    /** The payment records of one account and server as archive text; the same records give the same text. */
    public static String payments(UUID owner, String scope, PaymentBook.Snapshot snapshot) {
        JsonObject archive = header(owner, scope, Kind.PAYMENTS);
        var receipts = snapshot.receipts.stream().filter(r -> scope.equals(r.scope())).toList();
        // An action is kept only when its receipt id is in this set, so actions tied to other
        // servers' receipts never enter the archive.
        Set<String> ids = receipts.stream().map(PaymentBook.Receipt::id).collect(Collectors.toSet());
        archive.add("receipts", GSON.toJsonTree(receipts));
        archive.add("actions", GSON.toJsonTree(snapshot.actions.stream().filter(a -> ids.contains(a.receipt())).toList()));
        return archive.toString();
    }

    /**
     * A download is checked against these four properties, so changing them changes both new
     * archive text and the check of stored archives.
     */
    static JsonObject header(UUID owner, String scope, Kind kind) {
        JsonObject archive = new JsonObject();
        archive.addProperty("version", 1);
        archive.addProperty("kind", kind.wire());
        archive.addProperty("owner", owner.toString());
        archive.addProperty("scope", scope);
        return archive;
    }

    /** SHA-256 of the text, in hex. */
    public static String digest(String text) {
        try {
            // Hashes the UTF-8 bytes and returns 64 lowercase hex characters. SHA-256 is present
            // on every Java platform, so the catch only turns the checked exception into an
            // unchecked one.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the text as a new read-only JSON file in dir and returns its path. */
    public static Path writeDownload(Path dir, UUID owner, String scope, Kind kind, String text) throws Exception {
        Files.createDirectories(dir);
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // scope "my server" gives "payments-my_server-<millis>.json".
        Path file = dir.resolve(kind.wire() + "-" + scope.replaceAll("[^A-Za-z0-9._-]", "_") + "-"
                + System.currentTimeMillis() + ".json");
        Files.writeString(file, text);
        file.toFile().setReadOnly();
        return file;
    }
}
