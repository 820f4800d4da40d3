/*
 * Hooks the end of the game's screen-setting method and passes each newly shown screen to
 * SilentOrderPlace.
 */
package app.dalretor.mixin;

import app.dalretor.market.SilentOrderPlace;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Notifies silent order placement whenever a screen is shown. */
@Mixin(class_310.class)
public class MinecraftDialogMixin {
    @Inject(method = "method_29970", at = @At("TAIL"))
    private void dalretor$silentPlace(class_437 screen, CallbackInfo ci) {
        // Casting through Object is needed because the mixin class is not statically a class_310.
        SilentOrderPlace.onScreenShown((class_310) (Object) this, screen);
    }
}
