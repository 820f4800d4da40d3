/*
 * Builds a string fingerprint of a stack's component patch. Before encoding, it drops lore lines
 * that VariantIdentity classifies as menu lore, and a custom name that VariantIdentity treats as
 * the item's ordinary name. The remaining patch is encoded to JSON with registry-aware ops and
 * then hashed by VariantIdentity.fingerprint. Null or empty stacks, missing registries, failed
 * encoding, non-object JSON and any RuntimeException all give an empty result.
 */
package app.dalretor.market.sync;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.util.List;
import java.util.Optional;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_6903;
import net.minecraft.class_7225;
import net.minecraft.class_9290;
import net.minecraft.class_9326;
import net.minecraft.class_9334;

/** Computes a fingerprint of a listing's component changes, ignoring menu lore and ordinary names. */
public final class LiveVariantIdentity {
    private LiveVariantIdentity() {}

    public static Optional<String> capture(class_1799 listing, class_7225.class_7874 registries) {
        if (listing == null || listing.method_7960() || registries == null) return Optional.empty();
        try {
            // The lore rewrite is applied to this copy, so the caller's listing is left unchanged.
            class_1799 copy = listing.method_7972();
            class_9290 original = listing.method_58694(class_9334.field_49632);
            boolean strip = false;
            if (original != null) {
                List<class_2561> retained = original.comp_2400().stream()
                        .filter(line -> !VariantIdentity.menuLore(line.getString())).toList();
                // If every line is menu lore, the lore component is removed from the patch rather
                // than replaced with an empty list. Otherwise the copy keeps only the retained
                // lines.
                strip = retained.isEmpty();
                if (!strip) copy.method_57379(class_9334.field_49632, new class_9290(retained));
            }
            class_2561 custom = listing.method_58694(class_9334.field_49631);
            String ordinary = class_2561.method_43471(listing.method_7909().method_7876()).getString();
            boolean plainName = custom != null && VariantIdentity.ordinaryName(custom.getString(), ordinary);
            // This effectively final copy exists for use inside the lambda below.
            boolean removeLore = strip;
            // The predicate selects lore only when it was fully menu lore, and the custom name
            // only when it reads as the ordinary name. Those are the components left out of what
            // gets encoded.
            class_9326 changedOnly = copy.method_57380().method_58757(type -> removeLore && type == class_9334.field_49632
                    || plainName && type == class_9334.field_49631);
            Optional<JsonElement> encoded = class_9326.field_49589.encodeStart(
                    class_6903.method_46632(JsonOps.INSTANCE, registries), changedOnly).result();
            if (encoded.isEmpty() || !encoded.get().isJsonObject()) return Optional.empty();
            return Optional.of(VariantIdentity.fingerprint(encoded.get().getAsJsonObject()));
        } catch (RuntimeException unsupported) {
            return Optional.empty();
        }
    }
}
