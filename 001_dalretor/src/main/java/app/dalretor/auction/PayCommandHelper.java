package app.dalretor.auction;

import app.dalretor.ClientGui;
import app.dalretor.ClientMessages;
import app.dalretor.DalreTorMod;
import app.dalretor.market.MoneyFmt;

import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_408;

/**
 * Builds {@code /pay <ign> <amt>} commands and delivers them.
 *
 * <p>Delivery modes ({@link AuctionPrefs#payMode}):
 * <ul>
 *   <li><b>send</b>  → sends the command right away; if that fails it falls back to <b>fill</b>.</li>
 *   <li><b>fill</b> (default) → opens the chat box ({@link class_408}) with the command typed in;
 *       if that fails the command is copied to the clipboard.</li>
 *   <li><b>clipboard</b> → copies the exact command; you paste it yourself.</li>
 * </ul>
 * With one-click pay back enabled the command is sent directly first.
 */
public final class PayCommandHelper {
    private PayCommandHelper() {}

    /** whole billions/millions/thousands get a {@code b}/{@code m}/{@code k} suffix, anything else a whole number; non-finite or non-positive gives {@code 0}. */
    public static String formatAmount(double amt) {
        if (!Double.isFinite(amt) || amt <= 0) return "0";
        // A remainder under 1 still counts as whole, so 2,000,000,000.4 gives "2b". 2,500,000,000
        // is not whole billions but is whole millions, so it gives "2500m".
        if (amt >= 1_000_000_000d && amt % 1_000_000_000d < 1) return String.format(java.util.Locale.US, "%.0fb", amt / 1e9);
        if (amt >= 1_000_000d && amt % 1_000_000d < 1) return String.format(java.util.Locale.US, "%.0fm", amt / 1e6);
        if (amt >= 1_000d && amt % 1_000d < 1) return String.format(java.util.Locale.US, "%.0fk", amt / 1e3);
        if (amt >= 1_000d) {
            return String.format(java.util.Locale.US, "%.0f", amt);
        }
        // "%.0f" rounds rather than truncates, so 999.6 gives "1000" and 1500.4 gives "1500".
        return String.format(java.util.Locale.US, "%.0f", amt);
    }

    /**
     * Drops colour codes and every character outside {@code [A-Za-z0-9_.]}, so brackets, emotes,
     * whitespace and decorative punctuation never reach {@code /pay}. A leading dot (Bedrock
     * name, {@code .Player}) is kept; every other dot is dropped.
     */
    public static String sanitizeIgn(String player) {
        if (player == null) return "";
        String n = player.trim()
                .replace('\u00a0', ' ')
                .replaceAll("§.", "")
                .replaceAll("[^A-Za-z0-9_.]", "")
                .trim();
        // Keep at most ONE dot: a leading Bedrock dot, else interior dots are junk → none.
        boolean bedrock = n.startsWith(".");
        if (bedrock) {
            String rest = n.substring(1).replace(".", "");
            // A name that is only dots ends up empty, not ".".
            n = rest.isEmpty() ? "" : "." + rest;
        } else {
            n = n.replace(".", "");
        }
        return n;
    }

    /** the exact command string — shared by clipboard, send and fill. */
    public static String payCommand(String player, double amount) {
        String name = sanitizeIgn(player);
        return "/pay " + name + " " + formatAmount(amount);
    }

    /** pays the player back (doubled if asked) using one-click send or the configured pay mode. */
    public static void payBack(String player, double amount, boolean doubleIt) {
        double amt = doubleIt ? amount * 2d : amount;
        // The check runs on the doubled amount, so a zero or negative amount never builds a
        // command.
        if (player == null || player.isBlank() || amt <= 0d) return;
        String cmd = payCommand(player, amt);
        class_310 client = class_310.method_1551();
        if (client == null) return;
        // One-click send comes first. If it fails, the configured mode still runs.
        if (AuctionPrefs.INSTANCE.payBackOneClick && sendNow(client, cmd)) return;
        String mode = AuctionPrefs.INSTANCE.payMode;
        // Both a null mode and any unknown value act as "fill".
        if (mode == null) mode = "fill";
        switch (mode.toLowerCase(java.util.Locale.ROOT)) {
            case "send" -> { if (!sendNow(client, cmd)) fillOrCopy(client, cmd); }
            case "clipboard" -> { copyClipboard(cmd); overlay(client, "§dCopied §f" + cmd + " §7(paste in chat)"); }
            default -> fillOrCopy(client, cmd);
        }
    }

    /** sends the command immediately; false when not connected or sending fails. */
    public static boolean sendNow(class_310 client, String cmd) {
        if (client == null || cmd == null || cmd.isBlank()) return false;
        try {
            if (client.method_1562() == null) return false;
            // The command is passed on without its leading slash, so "/pay …" and "pay …" send the
            // same thing.
            String bare = cmd.startsWith("/") ? cmd.substring(1) : cmd;
            client.method_1562().method_45730(bare);
            overlay(client, "§aSent §f" + cmd);
            return true;
        } catch (Exception e) {
            DalreTorMod.LOGGER.debug("pay send failed: {}", e.toString());
            return false;
        }
    }

    private static void fillOrCopy(class_310 client, String cmd) {
        try {
            // The chat box opens with the command typed in, and nothing is sent until the player
            // presses Enter.
            ClientGui.setScreen(client, new class_408(cmd, false));
            overlay(client, "§dPay ready §7— Enter to send · Esc cancel");
        } catch (Throwable t) {
            DalreTorMod.LOGGER.debug("ChatScreen fill failed: {}", t.toString());
            copyClipboard(cmd);
            overlay(client, "§dCopied §f" + cmd);
        }
    }

    public static void copyClipboard(String text) {
        try {
            class_310 c = class_310.method_1551();
            if (c != null && c.field_1774 != null) c.field_1774.method_1455(text);
        } catch (Throwable t) {
            DalreTorMod.LOGGER.debug("clipboard: {}", t.toString());
        }
    }

    private static void overlay(class_310 client, String msg) {
        if (client.field_1724 != null) ClientMessages.overlay(client.field_1724, class_2561.method_43470(msg));
    }

    public static String moneyLabel(double amount) {
        return MoneyFmt.format(amount);
    }
}
