package net.landeno.aeronautics;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.landeno.block.GondolaBlockEntity;
import net.landeno.block.GondolaTrack;
import net.landeno.block.ModBlocks;
import net.landeno.block.SeilbahnRadBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;

public final class GondolaConstraintManager {

    /**
     * Upper bound, in radians, on how far the cabin may swing about its cable anchor in normal
     * running; createStaticAnchor builds the constraint with it and records it as the current
     * limit.
     */
    private static final double NORMAL_MAX_SWING_ANGLE = Math.toRadians(50.0);
    /**
     * Live gondolas keyed by the UUID of their physics body. The key changes when a body is
     * rebound after a merge, so the entry is removed under the old id and put under the new one.
     */
    private static final Map<UUID, ActiveGondola> ACTIVE_GONDOLAS = new ConcurrentHashMap<>();
    /**
     * Levels that already carry the removal observer. Set.add returning false is what keeps a
     * level from getting a second observer.
     */
    private static final Set<ServerLevel> OBSERVED_LEVELS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> PENDING_RESTORES = ConcurrentHashMap.newKeySet();
    /**
     * Body ids being turned back into static blocks. The removal observer ignores these so an
     * intended conversion is not treated as a lost body.
     */
    private static final Set<UUID> CONVERTING_TO_STATIC_GONDOLAS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> REPORTED_STALE_POINTERS = ConcurrentHashMap.newKeySet();
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Set<UUID> LOST_BODIES = ConcurrentHashMap.newKeySet();
    /**
     * Count of checkpoint rebuilds per removed body id. Past three attempts the body is released
     * and no longer rebuilt from its checkpoint.
     */
    private static final Map<UUID, Integer> REMOVED_BODY_RECOVERIES =
            new ConcurrentHashMap<>();

    private static final Map<ServerLevel, Long> RESTORE_NOT_BEFORE = new ConcurrentHashMap<>();
    private static final Map<ServerLevel, Long> DISTANT_STREAMING_NOT_BEFORE =
            new ConcurrentHashMap<>();

    /**
     * Schedules the restore checks after a world join. A null level does nothing. In
     * emergency-repair mode only the virtual restore check runs, 60 ticks later, and no distant
     * streaming is scheduled.
     */
    public static void beginWorldJoinRestore(ServerLevel level) {
        if (level == null) return;

        if (isEmergencyGondolaRecoveryMode(level)) {
            LOGGER.info("[Landeno] Gondola emergency-repair mode is active; restoring saved cabins only as static blocks.");
            schedule(level, 60, () -> requestVirtualGondolaRestoreCheck(level));
            return;
        }

        // merge with Math::max only ever pushes the restore gate later, so a second join cannot
        // shorten a wait that is already running.
        RESTORE_NOT_BEFORE.merge(
                level, level.getGameTime() + 200L, Math::max);

        long dueTime = level.getGameTime() + 200L;
        // putIfAbsent doubles as a once-per-level latch. Only the first join for a level schedules
        // the 60- and 200-tick checks; later joins return early. This entry is never cleared here.
        Long previous =
                DISTANT_STREAMING_NOT_BEFORE.putIfAbsent(level, dueTime);
        if (previous != null) return;

        schedule(level, 60,
                () -> requestVirtualGondolaRestoreCheck(level, true));

        // At tick 200 the distant-streaming gate is checked again before the nearby static restore
        // runs, because isDistantStreamingAllowed may still refuse.
        schedule(level, 200, () -> {
            if (isDistantStreamingAllowed(level)) {
                requestNearbyStaticGondolaRestoreCheck(level);
            }
        });
    }

    /**
     * Convenience overload that passes NaN as the bridge distance.
     */
    public static UUID assembleGondola(
            ServerLevel level, BlockPos gondolaPos, Vec3 anchorWorld,
            BlockPos firstWheel, BlockPos secondWheel, int side,
            double distance, Player player) {
        return assembleGondola(level, gondolaPos, anchorWorld,
                firstWheel, secondWheel, side, distance, Double.NaN, player);
    }

