/*
 * Runs ahead of the screen's static command-sending method. Commands that PaymentRuntime claims as
 * internal are handled here instead of being sent.
 */
package app.dalretor.mixin;

import app.dalretor.payments.PaymentRuntime;

import net.minecraft.class_437;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Handles the overlay's internal payment commands before they are sent as chat commands. */
@Mixin(class_437.class)
public abstract class PaymentClickMixin {
    @Inject(method = "method_71844", at = @At("HEAD"), cancellable = true)
    private static void dalretor$repayment(class_746 player, String command, class_437 parent,
                                           CallbackInfo ci) {
        // When internalCommand returns true, the target method is cancelled and the command is
        // never sent.
        if (PaymentRuntime.INSTANCE.internalCommand(command)) ci.cancel();
    }
}
