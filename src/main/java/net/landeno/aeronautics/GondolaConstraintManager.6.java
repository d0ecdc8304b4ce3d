package net.landeno.aeronautics;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelTicketInfo;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.landeno.block.GondolaBlockEntity;
import net.landeno.block.GondolaTrack;
import net.landeno.block.LinkedCablewayTrack;
import net.landeno.block.ModBlocks;
import net.landeno.block.SeilbahnRadBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;

public final class GondolaConstraintManager {
    private static final Map<UUID, ActiveGondola> ACTIVE_GONDOLAS = new ConcurrentHashMap<>();
    private static final Set<ServerLevel> SAVING_LEVELS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> PENDING_RESTORES = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> CONVERTING_TO_STATIC_GONDOLAS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> REPORTED_STALE_POINTERS = ConcurrentHashMap.newKeySet();
    private static final Set<String> REPORTED_BROKEN_SABLE_SNATCHES = ConcurrentHashMap.newKeySet();

    private static final Logger LOGGER = LogUtils.getLogger();

    private static volatile boolean shuttingDown = false;

    private static boolean restoreVirtualGondola(ServerLevel level, UUID id, VirtualGondolaSavedData.VirtualGondolaData gondola, double distance, Vec3 cablePoint, BlockPos anchor) {
        // This list holds only the blocks placed by this call, so the rollback never touches
        // blocks that were already there.
        List<BlockPos> placedBlocks = new ArrayList<>();
        try {
            for (VirtualGondolaSavedData.CabinBlock block : gondola.cabin()) {
                BlockPos target = applyOffset(anchor, block.offset());
                BlockState state = NbtUtils.readBlockState(level.registryAccess().lookupOrThrow(Registries.BLOCK), block.state());
                // A failed placement throws so the catch block removes every cabin block placed so
                // far, instead of leaving half a cabin in the world.
                if (!level.setBlock(target, state, 3)) {
                    throw new IllegalStateException("Could not place virtual cabin block at " + target);
                }
                placedBlocks.add(target);
            }
            // This second pass runs only after every cabin block is placed, so each offset already
            // has its block and block entity before any saved block-entity data is loaded into it.
            for (VirtualGondolaSavedData.CabinBlock block : gondola.cabin()) {
                if (block.blockEntity() == null) {
                    continue;
                }
                BlockEntity blockEntity = level.getBlockEntity(applyOffset(anchor, block.offset()));
                if (blockEntity != null) {
                    blockEntity.loadWithComponents(block.blockEntity(), level.registryAccess());
                    blockEntity.setChanged();
                }
            }
            if (!(level.getBlockEntity(anchor) instanceof GondolaBlockEntity hanger)) {
                throw new IllegalStateException("Virtual cabin has no gondola hanger at " + anchor);
            }
            hanger.attach(gondola.firstWheel(), gondola.secondWheel(), gondola.side(), distance);
            hanger.clearVirtualMotion();
            hanger.setAssemblyOffsets(gondola.cabin().stream().map(VirtualGondolaSavedData.CabinBlock::offset).toList());
            hanger.sendData();
            level.sendBlockUpdated(anchor, hanger.getBlockState(), hanger.getBlockState(), 3);
            rememberStaticGondola(level, anchor);
            // In emergency recovery mode the cabin stays static and no physics assembly is queued.
            if (!isEmergencyGondolaRecoveryMode(level)) {
                queueStaticGondolaAssembly(level, anchor);
            }
            LOGGER.info("[Landeno] Restored virtual gondola " + id + " as a static cabin at " + anchor + (isEmergencyGondolaRecoveryMode(level) ? "; repair mode keeps it static." : "; physics will assemble after terrain streaming settles."));
            return true;
        } catch (Exception exception) {
            for (BlockPos placed : placedBlocks) {
                level.removeBlock(placed, false);
            }
            LOGGER.warn("[Landeno] Could not restore virtual gondola " + id + ": " + exception.getMessage());
            return false;
        }
    }

