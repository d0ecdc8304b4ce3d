package net.landeno.aeronautics;

import com.mojang.logging.LogUtils;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.landeno.block.GondolaBlockEntity;
import net.landeno.block.GondolaTrack;
import net.landeno.block.SeilbahnRadBlockEntity;
import net.landeno.network.GondolaSoundPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;

public final class GondolaConstraintManager {

    private static final Map<UUID, ActiveGondola> ACTIVE_GONDOLAS = new ConcurrentHashMap<>();
    private static final Set<MinecraftServer> READY_SERVERS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> PENDING_RESTORES = ConcurrentHashMap.newKeySet();
    private static final Logger LOGGER = LogUtils.getLogger();

    private static volatile boolean shuttingDown;

    private static final double NORMAL_MAX_SWING_ANGLE = Math.toRadians(50.0);

    private static final int PERSISTENCE_SAVE_DELAY_TICKS = 20;

    private static final Map<ServerLevel, Long> LAST_VIRTUAL_GONDOLA_CHECK = new ConcurrentHashMap<>();

    private static final Set<ServerLevel> PERSISTENCE_FLUSHES_QUEUED = ConcurrentHashMap.newKeySet();

    private static final Map<ServerLevel, Set<Long>> KNOWN_STATIC_GONDOLA_POSITIONS = new ConcurrentHashMap<>();

    /**
     * The wheel block entities at both ends of a cable route.
     */
    private record RouteWheels(SeilbahnRadBlockEntity first, SeilbahnRadBlockEntity second) {
    }

    /**
     * Route data used to move a gondola along its cable: the supports, both station lengths and the drive speed.
     */
    private record VirtualRoute(List<BlockPos> supports, double firstStationLength, double secondStationLength,
                                float speed) {
    }

    private static void tickVirtualRoute(ActiveGondola active, long gameTime) {
        VirtualRoute route = active.virtualRoute;
        if (route == null || active.handle == null || !active.handle.isValid()) return;

        active.distance += GondolaTrack.signedMovementPerTick(route.speed());
        // Eases the rendered frame distance 35% of the way toward the true distance each tick, so
        // a jump in distance is smoothed over several ticks. Example: distance 10 and
        // frameDistance 0 give 3.5, then 5.775, then about 7.25.
        active.frameDistance += (active.distance - active.frameDistance) * 0.35;
        Vec3 cablePoint = GondolaTrack.gondolaPointAt(active.firstWheel, active.secondWheel,
                active.side, active.frameDistance,
                route.supports(), route.firstStationLength(), route.secondStationLength());

        Vec3 tangent = GondolaTrack.tangentAt(active.firstWheel, active.secondWheel, active.side, active.frameDistance,
                route.supports(), route.firstStationLength(), route.secondStationLength());
        active.anchorWorld.set(cablePoint.x, cablePoint.y, cablePoint.z);

        // Only calls into the physics handle when the stored limit differs, so the swing limit is
        // not reapplied every tick; Double.compare also treats a NaN start value as different.
        if (Double.compare(NORMAL_MAX_SWING_ANGLE, active.currentSwingLimit) != 0) {
            setSwingLimits(active.handle, NORMAL_MAX_SWING_ANGLE);
            active.currentSwingLimit = NORMAL_MAX_SWING_ANGLE;
        }

        double routeYaw = yawForRoute(active.firstWheel, active.secondWheel, tangent)
                + cabinYawOffset(active, active.firstWheel, active.secondWheel);
        active.handle.setFrame1(new Vector3d(cablePoint.x, cablePoint.y, cablePoint.z),
                new Quaterniond().rotateY(routeYaw));

        // Long.MIN_VALUE marks a cabin that has never been checkpointed, so the first tick
        // checkpoints at once; after that it runs every 1200 game ticks.
        if (active.lastCabinCheckpointTick == Long.MIN_VALUE
                || gameTime - active.lastCabinCheckpointTick >= 1200L) {
            checkpointActiveCabin(active, false);
        }
    }

