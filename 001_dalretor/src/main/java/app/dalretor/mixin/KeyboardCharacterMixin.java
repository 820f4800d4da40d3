/*
 * Hooks the keyboard handler's character path just before it hands a typed character to the
 * current screen. That gives ScreenCharacterEvents a chance to consume the character first.
 */
package app.dalretor.mixin;

import app.dalretor.ScreenCharacterEvents;

import net.minecraft.class_11905;
import net.minecraft.class_309;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Routes typed characters through ScreenCharacterEvents before the current screen receives them. */
@Mixin(class_309.class)
public abstract class KeyboardCharacterMixin {
    @Shadow @Final private class_310 field_1678;

    @Inject(method = "method_1457",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_437;method_25400(Lnet/minecraft/class_11905;)Z"),
            cancellable = true)
    private void dalretor$character(long window, class_11905 event, CallbackInfo ci) {
        // A false result from dispatch cancels the rest of the handler method, so the screen never
        // receives that character.
        if (!ScreenCharacterEvents.dispatch(this.field_1678.field_1755, event)) ci.cancel();
    }
}
