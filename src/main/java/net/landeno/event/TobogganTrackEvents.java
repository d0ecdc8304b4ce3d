/*
 * Keeps the saved toboggan-track anchor records in step with the world, on the server only. When a
 * block that passes the anchor check is broken, a task runs one tick later. If the block is really
 * gone, that task drops its record from the saved data and syncs. When a chunk loads and the saved
 * data lists anchors in it, a next-tick task re-syncs motor shaft orientations for that chunk. It
 * also recreates missing block entities for anchors whose block is still an anchor. Both deferred
 * tasks are skipped when the work no longer applies.
 */
package net.landeno.event;

import java.util.List;

import net.landeno.aeronautics.TobogganConstraintManager;
import net.landeno.block.ModBlocks;
import net.landeno.block.TobogganTrackSavedData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

@EventBusSubscriber(modid = "landeno")
public final class TobogganTrackEvents {
    private TobogganTrackEvents() {
    }

    @SubscribeEvent
    public static void onTrackAnchorBroken(BlockEvent.BreakEvent event) {
        // BreakEvent fires before the block is removed and can still be cancelled, so the record
        // is not touched here; the check is deferred to the next tick.
        if (!(event.getLevel() instanceof ServerLevel level) || !ModBlocks.isTobogganTrackAnchor(event.getState())) {
            return;
        }
        // The lambda runs a tick later, so it keeps an immutable copy rather than a position that
        // could still change.
        BlockPos anchor = event.getPos().immutable();
        level.getServer().tell(new TickTask(level.getServer().getTickCount() + 1, () -> {
            // The break was cancelled, or an anchor stands here again, so the record stays.
            if (ModBlocks.isTobogganTrackAnchor(level.getBlockState(anchor))) {
                return;
            }
            TobogganTrackSavedData savedData = TobogganTrackSavedData.get(level);
            // Sync only when a record was actually removed, so unrelated breaks cost no network
            // traffic.
            if (savedData.removeAnchor(anchor)) {
                savedData.sync(level);
            }
        }));
    }

    @SubscribeEvent
    public static void addRenderersToExistingAnchors(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        ChunkPos chunkPos = event.getChunk().getPos();
        TobogganTrackSavedData savedData = TobogganTrackSavedData.get(level);
        List<Long> anchors = savedData.anchorsInChunk(chunkPos.x, chunkPos.z);
        // Chunks with no recorded anchors schedule nothing, which keeps ordinary chunk loading
        // cheap.
        if (anchors.isEmpty()) {
            return;
        }
        // Shutdown is checked here and again inside the task, because it can begin between
        // scheduling and running.
        if (TobogganConstraintManager.isShuttingDown()) {
            return;
        }
        level.getServer().tell(new TickTask(level.getServer().getTickCount() + 1, () -> {
            if (!TobogganConstraintManager.isShuttingDown()) {
                repairAnchorsInChunk(level, chunkPos.x, chunkPos.z);
            }
        }));
    }

    private static void repairAnchorsInChunk(ServerLevel level, int chunkX, int chunkZ) {
        TobogganTrackSavedData savedData = TobogganTrackSavedData.get(level);
        // The chunk may have unloaded during the one-tick delay; then there is nothing to repair.
        if (!level.hasChunk(chunkX, chunkZ)) {
            return;
        }
        savedData.syncMotorShaftOrientationsInChunk(level, chunkX, chunkZ);
        for (long serializedPos : savedData.anchorsInChunk(chunkX, chunkZ)) {
            BlockPos anchor = BlockPos.of(serializedPos);
            // Only fill gaps: skip anchors whose chunk is not loaded or that already have a block
            // entity.
            if (!level.hasChunkAt(anchor) || level.getBlockEntity(anchor) != null) {
                continue;
            }
            BlockState state = level.getBlockState(anchor);
            // The saved list can be stale; a position whose block is no longer an anchor gets no
            // block entity.
            if (!ModBlocks.isTobogganTrackAnchor(state)) {
                continue;
            }
            // Every matching anchor state gets its block entity from this one block's factory,
            // whichever anchor block it actually is.
            BlockEntity blockEntity = ModBlocks.SOMMERRODELBAHN_STRECKENPFEILER.get()
                    .newBlockEntity(anchor, state);
            if (blockEntity != null) {
                level.setBlockEntity(blockEntity);
            }
        }
    }
}