    public static void onChunkLoaded(ServerLevel level, ChunkAccess chunk) {
        // After shutdown starts, chunk loads trigger no restores or tickets.
        if (shuttingDown) {
            return;
        }
        if (chunk instanceof LevelChunk levelChunk) {
            boolean emergencyRepair = isEmergencyGondolaRecoveryMode(level);
            for (BlockEntity blockEntity : levelChunk.getBlockEntities().values()) {
                if (blockEntity instanceof GondolaBlockEntity gondola && gondola.isAttached()) {
                    // Repair mode clears the physics and virtual-motion state, so every attached
                    // gondola in the chunk is remembered as static.
                    if (emergencyRepair) {
                        gondola.clearPhysicsAssembled();
                        gondola.clearVirtualMotion();
                        gondola.sendData();
                    }
                    if (!gondola.isPhysicsAssembled()) {
                        rememberStaticGondola(level, gondola.getBlockPos());
                    }
                }
            }
            // In repair mode no static gondola restores are requested.
            if (emergencyRepair) {
                return;
            }
            if (isDistantStreamingAllowed(level) && isStaticGondolaRestoreAllowed(level)) {
                requestKnownStaticGondolaRestores(level);
            }
        }
    }

    public static void prepareGondolasForWorldSave(ServerLevel level) {
        // This guards against re-entry. If the level is already being prepared, add returns false
        // and the call does nothing. The finally block always clears the flag, even when the work
        // fails.
        if (!SAVING_LEVELS.add(level)) {
            return;
        }
        try {
            boolean hasActiveGondolas = false;
            for (ActiveGondola active : ACTIVE_GONDOLAS.values()) {
                if (active.level == level && !active.body.isRemoved()) {
                    hasActiveGondolas = true;
                    break;
                }
            }
            if (!hasActiveGondolas) {
                return;
            }
            // The loop runs over a snapshot, so it sees a fixed set of gondolas even if the map
            // changes while cabins are saved and checkpointed.
            for (ActiveGondola active : List.copyOf(ACTIVE_GONDOLAS.values())) {
                if (active.level != level || active.body.isRemoved()) {
                    continue;
                }
                saveActiveGondolaData(active);
                // Long.MIN_VALUE means the cabin was never checkpointed. It is tested first, so
                // the subtraction never runs on it and cannot overflow. A cabin checkpointed
                // within the last 1200 ticks is skipped. For example, a last checkpoint at tick
                // 4000 is skipped at tick 5000, because 5000 minus 4000 is 1000, which is less
                // than 1200.
                if (active.lastCabinCheckpointTick != Long.MIN_VALUE
                        && level.getGameTime() - active.lastCabinCheckpointTick
                        < 1200L) {
                    continue;
                }
                checkpointActiveCabin(active, false);
            }
        } catch (Exception exception) {
            LOGGER.warn("[Landeno] Could not refresh gondola storage pointers before saving: " + exception.getMessage());
        } finally {
            SAVING_LEVELS.remove(level);
        }
    }

    public static void convertGondolasToStaticForWorldExit(ServerLevel level) {
        int total = 0;
        int written = 0;
        for (ActiveGondola active : List.copyOf(ACTIVE_GONDOLAS.values())) {
            if (active.level != level || active.body.isRemoved()) {
                continue;
            }
            total++;
            saveActiveGondolaData(active);
            // A failed checkpoint leaves the previous checkpoint and the Sable body unchanged. It
            // is only logged.
            if (checkpointActiveCabin(active, false)) {
                written++;
                continue;
            }
            LOGGER.warn(
                    "World exit: no new cabin checkpoint for gondola {} (route loaded: {}); the previous checkpoint and the Sable body stay as they are.",
                    active.id,
                    getActiveRoute(active) != null
            );
        }
        if (total > 0) {
            LOGGER.info(
                    "World exit: {} active gondola(s) in {}, {} checkpoint(s) written, {} registered chunk(s); shutdown mode is on (no new tickets or chunk loads).",
                    total,
                    level.dimension().location(),
                    written,
                    GondolaSavedData.get(level).entries().size()
            );
        }
    }

    public static void refreshGondolasAfterClientChunkReset(ServerPlayer player) {
        // This returns early for a null player or a level that is not a server level.
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        for (ActiveGondola active : ACTIVE_GONDOLAS.values()) {
            if (active.level != level || active.body.isRemoved()) {
                continue;
            }
            // A handle that is no longer valid is dropped. Only handles that are null or still
            // valid are kept.
            if (active.handle != null && !active.handle.isValid()) {
                active.handle = null;
            }
        }
    }