    /**
     * Turns the placed gondola blocks into a Sable physics body hung on the cable. Returns the
     * body UUID, or null if the cabin chunks are not loaded or any step throws. The static anchor
     * is built five ticks later rather than here.
     */
    public static UUID assembleGondola(
            ServerLevel level, BlockPos gondolaPos, Vec3 anchorWorld,
            BlockPos firstWheel, BlockPos secondWheel, int side,
            double distance, double bridgeDistance, Player player) {
        try {
            ServerSubLevelContainer container =
                    SubLevelContainer.getContainer(level);
            registerRemovalObserver(level, container);

            AssemblyBlockSelection assemblyBlocks =
                    selectGondolaAssemblyBlocks(level, gondolaPos);
            // A null selection means a stored offset lay in an unloaded chunk, or the hanger was
            // missing. The player sees "not loaded" instead of a failure message.
            if (assemblyBlocks == null) {
                if (player != null) {
                    player.displayClientMessage(Component.translatable(
                            "message.landeno.gondola_cabin_not_loaded"),
                            true);
                }
                return null;
            }
            // The block entity is flagged before assembly. The catch block clears the flag if
            // anything below throws.
            if (level.getBlockEntity(gondolaPos) instanceof
                    GondolaBlockEntity gondola) {
                gondola.markPhysicsAssembled();
            }
            ServerSubLevel body = SubLevelAssemblyHelper.assembleBlocks(
                    level, gondolaPos,
                    assemblyBlocks.blocks(), assemblyBlocks.boundingBox());
            if (body == null) {
                throw new IllegalStateException(
                        "Sable returned no gondola sublevel");
            }

            // Hanger attachment point, taken as the top-centre of the block two above its origin,
            // for example (10,64,-3) → (10.5,66.0,-2.5). It is converted into body-local
            // coordinates so it moves with the body.
            Vector3d gondolaTop = new Vector3d(
                    gondolaPos.getX() + 0.5,
                    gondolaPos.getY() + 2.0,
                    gondolaPos.getZ() + 0.5);
            Vector3d bodyPoint = body.logicalPose()
                    .transformPositionInverse(gondolaTop, new Vector3d());
            ActiveGondola active = new ActiveGondola(
                    level, body, firstWheel, secondWheel,
                    side, distance, bodyPoint, anchorWorld);
            // NaN here means no bridge distance was supplied.
            active.pendingBridgeDistance = bridgeDistance;

            RouteWheels initialRoute = getRouteWheels(
                    level, firstWheel, secondWheel);
            // If either wheel is not loaded, the tangent falls back to the plain two-wheel form
            // without support positions or station lengths.
            Vec3 initialTangent = initialRoute == null
                    ? GondolaTrack.tangentAt(firstWheel, secondWheel,
                    side, distance)
                    : GondolaTrack.tangentAt(
                    firstWheel, secondWheel, side, distance,
                    initialRoute.first().getSupportPositions(),
                    initialRoute.first().getStationLength(),
                    initialRoute.second().getStationLength());
            snapBodyToCable(active, anchorWorld, initialTangent);

            // Saved data is written before the gondola joins ACTIVE_GONDOLAS and before the
            // checkpoint is taken.
            saveGondolaData(level, body, firstWheel, secondWheel,
                    side, distance, bodyPoint, false);
            ACTIVE_GONDOLAS.put(body.getUniqueId(), active);
            checkpointActiveCabin(active, false);

            schedule(level, 5,
                    () -> createStaticAnchor(active, player, 0));

            if (player != null) {
                player.displayClientMessage(Component.translatable(
                        "message.landeno.gondola_assembled"), true);
            }
            return body.getUniqueId();
        } catch (Exception exception) {
            LOGGER.warn(
                    "[Landeno] Gondola assembly failed: "
                            + exception.getMessage());
            LOGGER.error("Gondola assembly failed", exception);
            if (level.getBlockEntity(gondolaPos) instanceof
                    GondolaBlockEntity gondola) {
                gondola.clearPhysicsAssembled();
            }
            if (player != null) {
                player.displayClientMessage(Component.translatable(
                        "message.landeno.gondola_assembly_failed"),
                        true);
            }
            return null;
        }
    }

