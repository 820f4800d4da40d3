/*
 * Intercepts two sound-manager entry points while SilentOrderPlace is active: the immediate one,
 * which returns a result, and the delayed one. Sounds that mute() selects are dropped. The
 * immediate path gets a fixed result constant in place of playback, and the delayed path is
 * cancelled outright. Both paths use the same filter, so the two behave alike.
 */
package app.dalretor.mixin;

import app.dalretor.market.SilentOrderPlace;

import net.minecraft.class_1113;
import net.minecraft.class_1140;
import net.minecraft.class_1144;
import net.minecraft.class_3419;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Mutes UI and click sounds while silent order placement is active. */
@Mixin(class_1144.class)
public class SoundMuteMixin {
    @Inject(method = "method_4873", at = @At("HEAD"), cancellable = true)
    private void dalretor$muteSilentPlace(class_1113 sound,
            CallbackInfoReturnable<class_1140.class_11518> cir) {
        // Setting a return value cancels the method and returns that constant without playing the
        // sound.
        if (mute(sound)) cir.setReturnValue(class_1140.class_11518.field_60955);
    }

    @Inject(method = "method_4872", at = @At("HEAD"), cancellable = true)
    private void dalretor$muteSilentPlaceDelayed(class_1113 sound,
                                              int delay, CallbackInfo ci) {
        if (mute(sound)) ci.cancel();
    }

    /**
     * A sound matches when its category equals one specific source, or when its id path contains
     * "click" or starts with "ui.". For example, "ui.button.click" matches on both tests.
     */
    private static boolean mute(class_1113 sound) {
        if (!SilentOrderPlace.active() || sound == null) return false;
        class_3419 src = sound.method_4774();
        // The empty default lets a sound without an id still be matched by its category alone.
        String path = "";
        if (sound.method_4775() != null && sound.method_4775().method_12832() != null) {
            path = sound.method_4775().method_12832();
        }
        return src == class_3419.field_61058
                || path.contains("click") || path.startsWith("ui.");
    }
}