    private static void convertActiveGondolaToStaticBlock(ServerLevel level, ServerSubLevelContainer container, ActiveGondola active, boolean simulateWhileParked) {
        // A position on a linked track is turned back into a plain two-wheel route with a side and
        // distance. linkedTrack is then cleared, so the rest of the method only deals with a
        // simple route.
        refreshLinkedTrack(active, getActiveRoute(active));
        LinkedCablewayTrack.Location linkedLocation = active.linkedTrack == null ? null
                : active.linkedTrack.locationAt(active.frameDistance);
        if (linkedLocation != null && linkedLocation.route() != null) {
            active.firstWheel = linkedLocation.route().first();
            active.secondWheel = linkedLocation.route().second();
            active.side = linkedLocation.side();
            active.distance = linkedLocation.distance();
            active.frameDistance = linkedLocation.distance();
            active.linkedTrack = null;
        }

        RouteWheels route = getActiveRoute(active);
        if (route == null) {
            saveActiveGondolaData(active);
            return;
        }

        SeilbahnRadBlockEntity first = route.first();
        SeilbahnRadBlockEntity second = route.second();
        List<BlockPos> supports = first.getSupportPositions();
        double firstStationLength = first.getStationLength();
        double secondStationLength = second.getStationLength();
        // frameDistance is used when it is finite; otherwise the method falls back to distance.
        double restoreDistance = Double.isFinite(active.frameDistance) ? active.frameDistance : active.distance;
        BlockPos restorePos = GondolaTrack.gondolaPosition(active.firstWheel, active.secondWheel, active.side, restoreDistance,
                supports, firstStationLength, secondStationLength);
        // Each early return here keeps the Sable body and writes its saved data, so the gondola is
        // still stored as a Sable body for this save.
        if (!isBlockChunkLoaded(level, restorePos)) {
            saveGondolaData(level, active.body, active.firstWheel, active.secondWheel, active.side, active.distance, active.bodyPoint);
            return;
        }

        Set<BlockPos> bodyBlocks = collectActiveBodyBlocks(active);
        // An empty body, or one with more than 2048 blocks, is not converted.
        if (bodyBlocks.isEmpty() || bodyBlocks.size() > 2048) {
            saveGondolaData(level, active.body, active.firstWheel, active.secondWheel, active.side, active.distance, active.bodyPoint);
            LOGGER.info("[Landeno] Could not convert gondola " + active.id + " to static cabin blocks because its Sable body has "
                    + bodyBlocks.size() + " block(s); keeping Sable storage for this save.");
            return;
        }

        BlockPos sourceAnchor = findBodyGondolaAnchor(active, bodyBlocks);
        if (sourceAnchor == null) {
            saveGondolaData(level, active.body, active.firstWheel, active.secondWheel, active.side, active.distance, active.bodyPoint);
            LOGGER.info("[Landeno] Could not convert gondola " + active.id + " to static cabin blocks because the moving body has no gondola hanger block.");
            return;
        }
        // Every target cell must be loaded and air before anything is moved. This makes the
        // conversion all or nothing rather than a partial move.
        if (!canRestoreBodyBlocks(level, bodyBlocks, sourceAnchor, restorePos)) {
            saveGondolaData(level, active.body, active.firstWheel, active.secondWheel, active.side, active.distance, active.bodyPoint);
            return;
        }

        // The offsets are taken relative to the source anchor before the move, while the blocks
        // still sit at their body positions.
        List<BlockPos> assemblyOffsets = new ArrayList<>(bodyBlocks.size());
        for (BlockPos bodyBlock : bodyBlocks) {
            assemblyOffsets.add(relativeOffset(sourceAnchor, bodyBlock));
        }

        try {
            SubLevelAssemblyHelper.moveBlocks(level,
                    new SubLevelAssemblyHelper.AssemblyTransform(sourceAnchor, restorePos, 0, Rotation.NONE, level),
                    bodyBlocks);
        } catch (Exception exception) {
            saveGondolaData(level, active.body, active.firstWheel, active.secondWheel, active.side, active.distance, active.bodyPoint);
            LOGGER.warn("[Landeno] Could not move gondola cabin blocks out of Sable body " + active.id + ": " + exception.getMessage());
            return;
        }

        Direction facing = facingForRoute(active.firstWheel, active.secondWheel);
        BlockState gondolaState = level.getBlockState(restorePos);
        // If the block at the restore position is not a gondola after the move, a default gondola
        // is placed there. Its facing is then set to match the route direction.
        if (!gondolaState.is(ModBlocks.GONDOLA.get())) {
            gondolaState = ModBlocks.GONDOLA.get().defaultBlockState();
            level.setBlock(restorePos, gondolaState, 3);
        }
        if (gondolaState.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            gondolaState = gondolaState.setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
            level.setBlock(restorePos, gondolaState, 3);
        }
        if (level.getBlockEntity(restorePos) instanceof GondolaBlockEntity gondola) {
            gondola.attach(active.firstWheel, active.secondWheel, active.side, restoreDistance);
            // When simulateWhileParked is set, the parked cabin goes on moving virtually at the
            // first wheel's speed, starting from the current game tick.
            if (simulateWhileParked) {
                gondola.beginVirtualMotion(first.getSpeed(), level.getGameTime());
            }
            gondola.clearPhysicsAssembled();
            gondola.setAssemblyOffsets(assemblyOffsets);
            gondola.sendData();
            level.sendBlockUpdated(restorePos, gondolaState, gondolaState, 3);
        } else {
            saveGondolaData(level, active.body, active.firstWheel, active.secondWheel, active.side, active.distance, active.bodyPoint);
            return;
        }
        rememberStaticGondola(level, restorePos);

        // The legacy force-load ticket is dropped before the body is removed.
        dropLegacyCommandForceLoadTicket(level, container, active.body);
        // While removeSubLevel runs, the id is in this set, so removal handling can tell a static
        // conversion apart from a real loss. The finally block always takes it out again.
        CONVERTING_TO_STATIC_GONDOLAS.add(active.id);
        try {
            container.removeSubLevel(active.body, SubLevelRemovalReason.REMOVED);
        } catch (Exception exception) {
            LOGGER.warn("[Landeno] Could not remove Sable body after static gondola conversion for " + active.id + ": " + exception.getMessage());
        } finally {
            CONVERTING_TO_STATIC_GONDOLAS.remove(active.id);
        }
        active.handle = null;
        // The two-argument remove only drops the entry if it still maps to this exact instance, so
        // a newer registration under the same id survives.
        ACTIVE_GONDOLAS.remove(active.id, active);
        GondolaSavedData.get(level).remove(active.id);
        PENDING_RESTORES.remove(active.id);
        REPORTED_STALE_POINTERS.remove(active.id);
        markSableTicketsDirty(level);
        LOGGER.info("[Landeno] Converted active gondola " + active.id + " to a normal block for world save; physics will assemble after the next join.");
    }