    /**
     * Chooses which blocks become the body. Stored offsets win when present. Otherwise it
     * flood-fills at most 512 connected blocks. On any failure or out-of-envelope result it falls
     * back to the hanger block alone, so terrain or station blocks are never pulled in.
     */
    private static AssemblyBlockSelection selectGondolaAssemblyBlocks(
            ServerLevel level, BlockPos gondolaPos) {
        if (level.getBlockEntity(gondolaPos) instanceof GondolaBlockEntity gondola) {
            List<BlockPos> storedOffsets = gondola.getAssemblyOffsets();
            if (!storedOffsets.isEmpty()) {
                return selectStoredOffsetAssemblyBlocks(level, gondolaPos,
                        storedOffsets);
            }
            SubLevelAssemblyHelper.GatherResult gathered =
                    SubLevelAssemblyHelper.gatherConnectedBlocks(
                            gondolaPos, level, 512,
                            (fromPos, fromState, toPos, toState, direction) ->
                                    isValidGondolaCabinConnection(level, gondolaPos,
                                            fromPos, fromState, toPos, toState,
                                            direction));
            // A gather result is used only if it succeeded, is non-empty, contains the hanger
            // itself, and has bounds inside the cabin envelope.
            if (gathered != null
                    && gathered.assemblyState()
                    == SubLevelAssemblyHelper.GatherResult.State.SUCCESS
                    && gathered.blocks() != null
                    && !gathered.blocks().isEmpty()
                    && gathered.blocks().contains(gondolaPos)
                    && isSaneCabinBounds(gondolaPos, gathered.boundingBox())) {
                return new AssemblyBlockSelection(
                        new LinkedHashSet<>(gathered.blocks()),
                        gathered.boundingBox());
            }
            if (gathered != null
                    && gathered.assemblyState()
                    != SubLevelAssemblyHelper.GatherResult.State.SUCCESS) {
                LOGGER.info("[Landeno] Gondola cabin auto-gather at "
                        + gondolaPos + " returned " +
                        gathered.assemblyState()
                        + "; assembling only the hanger to avoid pulling "
                        + "terrain/station blocks.");
            }
            return singleGondolaBlockSelection(gondolaPos);
        }
        return singleGondolaBlockSelection(gondolaPos);
    }

    /**
     * Rebuilds the cabin from offsets relative to the hanger. Any unloaded offset aborts with null
     * rather than building a partial cabin. Disallowed blocks are skipped silently. There is no
     * envelope check on this path.
     */
    private static AssemblyBlockSelection selectStoredOffsetAssemblyBlocks(
            ServerLevel level, BlockPos gondolaPos, List<BlockPos> storedOffsets) {
        Set<BlockPos> blocks = new LinkedHashSet<>();
        for (BlockPos offset : storedOffsets) {
            BlockPos pos = applyOffset(gondolaPos, offset);
            if (!isBlockChunkLoaded(level, pos)) {
                return null;
            }
            BlockState state = level.getBlockState(pos);
            if (!isAllowedStoredGondolaCabinBlock(level, gondolaPos, pos, state)) {
                continue;
            }
            blocks.add(pos);
        }
        BlockState gondolaState = level.getBlockState(gondolaPos);
        // The hanger is added even if its stored offset was filtered out. If it is air, the result
        // is null.
        if (!gondolaState.isAir()) {
            blocks.add(gondolaPos);
        }
        if (blocks.isEmpty() || !blocks.contains(gondolaPos)) {
            return null;
        }
        return new AssemblyBlockSelection(blocks, BoundingBox3i.from(blocks));
    }

    private static AssemblyBlockSelection singleGondolaBlockSelection(
            BlockPos gondolaPos) {
        return new AssemblyBlockSelection(
                Set.of(gondolaPos),
                new BoundingBox3i(gondolaPos, gondolaPos));
    }

    private static boolean isValidGondolaCabinConnection(
            ServerLevel level, BlockPos gondolaPos,
            BlockPos fromPos, BlockState fromState,
            BlockPos toPos, BlockState toState, Direction direction) {
        return direction != null
                && isAllowedGondolaCabinBlock(
                level, gondolaPos, fromPos, fromState)
                && isAllowedGondolaCabinBlock(
                level, gondolaPos, toPos, toState);
    }

    /**
     * Rules for the flood fill: not air, inside the envelope, not a wheel or support block, no
     * gondola block other than this hanger, and not unbreakable (a negative destroy speed is
     * rejected).
     */
    private static boolean isAllowedGondolaCabinBlock(
            ServerLevel level, BlockPos gondolaPos, BlockPos pos,
            BlockState state) {
        if (state.isAir()
                || !isWithinCabinEnvelope(gondolaPos, pos)) {
            return false;
        }
        if (state.is(ModBlocks.SEILBAHN_RAD.get())
                || state.is(ModBlocks.CABLEWAY_SUPPORT.get())
                || state.is(ModBlocks.PONDER_SEILBAHN_RAD.get())) {
            return false;
        }
        if (state.is(ModBlocks.GONDOLA.get())
                && !pos.equals(gondolaPos)) {
            return false;
        }
        return state.getDestroySpeed(level, pos) >= 0.0F;
    }

