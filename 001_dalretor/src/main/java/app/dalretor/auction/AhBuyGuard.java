/*
 * Registers, once, a hook that runs after each container screen opens; on screens the indexer
 * recognizes as the auction house it adds a mouse-click filter. The filter takes the hovered slot,
 * looks up that listing's total price in the last indexed auction page, and cancels the click with
 * an overlay message when the price is above the configured limit. If no slot or price is found,
 * or anything throws, the click goes through.
 */
package app.dalretor.auction;

import app.dalretor.AhGuiIndexer;
import app.dalretor.ClientMessages;
import app.dalretor.ContainerFields;
import app.dalretor.market.AhPageListing;
import app.dalretor.market.MoneyFmt;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_465;

/** Block hovered AH listing clicks over maxAhBuy (configured guard limit, not wallet balance). */
public final class AhBuyGuard {

    public static final AhBuyGuard INSTANCE = new AhBuyGuard();

    private boolean registered;

    private AhBuyGuard() {}

    public void register() {
        // Without this flag a second call would register another AFTER_INIT listener, so each
        // auction screen would get duplicate click filters and duplicate block messages.
        if (registered) return;
        registered = true;
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (!(screen instanceof class_465<?>)) return;
            if (!AhGuiIndexer.isAhScreen(screen)) return;
            ScreenMouseEvents.allowMouseClick(screen).register((scr, event) -> {
                double max = AuctionPrefs.INSTANCE.maxAhBuy;
                // Written as !(max > 0) so that zero, negative and NaN limits all turn the guard
                // off.
                if (!(max > 0)) return true;
                if (!(scr instanceof class_465<?> handled)) return true;
                try {
                    class_1735 hovered = findHovered(handled);
                    if (hovered == null) return true;
                    class_1799 stack = hovered.method_7677();
                    if (stack == null || stack.method_7960()) return true;
                    Double price = priceForSlot(hovered, stack);
                    // A price equal to the limit passes; with max 1,000,000 a 1,500,000 listing is
                    // blocked and a 1,000,000 one is not.
                    if (price == null || !(price > max)) return true;
                    if (client.field_1724 != null) {
                        ClientMessages.overlay(client.field_1724,
                                class_2561.method_43470("§cDalreTor §7blocked AH buy §f"
                                        + MoneyFmt.format(price) + " §7> limit §f" + MoneyFmt.format(max)));
                    }
                    return false;
                } catch (Throwable ignored) {
                    return true;
                }
            });
        });
    }

    private static class_1735 findHovered(class_465<?> screen) {
        return ContainerFields.hovered(screen);
    }

    /**
     * The first pass matches the slot index. If no row there has a positive total, the second pass
     * compares the color-stripped, lowercased display name with each row's stripped name. In both
     * passes the first row with a positive totalPrice wins.
     */
    private static Double priceForSlot(class_1735 slot, class_1799 stack) {
        for (AhPageListing row : AhGuiIndexer.INSTANCE.lastPage()) {
            if (row != null && row.slotIndex == slot.field_7874 && row.totalPrice > 0) {
                return row.totalPrice;
            }
        }
        // A stack with no name compares as the empty string.
        String name = stack.method_7964() != null
                ? PaymentChatParser.stripColor(stack.method_7964().getString()).toLowerCase() : "";
        for (AhPageListing row : AhGuiIndexer.INSTANCE.lastPage()) {
            if (row == null || row.name == null) continue;
            if (PaymentChatParser.stripColor(row.name).toLowerCase().equals(name) && row.totalPrice > 0) {
                return row.totalPrice;
            }
        }
        return null;
    }
}
