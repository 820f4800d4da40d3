/*
 * Cancels the mouse handler's grab method at its start whenever the host auction HUD asks for the
 * cursor to stay free.
 */
package app.dalretor.mixin;

import app.dalretor.auction.HostAuctionHud;

import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Keeps the cursor released while the auction HUD blocks mouse grabbing. */
@Mixin(class_312.class)
public class MouseGrabMixin {
    @Inject(method = "method_1612", at = @At("HEAD"), cancellable = true)
    private void dalretor$keepCursorForAuctionWin(CallbackInfo ci) {
        // Cancelling at HEAD skips the whole grab.
        if (HostAuctionHud.INSTANCE.blockMouseGrab()) ci.cancel();
    }
}
