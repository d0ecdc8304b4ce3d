package net.landeno.aeronautics;

import com.mojang.logging.LogUtils;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.landeno.block.LinkedCablewayTrack;
import net.landeno.block.SeilbahnRadBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;

public final class GondolaConstraintManager {
    private static final Map<UUID, ActiveGondola> ACTIVE_GONDOLAS = new ConcurrentHashMap<>();
    private static final Set<UUID> PENDING_RESTORES = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> CONVERTING_TO_STATIC_GONDOLAS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> REPORTED_STALE_POINTERS = ConcurrentHashMap.newKeySet();
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Order matters: doors close and the constraint is removed before saving, and the gondola is
     * rechecked after 40 ticks.
     */
    private static void detachForChunkReload(ActiveGondola active) {
        closeGondolaDoors(active);
        removeConstraint(active);

        saveGondolaData(active.level, active.body, active.firstWheel, active.secondWheel,
                active.side, active.distance, active.bodyPoint);

        active.detachedForChunkReload = true;
        active.missingRouteTicks = 0;

        LOGGER.info("[Landeno] Temporarily detached gondola " + active.id
                + " because its cable route, chunks or physics anchor stopped matching; hold it near a loaded cable to attach it again.");
        queueTick(active, 40);
    }

    /**
     * Returns true when the gondola no longer needs an active body, either because it is already
     * removed or was parked virtually; false means the body is kept.
     */
    private static boolean parkGondolaOutsidePlayerView(ActiveGondola active, ServerSubLevelContainer container) {
        if (active.body.isRemoved()) {
            ACTIVE_GONDOLAS.remove(active.id, active);
            return true;
        }
        if (parkGondolaVirtually(active, container)) {
            return true;
        }
        preserveActiveSableBody(active);
        return false;
    }

    private static VirtualGondolaSavedData.VirtualGondolaData snapshotActiveCabin(ActiveGondola active) {
        if (active == null || active.body == null || active.body.isRemoved()) {
            return null;
        }
        refreshLinkedTrack(active, getActiveRoute(active));
        LinkedCablewayTrack.Location location = active.linkedTrack == null
                ? null
                : active.linkedTrack.locationAt(active.frameDistance);
        // A linked track location is folded back into a plain two-wheel route and the linked
        // fields are cleared, so the snapshot never depends on transfer state.
        if (location != null && location.route() != null) {
            active.firstWheel = location.route().first();
            active.secondWheel = location.route().second();
            active.side = location.side();
            active.distance = location.distance();
            active.frameDistance = location.distance();
            active.linkedTrack = null;
            active.linkedFirstTransfer = null;
            active.linkedSecondTransfer = null;
        }
        RouteWheels route = getActiveRoute(active);
        // The virtual route takes precedence over the remembered one when live wheel entities
        // cannot be resolved.
        VirtualRoute rememberedRoute = active.virtualRoute != null ? active.virtualRoute : active.rememberedRoute;
        if (route == null && rememberedRoute == null) {
            return null;
        }
        Set<BlockPos> blocks = collectActiveBodyBlocks(active);
        BlockPos anchor = findBodyGondolaAnchor(active, blocks);
        // Empty sets, sets above 2048 blocks and cabins without a resolvable anchor are refused
        // rather than saved partially.
        if (blocks.isEmpty() || blocks.size() > 2048 || anchor == null) {
            return null;
        }
        List<VirtualGondolaSavedData.CabinBlock> cabin = new ArrayList<>(blocks.size());
        try {
            for (BlockPos pos : blocks) {
                BlockState state = active.level.getBlockState(pos);
                if (state.isAir()) {
                    continue;
                }
                BlockEntity blockEntity = active.level.getBlockEntity(pos);
                CompoundTag blockEntityTag = blockEntity == null ? null : blockEntity.saveWithFullMetadata(active.level.registryAccess());
                cabin.add(new VirtualGondolaSavedData.CabinBlock(relativeOffset(anchor, pos), NbtUtils.writeBlockState(state), blockEntityTag));
            }
        } catch (Exception exception) {
            LOGGER.warn("[Landeno] Refused to checkpoint gondola " + active.id + " because its cabin could not be fully saved: " + exception.getMessage());
            return null;
        }
        if (cabin.isEmpty()) {
            return null;
        }
        boolean hasMountBlock = cabin.stream().anyMatch(block -> block.offset().equals(BlockPos.ZERO));
        // A snapshot counts as complete only if every collected position produced a block and one
        // block sits at the anchor itself (offset zero); air positions therefore also make it
        // fail.
        if (cabin.size() != blocks.size() || !hasMountBlock) {
            LOGGER.warn("[Landeno] Refused to checkpoint gondola " + active.id + " because its cabin snapshot is incomplete.");
            return null;
        }
        // Route data comes from live wheel entities when available, otherwise from the remembered
        // descriptor; at least one exists because of the earlier null check.
        List<BlockPos> supports = route != null ? List.copyOf(route.first().getSupportPositions()) : rememberedRoute.supports();
        double firstStationLength = route != null ? route.first().getStationLength() : rememberedRoute.firstStationLength();
        double secondStationLength = route != null ? route.second().getStationLength() : rememberedRoute.secondStationLength();
        float speed = route != null ? route.first().getSpeed() : rememberedRoute.speed();
        return new VirtualGondolaSavedData.VirtualGondolaData(
                active.firstWheel.immutable(), active.secondWheel.immutable(), active.side, active.distance,
                speed, active.level.getGameTime(),
                supports, firstStationLength, secondStationLength, List.copyOf(cabin)
        );
    }

