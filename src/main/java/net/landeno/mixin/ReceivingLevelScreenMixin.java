/*
 * Skips the loading-terrain screen's whole tick while ClientJoinHold.shouldHold() returns true, so
 * none of the screen's per-tick logic runs and it stays up until the hold clears.
 */
package net.landeno.mixin;

import net.landeno.client.ClientJoinHold;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ReceivingLevelScreen.class)
public abstract class ReceivingLevelScreenMixin {
	@Inject(method = "tick", at = @At("HEAD"), cancellable = true)
	private void landeno$holdWhileVehiclesSettle(CallbackInfo callback) {
		if (ClientJoinHold.shouldHold()) {
			callback.cancel();
		}
	}
}
