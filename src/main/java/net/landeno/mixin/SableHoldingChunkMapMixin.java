/*
 * Hooks Sable's holding-chunk map so GondolaConstraintManager can repair or veto its operations.
 * Before each saveAll the manager repairs pointers against the container. Before snatchAndLoad two
 * manager checks may cancel the snatch. Before loadHoldingSubLevel a skipped sub-level is removed
 * from the UUID map, its loaded chunk's pointer list and storage instead of being loaded. After a
 * normal load the manager is told about it. The shadowed container and maps are the target
 * instance's own fields.
 */
package net.landeno.mixin;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel;
import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.util.UUID;

import net.landeno.aeronautics.GondolaConstraintManager;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SubLevelHoldingChunkMap.class, remap = false)
public abstract class SableHoldingChunkMapMixin {
	@Shadow
	@Final
	private ServerSubLevelContainer container;

	@Shadow
	@Final
	private Object2ObjectMap<UUID, HoldingSubLevel> allHoldingSubLevels;

	@Shadow
	@Final
	private Long2ObjectMap<SubLevelHoldingChunk> loadedHoldingChunks;

	/**
	 * Shadow stub: Mixin binds calls to the target's own setDirty, so this body never runs.
	 */
	@Shadow
	private void setDirty(ChunkPos chunkPos) {
		throw new AssertionError();
	}

	@Inject(method = "saveAll", at = @At("HEAD"), remap = false)
	private void landeno$repairStalePointersBeforeSave(CallbackInfo callback) {
		GondolaConstraintManager.repairStaleSablePointersBeforeSave(this.container);
	}

	@Inject(method = "snatchAndLoad", at = @At("HEAD"), cancellable = true, remap = false)
	private void landeno$skipBrokenSnatch(GlobalSavedSubLevelPointer pointer, UUID bodyId, CallbackInfo callback) {
		// A null pointer skips only the loaded-chunk check; the map-level check below still
		// receives it.
		if (pointer != null) {
			SubLevelHoldingChunk loadedHoldingChunk = this.loadedHoldingChunks.get(pointer.chunkPos().toLong());

			if (GondolaConstraintManager.shouldSkipMissingLoadedSableSnatch(this.container, loadedHoldingChunk, pointer, bodyId)) {
				callback.cancel();
				return;
			}
		}

		// The first check looks at the holding chunk already in memory at the pointer's position,
		// which is null when not loaded. This second check works on the map itself. Either one
		// returning true cancels the snatch.
		if (GondolaConstraintManager.shouldSkipBrokenSableSnatch((SubLevelHoldingChunkMap) (Object) this, pointer, bodyId)) {
			callback.cancel();
		}
	}

	@Inject(method = "loadHoldingSubLevel", at = @At("HEAD"), cancellable = true, remap = false)
	private void landeno$skipCollidingLandenoHoldingSubLevel(HoldingSubLevel holdingSubLevel, CallbackInfo callback) {
		// Short-circuit: the colliding-holding check runs only if the landeno check says not to
		// skip. Loading proceeds only when both return false.
		if (!GondolaConstraintManager.shouldSkipLandenoHoldingLoad(this.container, holdingSubLevel) &&
				!GondolaConstraintManager.shouldSkipCollidingSableHoldingLoad(this.container, holdingSubLevel)) {
			return;
		}

		// The chunk is marked dirty only when remove reports the local pointer was actually in its
		// list, so an unchanged chunk is not flagged for saving.
		this.allHoldingSubLevels.remove(holdingSubLevel.data().uuid());

		GlobalSavedSubLevelPointer pointer = holdingSubLevel.pointer();
		if (pointer != null) {
			SubLevelHoldingChunk loadedHoldingChunk = this.loadedHoldingChunks.get(pointer.chunkPos().toLong());
			if (loadedHoldingChunk != null && loadedHoldingChunk.getSubLevelPointers().remove(pointer.local())) {
				this.setDirty(pointer.chunkPos());
			}

			// Storage cleanup runs even when the holding chunk is not loaded in memory.
			GondolaConstraintManager.removeHoldingPointerFromStorage((SubLevelHoldingChunkMap) (Object) this, pointer);
		}

		// Cancelling at HEAD also prevents the TAIL hook below, so onSableHoldingSubLevelLoaded is
		// never called for a skipped sub-level.
		callback.cancel();
	}

	@Inject(method = "loadHoldingSubLevel", at = @At("TAIL"), remap = false)
	private void landeno$trackReloadedLandenoHoldingSubLevel(HoldingSubLevel holdingSubLevel, CallbackInfo callback) {
		GondolaConstraintManager.onSableHoldingSubLevelLoaded(this.container, holdingSubLevel);
	}
}