    private static boolean isAllowedStoredGondolaCabinBlock(
            ServerLevel level, BlockPos gondolaPos, BlockPos pos,
            BlockState state) {
        if (state.isAir()) {
            return false;
        }
        if (state.is(ModBlocks.SEILBAHN_RAD.get())
                || state.is(ModBlocks.CABLEWAY_SUPPORT.get())
                || state.is(ModBlocks.PONDER_SEILBAHN_RAD.get())) {
            return false;
        }
        if (state.is(ModBlocks.GONDOLA.get())
                && !pos.equals(gondolaPos)) {
            return false;
        }
        return state.getDestroySpeed(level, pos) >= 0.0F;
    }

    /**
     * The box is ±6 blocks in X and Z, from 10 below up to 4 above the hanger. Y is signed because
     * the cabin hangs below the hanger.
     */
    private static boolean isWithinCabinEnvelope(
            BlockPos gondolaPos, BlockPos pos) {
        int dx = Math.abs(pos.getX() - gondolaPos.getX());
        int dy = pos.getY() - gondolaPos.getY();
        int dz = Math.abs(pos.getZ() - gondolaPos.getZ());
        return dx <= 6 && dz <= 6 && dy <= 4 && dy >= -10;
    }

    /**
     * Checking only the min and max corners is enough, because the envelope is an axis-aligned box
     * and any box whose two corners lie inside it lies wholly inside it.
     */
    private static boolean isSaneCabinBounds(
            BlockPos gondolaPos, BoundingBox3i bounds) {
        return bounds != null
                && isWithinCabinEnvelope(gondolaPos,
                new BlockPos(bounds.minX(), bounds.minY(),
                        bounds.minZ()))
                && isWithinCabinEnvelope(gondolaPos,
                new BlockPos(bounds.maxX(), bounds.maxY(),
                        bounds.maxZ()));
    }

    private static BlockPos applyOffset(BlockPos origin, BlockPos offset) {
        return origin.offset(offset.getX(), offset.getY(), offset.getZ());
    }

    private static BlockPos relativeOffset(BlockPos origin, BlockPos pos) {
        return new BlockPos(
                pos.getX() - origin.getX(),
                pos.getY() - origin.getY(),
                pos.getZ() - origin.getZ());
    }

    /**
     * Installs the observer at most once per level. Only removals with reason REMOVED are handled;
     * other reasons are ignored.
     */
    private static void registerRemovalObserver(
            ServerLevel level, ServerSubLevelContainer container) {
        if (level == null || container == null
                || !OBSERVED_LEVELS.add(level)) return;
        container.addObserver(new SubLevelObserver() {
            @Override
            public void onSubLevelRemoved(
                    SubLevel removedBody,
                    SubLevelRemovalReason reason) {
                if (!(removedBody instanceof ServerSubLevel serverBody)
                        || reason != SubLevelRemovalReason.REMOVED)
                    return;
                UUID bodyId = serverBody.getUniqueId();
                if (bodyId == null) return;
                if (CONVERTING_TO_STATIC_GONDOLAS.contains(bodyId)) return;
                ActiveGondola active = ACTIVE_GONDOLAS.get(bodyId);

                if (active != null) {
                    LOGGER.info(
                            "[Landeno] Sable removed gondola body "
                                    + bodyId + " (distance "
                                    + String.format("%.1f",
                                    active.distance)
                                    + ") at " + serverBody.logicalPose()
                                    .position()
                                    + ", linear velocity "
                                    + serverBody.latestLinearVelocity
                                    + ".");
                    // A body the player dismantled is dropped together with its recovery records
                    // and is never re-adopted.
                    if (active.manuallyDismantled) {
                        discardGondolaRecoveryRecords(level, bodyId);
                        ACTIVE_GONDOLAS.remove(bodyId, active);
                        return;
                    }
                    // The handle is cleared and adoption is delayed one tick, so that a body
                    // produced by a physics merge can be found before the gondola is written off.
                    active.handle = null;
                    schedule(level, 1, () -> tryAdoptJoinedGondolaBody(
                            level, bodyId, active));
                    return;
                }

                // A removed body that is not active but still has saved data is deleted for good,
                // so it will not respawn.
                GondolaSavedData data =
                        GondolaSavedData.get(level);
                if (data.get(bodyId) == null) return;
                data.remove(bodyId);
                PENDING_RESTORES.remove(bodyId);
                REPORTED_STALE_POINTERS.remove(bodyId);
                markSableTicketsDirty(level);
                LOGGER.info(
                        "[Landeno] Removed saved gondola data for deleted "
                                + "Sable body " + bodyId
                                + "; it will not respawn automatically.");
            }
        });
    }

