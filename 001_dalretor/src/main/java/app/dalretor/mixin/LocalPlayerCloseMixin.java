package app.dalretor.mixin;

import app.dalretor.market.AhSearchOverlay;

import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Keeps the container open while the auction search overlay asks for it. */
@Mixin(class_746.class)
public class LocalPlayerCloseMixin {
    @Inject(method = "method_3137", at = @At("HEAD"), cancellable = true)
    private void dalretor$keepAuctionOpen(CallbackInfo ci) {
        // Cancelling at HEAD skips the whole close method while the overlay asks to keep the menu
        // open.
        if (AhSearchOverlay.keepMenuOpen()) ci.cancel();
    }
}
