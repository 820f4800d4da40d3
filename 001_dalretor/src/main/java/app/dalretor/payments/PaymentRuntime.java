/*
 * Owns the client's PaymentBook ledger. It loads the ledger from payments-v2.json once, records
 * payments parsed from chat, expires entries on tick, feeds a backup sync and performs repayments.
 * Each save serializes a snapshot on the calling thread and passes it to a single daemon IO
 * thread, which writes only the newest pending snapshot through a temp file and a move. A
 * non-blank storageError blocks every later save, one-click repayment and backup. A one-click
 * repayment first marks a dispatch in the book and writes it to disk, then sends the command on
 * the client thread only if the connection and scope are unchanged; each failure path marks the
 * receipt uncertain.
 */
package app.dalretor.payments;

import app.dalretor.ClientGui;
import app.dalretor.ClientMessages;
import app.dalretor.DalreTorMod;
import app.dalretor.Entitlements;
import app.dalretor.auction.AuctionPrefs;
import app.dalretor.auction.PayBackDock;
import app.dalretor.auction.PayCommandHelper;
import app.dalretor.auction.PaymentChatParser;

import com.google.gson.Gson;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_408;
import net.minecraft.class_634;

public final class PaymentRuntime {
    public static final PaymentRuntime INSTANCE = new PaymentRuntime();

