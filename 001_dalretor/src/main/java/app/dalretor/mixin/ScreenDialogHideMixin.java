/*
 * Cancels background drawing for any screen that SilentOrderPlace currently wants hidden, at the
 * start of the target method.
 */
package app.dalretor.mixin;

import app.dalretor.market.SilentOrderPlace;

import net.minecraft.class_332;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips screen background rendering while silent order placement suppresses painting. */
@Mixin(class_437.class)
public class ScreenDialogHideMixin {
    @Inject(method = "method_47413", at = @At("HEAD"), cancellable = true)
    private void dalretor$hideSilentDialog(class_332 graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // The screen instance is passed along so SilentOrderPlace can decide per screen. The
        // method's other drawing runs only when suppressPaint returns false.
        if (SilentOrderPlace.suppressPaint((class_437) (Object) this)) ci.cancel();
    }
}