    /**
     * After a removal, looks for a live body containing a gondola block that no other gondola
     * tracks, and rebinds to it. The guard stops the rebind if the old body is alive again or the
     * map entry has since changed.
     */
    private static void tryAdoptJoinedGondolaBody(
            ServerLevel level, UUID oldBodyId, ActiveGondola active) {
        if (active == null
                || !active.body.isRemoved()
                || ACTIVE_GONDOLAS.get(oldBodyId) != active) {
            return;
        }
        if (active.manuallyDismantled) {
            discardGondolaRecoveryRecords(level, oldBodyId);
            ACTIVE_GONDOLAS.remove(oldBodyId, active);
            return;
        }
        ServerSubLevelContainer container =
                SubLevelContainer.getContainer(level);
        if (container == null) return;
        for (SubLevel candidateLevel : container.getAllSubLevels()) {
            if (!(candidateLevel instanceof ServerSubLevel candidate)
                    || candidate.isRemoved()
                    || isTrackedByAnotherGondola(active, candidate)) {
                continue;
            }
            BlockPos hangerPos = findGondolaAnchor(level, candidate);
            UUID replacementId = candidate.getUniqueId();
            if (hangerPos == null || replacementId == null) continue;
            ACTIVE_GONDOLAS.remove(oldBodyId, active);
            GondolaSavedData.get(level).remove(oldBodyId);
            active.id = replacementId;
            active.body = candidate;
            // The new body's plot position of the hanger is stored directly as the attach point,
            // with the same +0.5/+2.0/+0.5 offset used at assembly.
            active.bodyPoint.set(
                    hangerPos.getX() + 0.5,
                    hangerPos.getY() + 2.0,
                    hangerPos.getZ() + 0.5);
            active.detachedForChunkReload = false;
            active.missingRouteTicks = 0;
            ACTIVE_GONDOLAS.put(replacementId, active);
            saveGondolaData(level, candidate, active.firstWheel,
                    active.secondWheel, active.side, active.distance,
                    active.bodyPoint, true);
            createStaticAnchor(active, null, 0);
            LOGGER.info(
                    "[Landeno] Rebound gondola " + oldBodyId
                            + " to joined Sable body "
                            + replacementId + " after a physics merge.");
            return;
        }

        active.handle = null;
        // The remove must succeed with this exact instance, so a gondola that was already replaced
        // or released is not counted twice.
        if (!ACTIVE_GONDOLAS.remove(oldBodyId, active)) return;
        int recoveryCount = REMOVED_BODY_RECOVERIES
                .merge(oldBodyId, 1, Integer::sum);
        boolean hasCheckpoint = VirtualGondolaSavedData.get(level)
                .checkpointEntries().containsKey(oldBodyId);
        // With a checkpoint and at most three attempts, the body is marked lost and its saved data
        // dropped so it is rebuilt from the checkpoint. Otherwise the saved data is kept for a
        // later reload.
        if (hasCheckpoint && recoveryCount <= 3) {
            LOST_BODIES.add(oldBodyId);
            GondolaSavedData.get(level).remove(oldBodyId);
            PENDING_RESTORES.remove(oldBodyId);
            markSableTicketsDirty(level);
            LOGGER.warn("[Landeno] RECOVERY: Sable removed gondola body "
                    + oldBodyId + " permanently; rebuilding the cabin from "
                    + "its checkpoint (attempt " + recoveryCount + ").");
        } else {
            LOGGER.info(
                    "[Landeno] Released removed gondola body "
                            + oldBodyId
                            + "; its saved cabin data remains available "
                            + "for a safe reload.");
        }
    }

