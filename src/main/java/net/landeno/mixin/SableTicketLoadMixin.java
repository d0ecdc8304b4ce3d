/*
 * Runs the gondola and toboggan ticket sanitizers over Sable ticket maps at two points. The first
 * is the map handed to loadTickets, before Sable processes it. The second is the container's own
 * allTickets map, before force-loaded sub-levels are loaded. The flag passed is false for the
 * incoming map and true for the stored one; what it changes is decided inside the managers.
 */
package net.landeno.mixin;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelTicketInfo;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.util.UUID;

import net.landeno.aeronautics.GondolaConstraintManager;
import net.landeno.aeronautics.TobogganConstraintManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerSubLevelContainer.class, remap = false)
public abstract class SableTicketLoadMixin {
	@Shadow
	@Final
	private Object2ObjectMap<UUID, SubLevelTicketInfo> allTickets;

	@Inject(method = "loadTickets", at = @At("HEAD"), remap = false)
	private void landeno$ignoreOldGondolaCommandTickets(Object2ObjectMap<UUID, SubLevelTicketInfo> tickets, CallbackInfo callback) {
		// Gondola runs before toboggan at both hooks, so the toboggan sanitizer sees the map as
		// the gondola one left it.
		GondolaConstraintManager.sanitizeLoadedSableTickets((ServerSubLevelContainer) (Object) this, tickets, false);
		TobogganConstraintManager.sanitizeLoadedSableTickets((ServerSubLevelContainer) (Object) this, tickets, false);
	}

	@Inject(method = "loadForceLoadedSubLevels", at = @At("HEAD"), remap = false)
	private void landeno$sanitizeTicketsBeforeSableForceLoad(CallbackInfo callback) {
		// allTickets is shadowed, so this is the container's own field, not the map given earlier
		// to loadTickets.
		GondolaConstraintManager.sanitizeLoadedSableTickets((ServerSubLevelContainer) (Object) this, this.allTickets, true);
		TobogganConstraintManager.sanitizeLoadedSableTickets((ServerSubLevelContainer) (Object) this, this.allTickets, true);
	}
}