    private static void syncGondolaSound(ActiveGondola active, Vec3 cablePoint, float wheelSpeed,
                                         boolean passingSupport, long gameTime) {
        // A change in support passing is sent at once; otherwise sound updates go out at most once
        // every 5 ticks per gondola.
        boolean supportChanged = active.lastSoundSupportPass != passingSupport;
        if (!supportChanged && active.lastSoundSyncTick != Long.MIN_VALUE
                && gameTime - active.lastSoundSyncTick < 5L) {
            return;
        }

        active.lastSoundSyncTick = gameTime;
        active.lastSoundSupportPass = passingSupport;
        GondolaSoundPayload payload = new GondolaSoundPayload(active.id, cablePoint.x, cablePoint.y, cablePoint.z,
                wheelSpeed, passingSupport);
        for (ServerPlayer player : active.level.players()) {
            // Compares squared distances so no square root is needed; players farther than 96
            // blocks from the cable point get no packet.
            if (player.distanceToSqr(cablePoint) <= 96.0 * 96.0) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    /**
     * Updates lastDriveSpeed as a side effect, so calling this twice in one tick makes the second
     * call return false. Speeds within 0.0001 of zero count as stopped.
     */
    private static boolean hasDriveJustStarted(ActiveGondola active, float speed) {
        boolean movingNow = Math.abs(speed) > 0.0001f;
        boolean wasStopped = Math.abs(active.lastDriveSpeed) <= 0.0001f;
        active.lastDriveSpeed = speed;
        return movingNow && wasStopped;
    }

    /**
     * Wakes only a moving drive, at most once every 20 ticks, and only when the body's anchor has
     * drifted more than 0.2 blocks from the cable point.
     */
    private static boolean needsPhysicsWake(ActiveGondola active, float speed, Vec3 cablePoint, long gameTime) {
        if (Math.abs(speed) <= 0.0001f) return false;
        if (active.lastPhysicsWakeTick != Long.MIN_VALUE && gameTime - active.lastPhysicsWakeTick < 20L) {
            return false;
        }
        Vector3d actualAnchor = active.body.logicalPose().transformPosition(active.bodyPoint, new Vector3d());
        return cablePoint.distanceToSqr(actualAnchor.x, actualAnchor.y, actualAnchor.z) > 0.2 * 0.2;
    }

    private static void wakeGondolaPhysics(ActiveGondola active, Vec3 direction, long gameTime) {
        try {
            RigidBodyHandle bodyHandle = RigidBodyHandle.of(active.body);
            if (bodyHandle == null || !bodyHandle.isValid()) return;

            // The impulse is scaled to 0.0001 of the direction so it nudges the body awake without
            // visibly moving it.
            Vector3d wakeImpulse = new Vector3d(direction.x, direction.y, direction.z)
                    .mul(0.0001);
            bodyHandle.applyLinearAndAngularImpulse(wakeImpulse, new Vector3d(), true);
            // Logs only the first wake of each gondola to keep the log quiet.
            if (active.lastPhysicsWakeTick == Long.MIN_VALUE) {
                LOGGER.info("[Landeno] Woke gondola physics body " + active.id + ".");
            }
            active.lastPhysicsWakeTick = gameTime;
        } catch (Exception ignored) {
        }
    }

    /**
     * Looks the gondola up again by id because it may have been removed or lost its handle between
     * scheduling and running.
     */
    private static void wakeGondolaAfterInitialClientSync(UUID id, Vec3 direction) {
        ActiveGondola active = ACTIVE_GONDOLAS.get(id);
        if (active == null || active.body.isRemoved() || active.handle == null || !active.handle.isValid()) return;
        wakeGondolaPhysics(active, direction, active.level.getGameTime());
    }

    private static void schedule(ServerLevel level, int delay, Runnable task) {
        // Tasks are not queued during shutdown, and the flag is checked again when the task runs
        // because shutdown can start in between.
        if (shuttingDown) return;

        level.getServer().tell(new TickTask(level.getServer().getTickCount() + delay, () -> {
            if (!shuttingDown) task.run();
        }));
    }

    /** Coalesces rapid changes into one delayed save of the level's data storage. */
    private static void queueGondolaPersistenceFlush(ServerLevel level) {
        if (level == null) return;
        // The set add fails when a flush is already pending for this level, so many changes within
        // 20 ticks lead to a single save.
        if (!PERSISTENCE_FLUSHES_QUEUED.add(level)) return;
        schedule(level, PERSISTENCE_SAVE_DELAY_TICKS, () -> {
            try {
                level.getDataStorage().save();
            } catch (Exception exception) {
                LOGGER.warn("[Landeno] Could not batch-save gondola recovery data: " + exception.getMessage());
            } finally {
                // Cleared in finally so a failed save does not block every later flush for this
                // level.
                PERSISTENCE_FLUSHES_QUEUED.remove(level);
            }
        });
    }

    /**
     * Ticks are only queued once the server is marked ready.
     */
    private static void queueTick(ActiveGondola active, int delay) {
        if (!READY_SERVERS.contains(active.level.getServer())) return;

        // A delay below 1 is raised to 1, and the earliest due tick wins, so a later request never
        // postpones one already queued.
        long due = active.level.getGameTime() + Math.max(1, delay);
        active.nextRunTick = Math.min(active.nextRunTick, due);
    }

    public static void restoreGondolas(ServerLevel level) {
        if (isEmergencyGondolaRecoveryMode(level)) return;

        // Delay the first attempt and allow several retries.
        schedule(level, 40, () -> restoreGondolas(level, 8));
    }

    /**
     * Queues a single restore attempt on the next tick when parked gondola records exist.
     */
    public static void requestRestoreCheck(ServerLevel level) {
        if (isEmergencyGondolaRecoveryMode(level)) return;
        if (!isStaticGondolaRestoreAllowed(level)) return;

        if (!GondolaSavedData.get(level).entries().isEmpty()) {
            schedule(level, 1, () -> restoreGondolas(level, 1));
        }
    }

    /** Restores virtual gondolas and, when allowed, known parked gondolas near players. */
    public static void requestNearbyStaticGondolaRestoreCheck(ServerLevel level) {
        if (isEmergencyGondolaRecoveryMode(level)) {
            requestVirtualGondolaRestoreCheck(level);
            return;
        }
        if (!isStaticGondolaRestoreAllowed(level) || !isDistantStreamingAllowed(level)) return;
        requestVirtualGondolaRestoreCheck(level);
        requestKnownStaticGondolaRestores(level);
    }

    private static void rememberStaticGondola(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return;
        // Positions are stored packed as longs. The per-level set is concurrent because it is read
        // and changed from scheduled tasks.
        KNOWN_STATIC_GONDOLA_POSITIONS.computeIfAbsent(level, ignored -> ConcurrentHashMap.newKeySet())
                .add(pos.asLong());
    }

    private static void forgetStaticGondola(ServerLevel level, BlockPos pos) {
        Set<Long> positions = KNOWN_STATIC_GONDOLA_POSITIONS.get(level);
        if (positions == null || pos == null) return;
        positions.remove(pos.asLong());
        // Removes the level's set only if it is still this same empty set, so a set just replaced
        // by a concurrent add is kept.
        if (positions.isEmpty()) KNOWN_STATIC_GONDOLA_POSITIONS.remove(level, positions);
    }

    /**
     * Queues assembly of known parked gondolas in loaded chunks that are within return range and whose drive
     * is moving. Positions that no longer hold an attached, unassembled gondola are forgotten.
     */
    private static void requestKnownStaticGondolaRestores(ServerLevel level) {
        Set<Long> positions = KNOWN_STATIC_GONDOLA_POSITIONS.get(level);
        if (positions == null || positions.isEmpty()) return;

        // Iterates a copy because forgetStaticGondola changes the set inside the loop.
        for (long packedPos : List.copyOf(positions)) {
            BlockPos pos = BlockPos.of(packedPos);
            // Unloaded positions are kept for later rather than forgotten.
            if (!isBlockChunkLoaded(level, pos)) continue;
            if (!(level.getBlockEntity(pos) instanceof GondolaBlockEntity gondola)
                    || !gondola.isAttached() || gondola.isPhysicsAssembled()) {
                forgetStaticGondola(level, pos);
                continue;
            }

            RouteWheels route = getRouteWheels(level, gondola.getFirstWheel(), gondola.getSecondWheel());
            if (!isWithinStaticGondolaReturnRange(level, pos) || !isStaticGondolaDriveMoving(route)) {
                continue;
            }
            queueStaticGondolaAssembly(level, pos);
        }
    }

    private static void requestVirtualGondolaRestoreCheck(ServerLevel level) {
        requestVirtualGondolaRestoreCheck(level, false);
    }

    /** Runs at most once per game tick for each level, and only while players are present. */
    private static void requestVirtualGondolaRestoreCheck(ServerLevel level, boolean onlyWithinActivePlayerRange) {
        if (level.players().isEmpty()) return;

        long gameTime = level.getGameTime();
        // put stores this tick's time and returns the previous one, so a second call in the same
        // tick returns early.
        Long previousCheck = LAST_VIRTUAL_GONDOLA_CHECK.put(level, gameTime);
        if (previousCheck != null && previousCheck == gameTime) return;

        VirtualGondolaSavedData savedData = VirtualGondolaSavedData.get(level);
        pruneDuplicateVirtualGondolas(level, savedData);
        for (Map.Entry<UUID, VirtualGondolaSavedData.VirtualGondolaData> entry : savedData.entries().entrySet()) {
            UUID id = entry.getKey();
            VirtualGondolaSavedData.VirtualGondolaData gondola = entry.getValue();
            RouteWheels loadedRoute = getRouteWheels(level, gondola.firstWheel(), gondola.secondWheel());
            if (loadedRoute != null) {
                // When the route's wheels are loaded, the record is rebased on the current wheel
                // speed so its projected distance follows the live drive.
                gondola = gondola.atTimeWithSpeed(gameTime, loadedRoute.first().getSpeed());
                savedData.put(id, gondola);
            }

            double distance = gondola.distanceAt(gameTime);
            Vec3 cablePoint = GondolaTrack.gondolaPointAt(gondola.firstWheel(), gondola.secondWheel(),
                    gondola.side(), distance, gondola.supports(),
                    gondola.firstStationLength(), gondola.secondStationLength());
            BlockPos target = BlockPos.containing(cablePoint.x, cablePoint.y, cablePoint.z);
            if ((onlyWithinActivePlayerRange && !isWithinActivePlayerRange(level, target))
                    || !isVirtualGondolaReturnUseful(level, target)
                    || !canPlaceVirtualGondola(level, target, gondola.cabin())) {
                continue;
            }

            if (restoreVirtualGondola(level, id, gondola, distance, cablePoint, target)) {
                savedData.remove(id);
                savedData.removeCheckpoint(id);
            }
        }

        for (Map.Entry<UUID, VirtualGondolaSavedData.VirtualGondolaData> entry : savedData.checkpointEntries().entrySet()) {
            UUID id = entry.getKey();
            VirtualGondolaSavedData.VirtualGondolaData gondola = entry.getValue();
            // Skips checkpoints whose gondola is still active, or is owned by Sable, so the same
            // cabin is never placed twice.
            if (hasMatchingActiveGondola(level, id, gondola) || isSableOwned(level, id)) continue;

            RouteWheels loadedRoute = getRouteWheels(level, gondola.firstWheel(), gondola.secondWheel());
            if (loadedRoute != null) {
                gondola = gondola.atTimeWithSpeed(gameTime, loadedRoute.first().getSpeed());
                savedData.putCheckpoint(id, gondola);
            }

            double distance = gondola.distanceAt(gameTime);
            Vec3 cablePoint = GondolaTrack.gondolaPointAt(gondola.firstWheel(), gondola.secondWheel(),
                    gondola.side(), distance, gondola.supports(),
                    gondola.firstStationLength(), gondola.secondStationLength());
            BlockPos target = BlockPos.containing(cablePoint.x, cablePoint.y, cablePoint.z);
            if ((onlyWithinActivePlayerRange && !isWithinActivePlayerRange(level, target))
                    || !isVirtualGondolaReturnUseful(level, target)
                    || !canPlaceVirtualGondola(level, target, gondola.cabin())) {
                continue;
            }

            if (restoreVirtualGondola(level, id, gondola, distance, cablePoint, target)) {
                // The restored gondola no longer needs its parked or pending restore records.
                GondolaSavedData.get(level).remove(id);
                PENDING_RESTORES.remove(id);
                // Normal mode keeps the virtual records after a checkpoint restore; emergency
                // recovery mode removes them.
                if (isEmergencyGondolaRecoveryMode(level)) {
                    savedData.remove(id);
                    savedData.removeCheckpoint(id);
                }
                markSableTicketsDirty(level);
            }
        }
    }

    /**
     * Removes records that describe the same gondola slot, keeping the one with more cabin blocks,
     * then a normal (non-checkpoint) record, then the one with the smaller id.
     */
    private static void pruneDuplicateVirtualGondolas(ServerLevel level, VirtualGondolaSavedData savedData) {
        Map<UUID, VirtualGondolaSavedData.VirtualGondolaData> candidates = new HashMap<>(savedData.entries());
        Set<UUID> normalEntries = new HashSet<>(candidates.keySet());
        for (Map.Entry<UUID, VirtualGondolaSavedData.VirtualGondolaData> checkpoint : savedData.checkpointEntries().entrySet()) {
            // When an id has both a normal record and a checkpoint, the one with more cabin blocks
            // is kept and a tie keeps the normal record.
            candidates.merge(checkpoint.getKey(), checkpoint.getValue(),
                    (first, second) -> first.cabin().size() >= second.cabin().size() ? first : second);
        }

        List<Map.Entry<UUID, VirtualGondolaSavedData.VirtualGondolaData>> entries = new ArrayList<>(candidates.entrySet());
        Set<UUID> obsolete = new HashSet<>();
        for (int first = 0; first < entries.size(); first++) {
            Map.Entry<UUID, VirtualGondolaSavedData.VirtualGondolaData> left = entries.get(first);
            // An entry already marked obsolete is not compared again, so each duplicate group ends
            // with one record kept.
            if (obsolete.contains(left.getKey())) continue;
            for (int second = first + 1; second < entries.size(); second++) {
                Map.Entry<UUID, VirtualGondolaSavedData.VirtualGondolaData> right = entries.get(second);
                if (obsolete.contains(right.getKey())
                        || !isSameVirtualGondolaSlot(left.getValue(), right.getValue())) continue;

                UUID retained = preferredVirtualGondolaId(left, right, normalEntries);
                // Marks the loser of each pair, so three records in one slot end with one kept and
                // two removed.
                obsolete.add(retained.equals(left.getKey()) ? right.getKey() : left.getKey());
            }
        }

        if (obsolete.isEmpty()) return;
        for (UUID id : obsolete) {
            savedData.remove(id);
            savedData.removeCheckpoint(id);
        }
        LOGGER.info("[Landeno] Removed " + obsolete.size() + " obsolete duplicate virtual gondola record(s).");
    }

    private static UUID preferredVirtualGondolaId(Map.Entry<UUID, VirtualGondolaSavedData.VirtualGondolaData> first,
                                                  Map.Entry<UUID, VirtualGondolaSavedData.VirtualGondolaData> second,
                                                  Set<UUID> normalEntries) {
        int firstBlocks = first.getValue().cabin().size();
        int secondBlocks = second.getValue().cabin().size();
        // Priority order: more cabin blocks, then a normal record, then the smaller id as a
        // string, so the choice is the same every run.
        if (firstBlocks != secondBlocks) return firstBlocks > secondBlocks ? first.getKey() : second.getKey();

        boolean firstParked = normalEntries.contains(first.getKey());
        boolean secondParked = normalEntries.contains(second.getKey());
        if (firstParked != secondParked) return firstParked ? first.getKey() : second.getKey();
        return first.getKey().toString().compareTo(second.getKey().toString()) <= 0 ? first.getKey() : second.getKey();
    }

    private static boolean isSameVirtualGondolaSlot(VirtualGondolaSavedData.VirtualGondolaData first,
                                                    VirtualGondolaSavedData.VirtualGondolaData second) {
        // Two records share a slot when both wheels and the side match and their stored distances
        // are less than 0.5 apart.
        return first.firstWheel().equals(second.firstWheel())
                && first.secondWheel().equals(second.secondWheel())
                && first.side() == second.side()
                && Math.abs(first.distance() - second.distance()) < 0.5;
    }

    private static void removeVirtualRecoveryConflicts(VirtualGondolaSavedData savedData, UUID retainedId,
                                                       VirtualGondolaSavedData.VirtualGondolaData freshData) {
        Set<UUID> obsolete = new HashSet<>();
        for (Map.Entry<UUID, VirtualGondolaSavedData.VirtualGondolaData> entry : savedData.entries().entrySet()) {
            // Clears both normal and checkpoint records in the fresh record's slot, except the
            // retained id.
            if (!retainedId.equals(entry.getKey()) && isSameVirtualGondolaSlot(freshData, entry.getValue())) {
                obsolete.add(entry.getKey());
            }
        }

        for (Map.Entry<UUID, VirtualGondolaSavedData.VirtualGondolaData> entry : savedData.checkpointEntries().entrySet()) {
            if (!retainedId.equals(entry.getKey()) && isSameVirtualGondolaSlot(freshData, entry.getValue())) {
                obsolete.add(entry.getKey());
            }
        }

        for (UUID obsoleteId : obsolete) {
            savedData.remove(obsoleteId);
            savedData.removeCheckpoint(obsoleteId);
        }
    }

    private static boolean hasMatchingActiveGondola(ServerLevel level, UUID id,
                                                    VirtualGondolaSavedData.VirtualGondolaData checkpoint) {
        if (ACTIVE_GONDOLAS.containsKey(id)) return true;

        // Matching uses the checkpoint's distance projected to now, with a 2.0 block tolerance for
        // drift.
        double expectedDistance = checkpoint.distanceAt(level.getGameTime());
        for (ActiveGondola active : ACTIVE_GONDOLAS.values()) {
            if (active.level == level
                    && active.firstWheel.equals(checkpoint.firstWheel())
                    && active.secondWheel.equals(checkpoint.secondWheel())
                    && active.side == checkpoint.side()
                    && Math.abs(active.distance - expectedDistance) < 2.0) {
                return true;
            }
        }
        return false;
    }

    private static boolean isVirtualGondolaReturnUseful(ServerLevel level, BlockPos target) {
        if (!isBlockChunkLoaded(level, target)) return false;
        return isWithinStaticGondolaReturnRange(level, target);
    }

    private static boolean playerLooksTowards(ServerPlayer player, BlockPos target) {
        Vec3 look = player.getLookAngle();
        Vec3 toTarget = Vec3.atCenterOf(target).subtract(player.position());
        double horizontalLength = Math.sqrt(toTarget.x * toTarget.x + toTarget.z * toTarget.z);
        // A target directly above or below the player, within 0.001 horizontally, counts as in
        // view.
        if (horizontalLength < 0.001) return true;

        // Uses only the horizontal part; a dot product of zero or more means the target is not
        // behind the player.
        return (look.x * toTarget.x + look.z * toTarget.z) / horizontalLength >= 0.0;
    }

    private static boolean canPlaceVirtualGondola(ServerLevel level, BlockPos anchor,
                                                  List<VirtualGondolaSavedData.CabinBlock> cabin) {
        for (VirtualGondolaSavedData.CabinBlock block : cabin) {
            BlockPos target = applyOffset(anchor, block.offset());
            // Fails when any cabin block would land in an unloaded chunk or on a block that is not
            // air, so a cabin is never placed in part.
            if (!isBlockChunkLoaded(level, target) || !level.getBlockState(target).isAir()) {
                return false;
            }
        }
        return true;
    }
}