    public final PaymentBook book = new PaymentBook();
    private final Gson gson = new Gson();
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DalreTor-payments");
        t.setDaemon(true);
        return t;
    });
    /**
     * Holds the newest serialized snapshot awaiting a write; a later save overwrites an unwritten
     * one, so intermediate states may be skipped.
     */
    private final AtomicReference<String> pending = new AtomicReference<>();
    /**
     * True while a drain task is queued or running, so at most one drain is scheduled at a time.
     */
    private final AtomicBoolean writing = new AtomicBoolean();
    /**
     * Keyed by object identity, so only the exact message instance passed to receive finds its
     * receipt id.
     */
    private final Map<class_2561, String> messageIds = new IdentityHashMap<>();
    private final Path file = net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir().resolve("dalretor/payments-v2.json");
    private boolean initialized;
    private volatile String storageError = "";

    public String storageError() {
        return storageError;
    }

    public void init() {
        // The flag ensures the command listener is registered only once, even if init is called
        // again.
        if (initialized) return;
        initialized = true;
        try {
            // A file over 16 MiB is rejected before it is read and takes the same error path as a
            // parse failure.
            if (Files.exists(file) && Files.size(file) > 16 * 1024 * 1024) throw new IllegalArgumentException("Payment history too large");
            if (Files.exists(file)) book.restore(gson.fromJson(Files.readString(file), PaymentBook.Snapshot.class));
        } catch (Exception e) {
            // Keep the unreadable file untouched; a set storage error stops all further saves.
            storageError = "Payment history could not load; original file preserved";
            DalreTorMod.LOGGER.error(storageError, e);
        }
        ClientSendMessageEvents.ALLOW_COMMAND.register(command -> {
            // Returning true lets every other command proceed unchanged.
            if (!command.startsWith("dalretor-repay ")) return true;
            // Consume the internal repay command, even when malformed, so it is never sent on.
            String[] parts = command.split(" ");
            try {
                // Only the exact form "dalretor-repay <id> <multiplier>" repays. A non-numeric
                // multiplier ends in the catch.
                if (parts.length == 3) repay(parts[1], Integer.parseInt(parts[2]));
            } catch (RuntimeException ignored) { notice("Receipt unavailable"); }
            return false;
        });
    }

    public static String scope() {
        class_310 c = class_310.method_1551();
        // Returns "" when the client, player or method_1558() is missing; receive and repay both
        // refuse a blank scope.
        if (c == null || c.field_1724 == null || c.method_1558() == null) return "";
        return c.field_1724.method_5667() + "@" + c.method_1558().field_3761.toLowerCase(Locale.ROOT);
    }

    public String receiptId(class_2561 message) {
        return messageIds.get(message);
    }

    public void receive(class_2561 message, PaymentChatParser.Payment pay) {
        // Only finite, positive amounts with an entitlement and a known scope are recorded;
        // anything else returns silently.
        if (!Entitlements.liveAuction() || pay == null || scope().isBlank() || !Double.isFinite(pay.amount) || pay.amount <= 0) return;
        try {
            PaymentBook.Receipt r = book.receive(scope(), pay.player,
                    BigDecimal.valueOf(pay.amount).stripTrailingZeros().toPlainString(),
                    pay.kind == PaymentChatParser.Kind.PAID_YOU ? PaymentBook.Direction.IN : PaymentBook.Direction.OUT,
                    System.currentTimeMillis());
            PayBackDock.INSTANCE.receipt(r);
            // The map is cleared as a whole at 256 entries to bound its size; older messages then
            // lose their receipt lookup.
            if (messageIds.size() >= 256) messageIds.clear();
            messageIds.put(message, r.id());
            save();
        } catch (IllegalArgumentException ignored) {}
    }


    public final app.dalretor.account.PaymentBackupSync backup =
            new app.dalretor.account.PaymentBackupSync((owner, body) ->
                    app.dalretor.account.AccountRuntime.INSTANCE.connection().history(owner, body));

    public void tick() {
        long now = System.currentTimeMillis();
        // expire reports whether anything changed, so an unchanged book causes no write.
        if (book.expire(now)) save();
        class_310 client = class_310.method_1551();
        String context = scope();
        if (client == null || client.method_1548() == null) return;
        UUID owner = client.method_1548().method_44717();
        // Backup runs only with no storage error, an active entitlement and a connection phase of
        // "Connected". The snapshot is built lazily through the supplier.
        backup.tick(owner, context, now, storageError.isBlank() && Entitlements.liveAuction()
                        && app.dalretor.account.AccountRuntime.INSTANCE.connection().status().phase().equals("Connected"),
                () -> app.dalretor.account.HistoryArchive.payments(owner, context, book.snapshot()));
    }

    public void repay(String id, int multiplier) {
        if (!Entitlements.liveAuction()) { notice("Auction access required"); return; }
        if (!storageError.isBlank()) { notice(storageError); return; }
        String context = scope();
        String command;
        try {
            command = book.command(id, multiplier, context);
        } catch (IllegalArgumentException e) {
            notice(e.getMessage());
            return;
        }
        AuctionPrefs p = AuctionPrefs.INSTANCE;
        // Without one-click mode the book is left untouched: the command is either copied to the
        // clipboard or placed in a chat screen for the user to send.
        if (!p.payBackOneClick) {
            if ("clipboard".equalsIgnoreCase(p.payMode)) {
                PayCommandHelper.copyClipboard(command);
                notice("Copied " + command);
            } else {
                class_310 c = class_310.method_1551();
                ClientGui.setScreen(c, new class_408(command, false));
            }
            return;
        }
        // Write the dispatch mark to disk before the command is sent.
        PaymentBook.Dispatch dispatch;
        try {
            dispatch = book.begin(id, multiplier, context, System.currentTimeMillis());
        } catch (IllegalArgumentException e) { notice(e.getMessage()); return; }
        // A null dispatch means this receipt was already dispatched, so nothing is sent twice.
        if (dispatch == null) { notice("Already dispatched — check payment history"); return; }
        class_310 client = class_310.method_1551();
        // The connection is captured now so the IO callback can detect a reconnect or a switch
        // before sending.
        class_634 connection = client == null ? null : client.method_1562();
        io.execute(() -> {
            try {
                // Writes directly instead of going through pending, so the command is sent only
                // after the dispatch mark is on disk. writeSnapshot is synchronized, so it cannot
                // interleave with a drain.
                writeSnapshot(gson.toJson(book.snapshot()));
            } catch (Exception e) {
                book.uncertain(id);
                // Setting storageError here also blocks all later saves and repayments.
                storageError = "Could not save repayment state; payment not sent";
                if (client != null) client.execute(() -> notice(storageError));
                return;
            }
            if (client == null) {
                book.uncertain(id);
                save();
                return;
            }
            client.execute(() -> {
                // The command is sent only if the same connection object and the same scope are
                // still present.
                if (connection == null || client.method_1562() != connection || !context.equals(scope())) {
                    book.uncertain(id);
                    save();
                    notice("Account/server changed; payment not sent");
                    return;
                }
                // A false result from sendNow leaves the outcome unknown, so the receipt is marked
                // uncertain rather than retried.
                if (!PayCommandHelper.sendNow(client, dispatch.command())) {
                    book.uncertain(id);
                    save();
                    notice("Dispatch uncertain — verify in-game before any manual retry");
                }
            });
        });
    }

    public boolean internalCommand(String raw) {
        // Accepts the command with or without a leading slash. Unlike the ALLOW_COMMAND listener,
        // a wrong argument count produces the "Receipt unavailable" notice. Any repay-prefixed
        // command returns true.
        String command = raw.startsWith("/") ? raw.substring(1) : raw;
        if (!command.startsWith("dalretor-repay ")) return false;
        String[] args = command.split(" ");
        try {
            if (args.length != 3) throw new IllegalArgumentException();
            repay(args[1], Integer.parseInt(args[2]));
        } catch (RuntimeException ignored) { notice("Receipt unavailable"); }
        return true;
    }

    private void save() {
        if (!storageError.isBlank()) return; // never overwrite an unreadable repayment ledger
        // The snapshot is serialized on the caller's thread, so it captures the book as it is at
        // this call.
        pending.set(gson.toJson(book.snapshot()));
        // Starts a drain only if none is queued or running.
        if (writing.compareAndSet(false, true)) io.execute(this::drain);
    }

    private void drain() {
        try {
            String value;
            while ((value = pending.getAndSet(null)) != null) writeSnapshot(value);
        } catch (Exception e) {
            storageError = "Payment history storage failed";
            DalreTorMod.LOGGER.error(storageError, e);
            // Once storage failed, pending state is not drained again.
        } finally {
            writing.set(false);
            // Re-checks after clearing the flag: a save that set pending while writing was still
            // true would otherwise stay unwritten.
            if (pending.get() != null && storageError.isBlank() && writing.compareAndSet(false, true)) io.execute(this::drain);
        }
    }

    private synchronized void writeSnapshot(String value) throws Exception {
        // Write the snapshot the caller already serialized.
        writeReplacing(file, value);
    }

    /** Writes the text to a temp file beside the target and moves it over the target. */
    public static void writeReplacing(Path file, String value) throws IOException {
        Files.createDirectories(file.getParent());
        // The temp file sits beside the target, for example payments-v2.json.tmp.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, value);
        try {
            // Tries an atomic replace first and falls back to a plain replacing move when the file
            // system does not support it.
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static void notice(String text) {
        class_310 c = class_310.method_1551();
        // Shown only while a player exists; otherwise the notice is dropped.
        if (c != null && c.field_1724 != null) {
            ClientMessages.overlay(c.field_1724, class_2561.method_43470("§dDalreTor §f" + text));
        }
    }
}