    private static Set<BlockPos> collectActiveBodyBlocks(ActiveGondola active) {
        Set<BlockPos> blocks = new LinkedHashSet<>();
        for (PlotChunkHolder holder : active.body.getPlot().getLoadedChunks()) {
            LevelChunk chunk = holder.getChunk();
            BoundingBox3ic bounds = holder.getBoundingBox();
            if (chunk == null || bounds == null) {
                continue;
            }
            int chunkMinX = chunk.getPos().getMinBlockX();
            int chunkMinZ = chunk.getPos().getMinBlockZ();
            // x and z in the bounds are relative to the chunk and get added to the chunk's minimum
            // block, while y is used as is. For example, a chunk minimum X of 32 with x = 3 gives
            // block X 35.
            for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
                for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                    for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                        BlockPos pos = new BlockPos(chunkMinX + x, y, chunkMinZ + z);
                        if (!active.level.getBlockState(pos).isAir()) {
                            blocks.add(pos);
                        }
                    }
                }
            }
        }
        return blocks;
    }

    private static BlockPos findBodyGondolaAnchor(ActiveGondola active, Set<BlockPos> bodyBlocks) {
        BlockPos center = active.body.getPlot().getCenterBlock();
        // The plot centre is preferred as the anchor. Otherwise the first gondola block in the
        // set's insertion order is used.
        if (bodyBlocks.contains(center) && active.level.getBlockState(center).is(ModBlocks.GONDOLA.get())) {
            return center;
        }
        for (BlockPos pos : bodyBlocks) {
            if (active.level.getBlockState(pos).is(ModBlocks.GONDOLA.get())) {
                return pos;
            }
        }
        return null;
    }

    private static boolean canRestoreBodyBlocks(ServerLevel level, Set<BlockPos> bodyBlocks, BlockPos sourceAnchor, BlockPos restorePos) {
        for (BlockPos bodyBlock : bodyBlocks) {
            BlockPos target = translateBodyBlock(bodyBlock, sourceAnchor, restorePos);
            if (!isBlockChunkLoaded(level, target)) {
                LOGGER.info("[Landeno] Could not convert gondola cabin to static blocks at " + restorePos
                        + " because target chunk for " + target + " is not loaded.");
                return false;
            }
            BlockState existingState = level.getBlockState(target);
            if (!existingState.isAir()) {
                LOGGER.info("[Landeno] Could not convert gondola cabin to static blocks at " + restorePos
                        + " because target position " + target + " is blocked by " + existingState.getBlock());
                return false;
            }
        }
        return true;
    }

    private static BlockPos translateBodyBlock(BlockPos bodyBlock, BlockPos sourceAnchor, BlockPos restorePos) {
        // The block keeps its offset from the anchor. For example, an anchor at (10,64,10), a body
        // block at (11,65,10) and a restore position at (100,70,50) give (101,71,50).
        return restorePos.offset(bodyBlock.getX() - sourceAnchor.getX(), bodyBlock.getY() - sourceAnchor.getY(), bodyBlock.getZ() - sourceAnchor.getZ());
    }

    public static void sanitizeLoadedSableTickets(ServerSubLevelContainer container, Map<UUID, SubLevelTicketInfo> tickets, boolean markTicketsDirty) {
        if (container == null || tickets.isEmpty()) {
            return;
        }
        Map<UUID, GondolaSavedData.GondolaData> savedGondolas = GondolaSavedData.get(container.getLevel()).entries();
        boolean changed = false;
        int savedGondolaEntries = 0;
        int stalePointerEntries = 0;
        var iterator = tickets.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            SubLevelTicketInfo info = entry.getValue();
            if (info == null) {
                continue;
            }
            GondolaSavedData.GondolaData savedData = savedGondolas.get(entry.getKey());
            boolean savedGondola = savedData != null;
            // The ticket is kept when the saved gondola has preserveSableBody set.
            if (savedData != null && savedData.preserveSableBody()) {
                // Saved gondolas that keep their Sable body also keep their ticket.
                continue;
            }
            boolean stalePointer = hasBrokenStoredPointer(container, entry.getKey(), info);
            if (!savedGondola && !stalePointer) {
                continue;
            }
            changed = true;
            // This removes the entry from the caller's tickets map itself, so Sable never preloads
            // it.
            iterator.remove();
            if (savedGondola) {
                savedGondolaEntries++;
            } else {
                stalePointerEntries++;
            }
        }
        if (changed) {
            LOGGER.info("[Landeno] Ignored Sable preload ticket entries before world load (saved gondolas: " + savedGondolaEntries + ", stale pointers: " + stalePointerEntries + "); Landeno will rebuild saved gondolas safely after normal chunks load.");
            if (markTicketsDirty) {
                markSableTicketsDirty(container.getLevel());
            }
        }
    }

    public static boolean shouldSkipBrokenSableSnatch(SubLevelHoldingChunkMap holdingChunkMap, GlobalSavedSubLevelPointer pointer, UUID bodyId) {
        if (holdingChunkMap == null || pointer == null || bodyId == null) {
            return false;
        }
        try {
            if (isStoredPointerForBody(holdingChunkMap.getStorage(), pointer, bodyId)) {
                return false;
            }
        } catch (Exception exception) {
            return false;
        }
        // The key combines the body and the pointer, so each broken pair is logged only once for
        // as long as the set lives.
        String reportKey = bodyId + "@" + pointer;
        if (REPORTED_BROKEN_SABLE_SNATCHES.add(reportKey)) {
            LOGGER.info("[Landeno] Skipped broken Sable sub-level preload for " + bodyId + " at " + pointer + "; the stored body is missing at that pointer.");
        }
        return true;
    }

    public static boolean shouldSkipMissingLoadedSableSnatch(ServerSubLevelContainer container, SubLevelHoldingChunk holdingChunk, GlobalSavedSubLevelPointer pointer, UUID bodyId) {
        if (container == null || holdingChunk == null || pointer == null || bodyId == null) {
            return false;
        }
        // Only bodies that Landeno has saved as gondolas are considered. Any other body is left
        // to Sable.
        if (GondolaSavedData.get(container.getLevel()).get(bodyId) == null) {
            return false;
        }
        for (HoldingSubLevel holdingSubLevel : holdingChunk.getLoadedHoldingSubLevels()) {
            if (holdingSubLevel != null && holdingSubLevel.data() != null && bodyId.equals(holdingSubLevel.data().uuid())) {
                return false;
            }
        }
        String reportKey = bodyId + "@" + pointer;
        if (REPORTED_BROKEN_SABLE_SNATCHES.add(reportKey)) {
            LOGGER.info("[Landeno] Skipped stale Sable snatch for " + bodyId + " at " + pointer + "; the loaded holding chunk no longer contains that body.");
        }
        return true;
    }

    private record RouteWheels(SeilbahnRadBlockEntity first, SeilbahnRadBlockEntity second) {
    }
}
