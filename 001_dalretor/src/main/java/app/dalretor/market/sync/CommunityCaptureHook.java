/*
 * Turns one priced menu stack into a community market report. It fingerprints the stack with
 * LiveVariantIdentity and then either offers the observation to CommunityMarketRuntime or counts
 * it as skipped.
 */
package app.dalretor.market.sync;

import app.dalretor.market.ItemStacks;
import app.dalretor.market.MoneyFmt;

import java.util.Optional;

import net.minecraft.class_1799;
import net.minecraft.class_310;

/** Hands each priced listing or order bid read from a market menu to the community market. */
public final class CommunityCaptureHook {
    private CommunityCaptureHook() {}

    /** market is "auction" (an each price) or "orders" (a bid each). A stack without a variant fingerprint is skipped. */
    public static void capture(class_310 client, String market, class_1799 stack, double unit, long nowMs) {
        // With no client or no client.field_1687 there is nothing to fingerprint against, so the
        // stack ends up skipped.
        Optional<String> variant = client == null || client.field_1687 == null ? Optional.empty()
                : LiveVariantIdentity.capture(stack, client.field_1687.method_30349());
        if (variant.isEmpty() || !MoneyFmt.isSaneUnit(unit)) CommunityMarketRuntime.instance().skip();
        else CommunityMarketRuntime.instance().offer(market, ItemStacks.idOf(stack), variant.get(), unit, nowMs);
    }
}