    private static boolean checkpointActiveCabin(ActiveGondola active, boolean flushNow) {
        // Manually dismantled or freely released gondolas are never checkpointed, so they cannot
        // be restored later.
        if (active == null || active.manuallyDismantled || active.releasedFree) {
            return false;
        }
        VirtualGondolaSavedData.VirtualGondolaData checkpoint = snapshotActiveCabin(active);
        if (checkpoint == null) {
            return false;
        }
        try {
            VirtualGondolaSavedData savedData = VirtualGondolaSavedData.get(active.level);
            removeVirtualRecoveryConflicts(savedData, active.id, checkpoint);
            savedData.putCheckpoint(active.id, checkpoint);
            if (flushNow) {
                queueGondolaPersistenceFlush(active.level);
            }
            // Updated only after a successful write, so a failed checkpoint is retried on the next
            // opportunity.
            active.lastCabinCheckpointTick = active.level.getGameTime();
            return true;
        } catch (Exception exception) {
            LOGGER.warn("[Landeno] Could not write complete cabin checkpoint for " + active.id + ": " + exception.getMessage());
            return false;
        }
    }

    private static boolean parkGondolaVirtually(ActiveGondola active, ServerSubLevelContainer container) {
        VirtualGondolaSavedData.VirtualGondolaData virtualGondola = snapshotActiveCabin(active);
        if (virtualGondola == null) {
            return false;
        }

        VirtualGondolaSavedData virtualData = VirtualGondolaSavedData.get(active.level);
        try {
            removeVirtualRecoveryConflicts(virtualData, active.id, virtualGondola);
            virtualData.putCheckpoint(active.id, virtualGondola);
            // The checkpoint is written before put so a crash between the two still leaves a
            // recoverable cabin copy; both must land before the live body is removed.
            virtualData.put(active.id, virtualGondola);
            queueGondolaPersistenceFlush(active.level);
        } catch (Exception exception) {
            // The parked record is dropped on failure so no virtual copy exists alongside the
            // still-live Sable body.
            virtualData.remove(active.id);
            LOGGER.warn("[Landeno] Refused to retire gondola " + active.id
                    + " because its cabin backup could not be written: " + exception.getMessage());
            return false;
        }

        // The constraint is released before the body is removed so no handle points at a removed
        // sub-level.
        removeConstraint(active);
        dropLegacyCommandForceLoadTicket(active.level, container, active.body);
        // Marks this gondola as being converted so removal listeners can tell a deliberate
        // virtualization from a body that vanished; the finally block clears the mark whether or
        // not removal succeeds.
        CONVERTING_TO_STATIC_GONDOLAS.add(active.id);
        try {
            container.removeSubLevel(active.body, SubLevelRemovalReason.REMOVED);
        } catch (Exception exception) {
            // Removal failed, so the body still exists; dropping the virtual record prevents a
            // duplicate cabin, and the retry is queued 20 ticks later.
            virtualData.remove(active.id);
            queueGondolaPersistenceFlush(active.level);
            LOGGER.warn("[Landeno] Could not virtualize gondola " + active.id + ": " + exception.getMessage());
            queueTick(active, 20);
            return false;
        } finally {
            CONVERTING_TO_STATIC_GONDOLAS.remove(active.id);
        }

        // Two-argument remove only clears the entry if it still maps to this instance, so a newer
        // gondola registered under the same id is left alone.
        ACTIVE_GONDOLAS.remove(active.id, active);
        GondolaSavedData.get(active.level).remove(active.id);
        PENDING_RESTORES.remove(active.id);
        REPORTED_STALE_POINTERS.remove(active.id);
        markSableTicketsDirty(active.level);
        queueGondolaPersistenceFlush(active.level);
        LOGGER.info("[Landeno] Safely parked gondola " + active.id + " with " + virtualGondola.cabin().size() + " cabin block(s).");
        return true;
    }