    private static boolean isTrackedByAnotherGondola(
            ActiveGondola active, ServerSubLevel candidate) {
        for (ActiveGondola other : ACTIVE_GONDOLAS.values()) {
            if (other != active && other.body == candidate) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first gondola block found in the loaded plot chunks of the body, or null.
     * Chunk-local bounds are added to the chunk's minimum X and Z to get level coordinates.
     */
    private static BlockPos findGondolaAnchor(
            ServerLevel level, ServerSubLevel body) {
        for (PlotChunkHolder holder : body.getPlot().getLoadedChunks()) {
            LevelChunk chunk = holder.getChunk();
            BoundingBox3ic bounds = holder.getBoundingBox();
            if (chunk == null || bounds == null) continue;
            int baseX = chunk.getPos().getMinBlockX();
            int baseZ = chunk.getPos().getMinBlockZ();
            for (int localX = bounds.minX();
                 localX <= bounds.maxX(); localX++) {
                for (int y = bounds.minY();
                     y <= bounds.maxY(); y++) {
                    for (int localZ = bounds.minZ();
                         localZ <= bounds.maxZ(); localZ++) {
                        BlockPos pos =
                                new BlockPos(baseX + localX, y, baseZ + localZ);
                        if (level.getBlockState(pos)
                                .is(ModBlocks.GONDOLA.get())) {
                            return pos;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds the cable constraint for a body, retrying through retryAnchor when physics, the
     * container, the route or the rigid body is not ready. If a valid handle already exists, only
     * the tick is queued again.
     */
    private static void createStaticAnchor(
            ActiveGondola active, Player player, int attempt) {
        if (active.body.isRemoved()) return;
        if (active.handle != null && active.handle.isValid()) {
            queueTick(active, 20);
            return;
        }
        try {
            SubLevelPhysicsSystem physics =
                    SubLevelPhysicsSystem.get(active.level);
            ServerSubLevelContainer container =
                    SubLevelContainer.getContainer(active.level);
            if (physics == null || container == null) {
                retryAnchor(active, player, attempt);
                return;
            }

            if (!ensureRouteReady(active)) {
                retryAnchor(active, player, attempt);
                return;
            }
            RouteWheels route = getActiveRoute(active);
            if (route != null) {
                refreshLinkedTrack(active, route);
            }
            snapBodyToCable(active);

            RigidBodyHandle bodyHandle =
                    RigidBodyHandle.of(active.body);
            if (bodyHandle == null || !bodyHandle.isValid()) {
                retryAnchor(active, player, attempt);
                return;
            }
            active.handle = createAnchorConstraint(
                    active, NORMAL_MAX_SWING_ANGLE);
            active.currentSwingLimit = NORMAL_MAX_SWING_ANGLE;
            // When a snap orientation exists, the anchor frame is set to the world anchor with
            // that orientation.
            if (active.snapOrientation != null) {
                active.handle.setFrame1(new Vector3d(active.anchorWorld),
                        new Quaterniond(active.snapOrientation));
            }
            LOGGER.info("[Landeno] Cable constraint built for gondola "
                    + active.id + " (distance "
                    + String.format("%.1f", active.frameDistance)
                    + ", anchor "
                    + String.format("%.1f/%.1f/%.1f",
                    active.anchorWorld.x, active.anchorWorld.y,
                    active.anchorWorld.z) + ").");

            // Wake the cabin along the cable once the client has had time
            // to receive the body and its anchor.
            Vec3 initialWakeDirection = GondolaTrack.tangentAt(
                    active.firstWheel, active.secondWheel, active.side,
                    active.frameDistance,
                    route.first().getSupportPositions(),
                    route.first().getStationLength(),
                    route.second().getStationLength());
            schedule(active.level, 20,
                    () -> wakeGondolaAfterInitialClientSync(
                            active.id, initialWakeDirection));
            queueTick(active, 20);
            if (player != null) {
                player.displayClientMessage(Component.translatable(
                        "message.landeno.gondola_anchored"), true);
            }
        } catch (Exception exception) {
            Throwable cause = exception.getCause();
            LOGGER.warn("[Landeno] Static gondola anchor failed: "
                    + exception.getMessage()
                    + (cause == null ? "" : " (" + cause.getMessage() + ")"));
            retryAnchor(active, player, attempt);
        }
    }

    private record RouteWheels(
            SeilbahnRadBlockEntity first, SeilbahnRadBlockEntity second) {}

    private record AssemblyBlockSelection(
            Set<BlockPos> blocks, BoundingBox3i boundingBox) {}

}
