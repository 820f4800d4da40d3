/*
 * Helps tell what belongs to an item from what the market menu adds, and names the item's variant.
 * menuLore and ordinaryName compare text after formatting codes are stripped. fingerprint reduces
 * a component patch to a short hash that is the same in whatever order its keys arrive.
 */
package app.dalretor.market.sync;

import app.dalretor.market.ItemStacks;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Pattern;

/** Rules that tell a listing's own item data from the server menu's, and name the variant it is. */
public final class VariantIdentity {
    /** Price, seller, timer and click-hint lines that the auction and order menus add to an item's lore. */
    private static final Pattern MENU = Pattern.compile(
            "\\$|\\b(price|cost|each|/ea|per item|buy it now|bin|buy|seller|sold by|expires?|time left|listed|click|delivered|amount|quantity|bid)\\b");

    private VariantIdentity() {}

    /** Blank spacer lines count as menu lore too. */
    public static boolean menuLore(String line) {
        // Lower-casing before matching makes the word list case-blind.
        String s = ItemStacks.stripFormatting(line).toLowerCase(Locale.ROOT);
        return s.isEmpty() || MENU.matcher(s).find();
    }

    public static boolean ordinaryName(String customName, String translatedName) {
        // True when the custom name only repeats the item's normal name, ignoring case and
        // formatting.
        return ItemStacks.stripFormatting(customName).equalsIgnoreCase(ItemStacks.stripFormatting(translatedName));
    }

    /** "base" for an item with no changed components; otherwise a hash of the patch with its keys sorted. */
    public static String fingerprint(JsonObject patch) {
        // Null and empty patches share the "base" variant.
        if (patch == null || patch.isEmpty()) return "base";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(canonical(patch).toString().getBytes(StandardCharsets.UTF_8));
            // Only the first 8 bytes of the digest are kept, giving 16 hex characters.
            return HexFormat.of().formatHex(digest, 0, 8);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonElement canonical(JsonElement element) {
        if (element.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) out.add(canonical(item));
            return out;
        }
        if (!element.isJsonObject()) return element;
        JsonObject out = new JsonObject();
        // TreeMap sorts the keys at every level, so {"b":1,"a":2} and {"a":2,"b":1} hash the same.
        // Array order is kept as it is.
        new TreeMap<>(element.getAsJsonObject().asMap()).forEach((key, value) -> out.add(key, canonical(value)));
        return out;
    }
}