    private static void preserveActiveSableBody(ActiveGondola active) {
        if (active == null || active.body == null || active.body.isRemoved()) {
            return;
        }
        saveActiveGondolaData(active);
        GondolaSavedData savedData = GondolaSavedData.get(active.level);
        GondolaSavedData.GondolaData current = savedData.get(active.id);
        if (current == null) {
            return;
        }
        // Rewrites the just-saved record with the final flag forced to true, keeping the Sable
        // body's data when no complete cabin backup exists.
        savedData.put(active.id, current.firstWheel(), current.secondWheel(), current.side(), current.distance(),
                current.bodyPointX(), current.bodyPointY(), current.bodyPointZ(), current.holdingPointer(), true);
        queueGondolaPersistenceFlush(active.level);
        LOGGER.warn("[Landeno] Kept Sable body for gondola " + active.id + " because a complete cabin backup was unavailable.");
    }

    private static boolean isWithinActivePlayerRange(ServerLevel level, BlockPos gondolaPos) {
        for (ServerPlayer player : level.players()) {
            int distance = activeGondolaViewDistance(level, player);
            if (isWithinChunkDistance(gondolaPos, player.blockPosition(), distance)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Physics stays active inside the near radius, a little farther when the player faces the
     * gondola, and up to the visible route distance when the player is within 2 chunks of either
     * station.
     */
    private static boolean shouldKeepGondolaPhysicsActive(ActiveGondola active, BlockPos gondolaPos) {
        ServerLevel level = active.level;
        if (isWithinActivePlayerRange(level, gondolaPos)) {
            return true;
        }
        for (ServerPlayer player : level.players()) {
            int lookingDistance = Math.min(visibleRouteGondolaDistance(level, player),
                    activeGondolaViewDistance(level, player) + 2);
            if (playerLooksTowards(player, gondolaPos)
                    && isWithinChunkDistance(gondolaPos, player.blockPosition(), lookingDistance)) {
                return true;
            }
            boolean nearStation = isWithinChunkDistance(player.blockPosition(), active.firstWheel, 2)
                    || isWithinChunkDistance(player.blockPosition(), active.secondWheel, 2);
            if (nearStation && isWithinChunkDistance(gondolaPos, player.blockPosition(), visibleRouteGondolaDistance(level, player))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares chunk coordinates using Chebyshev distance, so the range is a square of chunks; for
     * example blocks at x=0 and x=47 are chunks 0 and 2, distance 2.
     */
    private static boolean isWithinChunkDistance(BlockPos first, BlockPos second, int distance) {
        int firstChunkX = first.getX() >> 4;
        int firstChunkZ = first.getZ() >> 4;
        int secondChunkX = second.getX() >> 4;
        int secondChunkZ = second.getZ() >> 4;
        return Math.max(Math.abs(firstChunkX - secondChunkX), Math.abs(firstChunkZ - secondChunkZ)) <= distance;
    }

    private static int activeGondolaViewDistance(ServerLevel level, ServerPlayer player) {
        int visibleDistance = usableGondolaChunkDistance(level, player);
        // The margin is 45% of the visible distance, clamped to 3..15; with 10 chunks the margin
        // is ceil(4.5)=5, giving 5 active chunks; with 4 the margin is 3 and the result is raised
        // to the minimum of 2.
        int margin = Math.min(15, Math.max(3, (int) Math.ceil(visibleDistance * 0.45)));
        return Math.max(2, visibleDistance - margin);
    }

    private static int visibleRouteGondolaDistance(ServerLevel level, ServerPlayer player) {
        // One chunk short of the usable distance, never below 2; for example 12 gives 11.
        return Math.max(2, usableGondolaChunkDistance(level, player) - 1);
    }

    /**
     * Two chunks wider than the looking radius, still capped by the visible route distance.
     */
    private static int staticGondolaReturnDistance(ServerLevel level, ServerPlayer player) {
        return Math.min(
                visibleRouteGondolaDistance(level, player),
                activeGondolaViewDistance(level, player) + 2 + 2
        );
    }

    /**
     * Returns true at the near radius, or two chunks farther when the player faces the gondola;
     * both are capped by the visible route distance.
     */
    private static boolean isWithinStaticGondolaReturnRange(ServerLevel level, BlockPos gondolaPos) {
        for (ServerPlayer player : level.players()) {
            int radius = Math.min(
                    visibleRouteGondolaDistance(level, player),
                    activeGondolaViewDistance(level, player) + 2
            );
            if (isWithinChunkDistance(gondolaPos, player.blockPosition(), radius)) {
                return true;
            }
            int lookingRadius = Math.min(visibleRouteGondolaDistance(level, player), radius + 2);
            if (playerLooksTowards(player, gondolaPos)
                    && isWithinChunkDistance(gondolaPos, player.blockPosition(), lookingRadius)) {
                return true;
            }
        }
        return false;
    }

    private static int usableGondolaChunkDistance(ServerLevel level, ServerPlayer player) {
        PlayerList playerList = level.getServer().getPlayerList();
        // Each input is raised to at least 2 so a very small setting still leaves a usable radius.
        int serverView = Math.max(2, playerList.getViewDistance());
        int clientView = Math.max(2, player.requestedViewDistance());
        int simulationView = Math.max(2, playerList.getSimulationDistance());

        // Use the smallest of the server view, client view and simulation distances.
        return Math.max(2, Math.min(serverView, Math.min(clientView, simulationView)));
    }

    /**
     * Clears all station and swing state together with the handle so a later reattach starts from
     * a clean, unconstrained state.
     */
    private static void removeConstraint(ActiveGondola active) {
        if (active.handle != null && active.handle.isValid()) {
            active.handle.remove();
        }
        active.handle = null;
        active.inStation = false;
        active.stationWheel = -1;
        active.stationCableSide = -1;
        active.passedStationWheel = false;
        active.closeDoorsAfterWheel = false;
        active.currentSwingLimit = Double.NaN;
    }

    public record BridgeMount(BlockPos firstWheel, BlockPos secondWheel, int side,
            double routeDistance, Vec3 cablePoint, Vec3 tangent, double bridgeDistance, double score) {
    }

    private record LinkedBridge(RouteWheels route, LinkedCablewayTrack track) {
    }

    private record RouteWheels(SeilbahnRadBlockEntity first, SeilbahnRadBlockEntity second) {
    }

    private record RouteCandidate(BlockPos firstWheel, BlockPos secondWheel, int side, double distance,
            Vec3 cablePoint, List<BlockPos> supports, double bridgeDistance) {
    }

    private record RouteKey(BlockPos first, BlockPos second) {
        private static RouteKey of(BlockPos first, BlockPos second) {
            // Ordering by packed position makes the key the same for either wheel order.
            return first.asLong() <= second.asLong() ? new RouteKey(first, second) : new RouteKey(second, first);
        }
    }

    private record GondolaSlot(BlockPos first, BlockPos second, int side, long quarterDistance) {
        private static GondolaSlot of(BlockPos first, BlockPos second, int side, double distance) {
            // Distance is stored in quarter-block steps so nearby positions share one slot; for
            // example 10.13 rounds to 41.
            return new GondolaSlot(first.immutable(), second.immutable(), side, Math.round(distance * 4.0D));
        }
    }

    /**
     * Holds an expected population with a settle time and an expiry time, plus whether an assembly
     * has been observed.
     */
    private static final class JoinPopulationGuard {
        private final int expectedPopulation;
        private final long minimumSettleAt;
        private final long expiresAt;
        private boolean assemblyObserved;

        private JoinPopulationGuard(int expectedPopulation, long minimumSettleAt, long expiresAt) {
            this.expectedPopulation = expectedPopulation;
            this.minimumSettleAt = minimumSettleAt;
            this.expiresAt = expiresAt;
        }

        private int expectedPopulation() {
            return expectedPopulation;
        }

        private long expiresAt() {
            return expiresAt;
        }

        private long minimumSettleAt() {
            return minimumSettleAt;
        }

        private void markAssemblyObserved() {
            assemblyObserved = true;
        }

        private boolean hasObservedAssembly() {
            return assemblyObserved;
        }
    }

    private record AssemblyBlockSelection(Set<BlockPos> blocks, BoundingBox3i boundingBox) {
    }

    private record VirtualRoute(List<BlockPos> supports, double firstStationLength, double secondStationLength,
                                float speed) {
    }

    private static final class ActiveGondola {
        private UUID id;
        private final ServerLevel level;
        private ServerSubLevel body;
        private BlockPos firstWheel;
        private BlockPos secondWheel;
        private int side;
        private double distance;
        private final Vector3d bodyPoint;
        private final Vector3d anchorWorld;
        private GenericConstraintHandle handle;
        private boolean inStation;
        private int stationWheel = -1;
        private int stationCableSide = -1;
        private boolean passedStationWheel;
        private boolean closeDoorsAfterWheel;
        private double currentSwingLimit = Double.NaN;
        private boolean doorsOpen;
        private boolean tickQueued;
        private long nextRunTick = Long.MAX_VALUE;
        private long lastDrivenTick = Long.MIN_VALUE;
        private boolean needsProximityCheck;
        private boolean holdingInPlace;
        private boolean cableBuildQueued;
        private boolean releasedFree;
        private long yawOffsetKey = Long.MIN_VALUE;
        private double yawOffset;
        private BlockPos hangerPlotPos;
        private int splitSearches;
        private long readySince = Long.MIN_VALUE;
        private boolean anchorRetryPending;
        private boolean verifyPending;
        private boolean routeInvalid;
        private long routeInvalidSince = Long.MIN_VALUE;
        private String lastWaitReason = "";
        private long constraintNotBefore;
        private long adoptedAt;
        private boolean detachedForChunkReload;
        private boolean manuallyDismantled;
        private double frameDistance;
        private int missingRouteTicks;
        private long lastUpdateGameTime = Long.MIN_VALUE;
        private LinkedCablewayTrack linkedTrack;
        private double pendingBridgeDistance = Double.NaN;
        private BlockPos linkedFirstTransfer;
        private BlockPos linkedSecondTransfer;
        private long lastSoundSyncTick = Long.MIN_VALUE;
        private long lastPhysicsWakeTick = Long.MIN_VALUE;
        private long lastCabinCheckpointTick = Long.MIN_VALUE;
        private float lastDriveSpeed;
        private boolean lastSoundSupportPass;
        private Quaterniond snapOrientation;
        private VirtualRoute virtualRoute;
        /**
         * Last known route descriptor, used as a fallback for cabin checkpoints when the
         * live wheel entities cannot be resolved.
         */
        private VirtualRoute rememberedRoute;

        private ActiveGondola(ServerLevel level, ServerSubLevel body, BlockPos firstWheel, BlockPos secondWheel, int side, double distance, Vector3d bodyPoint) {
            this(level, body, firstWheel, secondWheel, side, distance, bodyPoint, null);
        }

        private ActiveGondola(ServerLevel level, ServerSubLevel body, BlockPos firstWheel, BlockPos secondWheel,
                              int side, double distance, Vector3d bodyPoint, Vec3 initialAnchorWorld) {
            this.id = body.getUniqueId();
            this.level = level;
            this.body = body;
            this.firstWheel = firstWheel;
            this.secondWheel = secondWheel;
            this.side = side;
            this.distance = distance;
            this.frameDistance = distance;
            this.bodyPoint = bodyPoint;
            // Without an explicit anchor, the world anchor is derived from the body's current pose
            // and body point.
            this.anchorWorld = initialAnchorWorld == null
                    ? body.logicalPose().transformPosition(bodyPoint, new Vector3d())
                    : new Vector3d(initialAnchorWorld.x, initialAnchorWorld.y, initialAnchorWorld.z);
        }
    }
}
