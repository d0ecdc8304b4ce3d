package net.landeno.aeronautics;

import com.mojang.logging.LogUtils;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import net.landeno.block.GondolaSensorBlockEntity;
import net.landeno.block.GondolaTrack;
import net.landeno.block.LinkedCablewayTrack;
import net.landeno.block.SeilbahnRadBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;

public final class GondolaConstraintManager {
    private static final Map<UUID, ActiveGondola> ACTIVE_GONDOLAS = new ConcurrentHashMap<>();
    private static final Set<MinecraftServer> READY_SERVERS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> CONVERTING_TO_STATIC_GONDOLAS = ConcurrentHashMap.newKeySet();
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final double NORMAL_MAX_SWING_ANGLE = Math.toRadians(50.0);
    private static final double SUPPORT_MAX_SWING_ANGLE = Math.toRadians(10.0);

    /**
     * Ids of gondola bodies declared untrusted and removed so their cabin can be rebuilt
     * from its checkpoint.
     */
    private static final Set<UUID> LOST_BODIES = ConcurrentHashMap.newKeySet();

    /** Gondolas waiting for their cable constraint; at most 32 are built per drain. */
    private static final Map<ServerLevel, ArrayDeque<ActiveGondola>> CABLE_BUILD_QUEUE =
        new ConcurrentHashMap<>();
    private static final AtomicInteger ADOPTED_TOTAL = new AtomicInteger();

    private record RouteWheels(SeilbahnRadBlockEntity first, SeilbahnRadBlockEntity second) {}

    private record VirtualRoute(List<BlockPos> supports, double firstStationLength, double secondStationLength,
            float speed) {}

    /**
     * Builds at most 32 cable constraints per call; stale or not-ready entries are skipped or
     * re-queued without counting toward that limit.
     */
    private static void drainCableBuildQueue(ServerLevel level, long gameTime) {
        ArrayDeque<ActiveGondola> queue = CABLE_BUILD_QUEUE.get(level);
        if (queue == null || queue.isEmpty()) {
            return;
        }

        int built = 0;
        while (built < 32) {
            ActiveGondola active = queue.poll();
            if (active == null) {
                return;
            }

            // Stale entry: body removed or gondola no longer registered under this entry.
            if (active.body.isRemoved() || ACTIVE_GONDOLAS.get(active.id) != active) {
                continue;
            }
            // Cleared before any early exit below so a re-queued gondola can be added to the queue
            // again by tick.
            active.cableBuildQueued = false;

            RigidBodyHandle bodyHandle = RigidBodyHandle.of(active.body);
            if (getActiveRoute(active) == null || bodyHandle == null || !bodyHandle.isValid()) {
                logWaitReason(active, "cable constraint pending (route or physics body not ready), staying held");
                // Resetting readySince forces the proximity check to run again before the next
                // queue attempt.
                active.readySince = Long.MIN_VALUE;
                queueTick(active, 10);
                continue;
            }

            built++;

            // Snap to the held pose and align the whole route batch before building.
            alignToHeldPoseAndBatch(active);

            LOGGER.info("[Landeno] Building cable constraint for gondola " + active.id
                + " (" + queue.size() + " more queued).");
            active.lastWaitReason = "";
            // Any hold constraint is removed first so the cable constraint does not join a second
            // anchor on the same body.
            removeConstraint(active);
            active.holdingInPlace = false;
            active.needsProximityCheck = false;
            if (!tryReattachToKnownCable(active)) {
                // The attach failed: hold the gondola again and re-arm the proximity check.
                LOGGER.warn("[Landeno] Cable constraint could not be started for gondola "
                    + active.id + "; holding it again and retrying later.");
                active.needsProximityCheck = true;
                tryHoldInPlace(active);
                queueTick(active, 20);
            }
        }
    }

    /**
     * Clears readySince on every attempt, so a gondola that is held again must pass the proximity
     * check anew.
     */
    private static boolean tryHoldInPlace(ActiveGondola active) {
        active.readySince = Long.MIN_VALUE;

        try {
            RigidBodyHandle bodyHandle = RigidBodyHandle.of(active.body);
            if (SubLevelPhysicsSystem.get(active.level) == null
                    || bodyHandle == null || !bodyHandle.isValid()) {
                return false;
            }
            Vector3d body = active.body.logicalPose().transformPosition(active.bodyPoint, new Vector3d());
            active.anchorWorld.set(body);
            // Anchor at the body's own position and orientation so the gondola stays
            // exactly where it already hangs.
            active.handle = createAnchorConstraint(active, NORMAL_MAX_SWING_ANGLE);
            active.handle.setFrame1(new Vector3d(body), new Quaterniond(active.body.logicalPose().orientation()));
            active.currentSwingLimit = NORMAL_MAX_SWING_ANGLE;
            active.holdingInPlace = true;
            LOGGER.info("[Landeno] Gondola " + active.id + " is held in place until its cable is ready.");
            return true;
        } catch (Exception exception) {
            // On failure the half-built handle is dropped so tick sees no handle and retries.
            active.handle = null;
            active.holdingInPlace = false;
            LOGGER.warn("[Landeno] Could not hold gondola " + active.id + " in place yet: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Checks whether an adopted gondola hangs close enough to its cable point to build its
     * constraint. A gondola whose route never loads, or which stays too far away, is
     * declared lost after 1200 ticks.
     */
    private static boolean passesAdoptionProximityCheck(ActiveGondola active, long gameTime) {
        RouteWheels route = getActiveRoute(active);
        if (route == null) {
            requestWheelChunks(active, gameTime);
            if (LOGGED_WAITING_FOR_ROUTE.add(active.id)) {
                LOGGER.info("[Landeno] Gondola " + active.id + " is waiting for its route wheels "
                    + active.firstWheel + " / " + active.secondWheel + " to load.");
            }
            // Gives up after 1200 ticks since adoption even when the route is still loading.
            if (gameTime - active.adoptedAt > 1200L) {
                declareAdoptedGondolaLost(active, "its cable route never became available");
            }
            return false;
        }

        Vec3 cablePoint = GondolaTrack.gondolaPointAt(
            active.firstWheel,
            active.secondWheel,
            active.side,
            active.frameDistance,
            route.first().getSupportPositions(),
            route.first().getStationLength(),
            route.second().getStationLength()
        );
        // Compare against the body's current logical pose.
        Vector3d body = active.body.logicalPose().transformPosition(active.bodyPoint, new Vector3d());
        double distanceSq = cablePoint.distanceToSqr(body.x, body.y, body.z);
        // The allowed distance widens from 24 to 64 blocks once 200 ticks have passed since
        // adoption; compared squared, so 576 and 4096.
        double limit = gameTime - active.adoptedAt > 200L ? 64.0 : 24.0;
        if (distanceSq <= limit * limit) {
            active.needsProximityCheck = false;
            LOGGED_WAITING_FOR_ROUTE.remove(active.id);
            LOGGED_TOO_FAR.remove(active.id);
            LOGGER.info("[Landeno] Gondola " + active.id + " passed the adoption check ("
                + String.format("%.1f", Math.sqrt(distanceSq)) + " blocks from its cable point); building its constraint.");
            return true;
        }

        if (LOGGED_TOO_FAR.add(active.id)) {
            LOGGER.info("[Landeno] Gondola " + active.id + " is " + (int) Math.sqrt(distanceSq)
                + " blocks from its cable point (limit 24, 64 after 200 ticks); it stays held and waits.");
        }
        if (tryReattachIfNearCable(active)) {
            // Reattached directly at the cable: no queued build is needed.
            active.needsProximityCheck = false;
            active.holdingInPlace = false;
            return false;
        }
        if (gameTime - active.adoptedAt > 1200L) {
            declareAdoptedGondolaLost(active, "its hanger is " + (int) Math.sqrt(distanceSq) + " blocks away from its cable point");
        }
        return false;
    }

    /**
     * The registry entry is removed only if it still maps to this gondola, so a newer entry under
     * the same id is kept.
     */
    private static void declareAdoptedGondolaLost(ActiveGondola active, String reason) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(active.level);
        removeConstraint(active);
        ACTIVE_GONDOLAS.remove(active.id, active);
        if (container != null) {
            declareGondolaBodyLost(active.level, container, active.body, reason);
        }
    }

    /**
     * Removes an untrusted gondola body so its cabin is rebuilt from its checkpoint. Without
     * a cabin checkpoint the body is left untouched.
     */
    private static void declareGondolaBodyLost(ServerLevel level, ServerSubLevelContainer container, ServerSubLevel body, String reason) {
        UUID id = body.getUniqueId();
        boolean hasCheckpoint = VirtualGondolaSavedData.get(level).checkpointEntries().containsKey(id);
        if (!hasCheckpoint) {
            LOGGER.warn("[Landeno] Gondola body " + id + " looks unreliable (" + reason + ") but no cabin checkpoint exists; leaving the body untouched.");
            return;
        }

        LOGGER.warn("[Landeno] RECOVERY: gondola body " + id + " is not trusted (" + reason + "); rebuilding the cabin from its verified checkpoint.");
        // The id is recorded as lost and dropped from the saved data and the registry before the
        // body is removed.
        LOST_BODIES.add(id);
        GondolaSavedData.get(level).remove(id);
        ACTIVE_GONDOLAS.remove(id);
        // The id sits in the converting set only while removal runs, and the finally clause clears
        // it even when removal throws.
        CONVERTING_TO_STATIC_GONDOLAS.add(id);
        try {
            container.removeSubLevel(body, SubLevelRemovalReason.REMOVED);
        } catch (Exception exception) {
            LOGGER.warn("[Landeno] Could not remove untrusted gondola body " + id + ": " + exception.getMessage());
        } finally {
            CONVERTING_TO_STATIC_GONDOLAS.remove(id);
        }
        markSableTicketsDirty(level);
    }

    private static final Set<UUID> LOGGED_WAITING_FOR_ROUTE = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> LOGGED_TOO_FAR = ConcurrentHashMap.newKeySet();
    private static final Map<ServerLevel, String> LAST_STATUS_SIGNATURE = new ConcurrentHashMap<>();

    /**
     * Liveness report: what is registered, loaded as a body and adopted. Logs only on
     * change so it stays readable.
     */
    private static void logGondolaStatus(ServerLevel level, ServerSubLevelContainer container) {
        GondolaSavedData data = GondolaSavedData.get(level);
        int registered = data.entries().size();
        int loadedBodies = 0;
        if (container != null) {
            for (SubLevel subLevel : container.getAllSubLevels()) {
                if (subLevel instanceof ServerSubLevel body && !body.isRemoved()) {
                    CompoundTag userData = body.getUserDataTag();
                    if (userData != null && userData.getBoolean("LandenoGondola")) {
                        loadedBodies++;
                    }
                }
            }
        }
        int active = 0;
        int withHandle = 0;
        StringBuilder waiting = new StringBuilder();
        for (ActiveGondola gondola : ACTIVE_GONDOLAS.values()) {
            if (gondola.level != level) {
                continue;
            }
            active++;
            if (gondola.handle != null && gondola.handle.isValid()) {
                withHandle++;
            } else {
                waiting.append("\n  - ").append(gondola.id).append(": ")
                    .append(gondola.cableBuildQueued ? "held, cable constraint queued"
                        : gondola.holdingInPlace ? "held in place (" + gondola.lastWaitReason + ")"
                        : gondola.detachedForChunkReload ? "detached, waiting for cable"
                        : gondola.needsProximityCheck ? "adopted, waiting for route/proximity" : "no constraint handle yet (retrying)");
            }
        }

        // A level with nothing registered, loaded or active logs nothing and keeps its previous
        // signature.
        if (registered == 0 && loadedBodies == 0 && active == 0) {
            return;
        }
        // The waiting list is not part of the signature, so a change only in wait reasons does not
        // log again.
        String signature = registered + "/" + loadedBodies + "/" + active + "/" + withHandle + "/" + ADOPTED_TOTAL.get();
        String previous = LAST_STATUS_SIGNATURE.put(level, signature);
        if (signature.equals(previous)) {
            return;
        }
        LOGGER.info("[Landeno] Gondola status: registered=" + registered
            + ", loadedBodies=" + loadedBodies
            + ", active=" + active
            + ", constrained=" + withHandle
            + ", adoptedTotal=" + ADOPTED_TOTAL.get() + waiting);
    }

    /**
     * Does nothing until the server is marked ready; every path that keeps the gondola alive must
     * call queueTick again, or it stops ticking.
     */
    private static void tick(UUID id) {
        ActiveGondola active = ACTIVE_GONDOLAS.get(id);
        if (active == null || !READY_SERVERS.contains(active.level.getServer())) {
            return;
        }
        if (active.manuallyDismantled) {
            discardGondolaRecoveryRecords(active.level, active.id);
            ACTIVE_GONDOLAS.remove(active.id, active);
            return;
        }

        if (active.body.isRemoved()) {
            active.handle = null;
            if (!active.detachedForChunkReload) {
                active.detachedForChunkReload = true;
                LOGGER.info("[Landeno] Gondola " + active.id + " was moved into Sable holding storage; waiting for Sable to load it again.");
            }
            // The entry is removed here; the gondola returns only when its body is loaded and
            // adopted again.
            ACTIVE_GONDOLAS.remove(active.id, active);
            return;
        }

        long gameTime = active.level.getGameTime();
        // A second tick in the same game tick only re-queues for the next tick, so a gondola
        // queued twice advances its distance once per game tick.
        if (active.lastUpdateGameTime == gameTime) {
            queueTick(active, 1);
            return;
        }
        active.lastUpdateGameTime = gameTime;

        ServerSubLevelContainer container = SubLevelContainer.getContainer(active.level);
        if (container == null) {
            queueTick(active, 20);
            return;
        }

        if (active.detachedForChunkReload) {
            if (!tryReattachAfterChunkReload(active)) {
                queueTick(active, 20);
            }
            return;
        }

        if (active.handle == null || !active.handle.isValid()) {
            if (active.handle != null && !active.holdingInPlace) {
                LOGGER.info("[Landeno] Gondola " + active.id + " lost its constraint handle; rebuilding.");
            }
            active.handle = null;
            active.holdingInPlace = false;
            if (active.needsProximityCheck) {
                // Adopted fresh from the world: hold it in place first, then build its
                // cable constraint once the proximity check passes.
                if (tryHoldInPlace(active)) {
                    queueTick(active, 5);
                } else {
                    logWaitReason(active, "hold pending (physics body not ready yet)");
                    queueTick(active, 2);
                }
                return;
            }
            // While an anchor retry is pending, no new reattach is started.
            if (active.anchorRetryPending) {
                // An anchor retry is already pending; check again shortly.
                queueTick(active, 5);
                return;
            }
            if (!tryReattachToKnownCable(active)) {
                queueTick(active, 20);
            }
            return;
        }

        if (active.holdingInPlace) {
            // The cable build is already queued: just wait for it.
            if (active.cableBuildQueued) {
                queueTick(active, 10);
                return;
            }
            // An adopted body must pass verification before its cable is built.
            if (active.verifyPending && !verifyAdoptedBody(active, gameTime)) {
                queueTick(active, 5);
                return;
            }
            // Do not build the cable constraint before the client-sync grace has passed.
            if (gameTime < active.constraintNotBefore) {
                if (getActiveRoute(active) == null) {
                    requestWheelChunks(active, gameTime);
                }
                logWaitReason(active, "waiting for client sync before building the cable constraint");
                queueTick(active, 5);
                return;
            }
            // Ready once the held pose is close enough to its cable point.
            if (active.readySince == Long.MIN_VALUE) {
                if (!passesAdoptionProximityCheck(active, gameTime)) {
                    queueTick(active, 5);
                    return;
                }
                // The proximity check can reattach the gondola directly and clear holdingInPlace;
                // then no queued build is wanted and the reattach path owns the next tick.
                if (!active.holdingInPlace) {
                    return;
                }
                active.readySince = gameTime;
            }
            // readySince stays set while waiting, so the gondola does not repeat the proximity
            // check for its route batch.
            if (!isRouteBatchReady(active, gameTime)) {
                logWaitReason(active, "waiting for the other gondolas of its route so all start together");
                queueTick(active, 5);
                return;
            }
            active.cableBuildQueued = true;
            CABLE_BUILD_QUEUE.computeIfAbsent(active.level, queuedLevel -> new ArrayDeque<>()).add(active);
            logWaitReason(active, "cable constraint pending (queued)");
            queueTick(active, 10);
            return;
        }

        // Stop here when the hanger split was detected and handled.
        if (!active.releasedFree && checkHangerSplit(active, gameTime)) {
            return;
        }

        RouteWheels route = getActiveRoute(active);
        if (route == null && isRouteDefinitelyInvalid(active)) {
            // A wheel is missing: after a few ticks of persistence the gondola is released
            // to fall as a free body.
            if (active.routeInvalidSince == Long.MIN_VALUE) {
                active.routeInvalidSince = gameTime;
            }
            // The route must stay invalid for more than 3 ticks after first detection before the
            // gondola is released.
            if (gameTime - active.routeInvalidSince <= 3) {
                queueTick(active, 1);
                return;
            }
            if (!active.routeInvalid) {
                active.routeInvalid = true;
                active.virtualRoute = null;
                active.rememberedRoute = null;
                LOGGER.warn("[Landeno] Gondola " + active.id + ": route invalid because a wheel "
                    + active.firstWheel + " / " + active.secondWheel + " is missing; the gondola is released and falls. Hold it at a cable to hang it again.");
                releaseGondolaToFreeBody(active);
                return;
            }
            queueTick(active, 20);
            return;
        }
        // A route that loads again clears both the invalid flag and its start tick, so a later
        // loss starts a fresh 3-tick count.
        if (route != null && (active.routeInvalid || active.routeInvalidSince != Long.MIN_VALUE)) {
            if (active.routeInvalid) {
                LOGGER.info("[Landeno] Gondola " + active.id + ": route is valid again; resuming.");
            }
            active.routeInvalid = false;
            active.routeInvalidSince = Long.MIN_VALUE;
        }
        if (route == null && active.virtualRoute != null) {
            tickVirtualRoute(active, gameTime);
            queueTick(active, 1);
            return;
        }
        if (route == null && active.virtualRoute == null && active.rememberedRoute != null) {
            // Route is not loaded: continue on a virtual route built from the last known
            // route data.
            active.virtualRoute = active.rememberedRoute;
            tickVirtualRoute(active, gameTime);
            queueTick(active, 1);
            return;
        }
        if (route == null) {
            // No route and no memory: detach only after several consecutive missing
            // checks, which rides out flicker at chunk-load boundaries.
            active.missingRouteTicks++;
            // Ten misses at 20-tick intervals, about 200 ticks in all, come before the detach.
            if (active.missingRouteTicks >= 10) {
                detachForChunkReload(active);
            } else {
                queueTick(active, 20);
            }
            return;
        }
        active.virtualRoute = null;
        active.missingRouteTicks = 0;
        // Stored each tick while the route is loaded, so a later unload can continue on a virtual
        // route from this data.
        active.rememberedRoute = new VirtualRoute(
            List.copyOf(route.first().getSupportPositions()),
            route.first().getStationLength(),
            route.second().getStationLength(),
            route.first().getSpeed()
        );

        refreshLinkedTrack(active, route);
        // The route is looked up again because refreshing the linked track can change which wheels
        // are active.
        route = getActiveRoute(active);
        if (route == null) {
            queueTick(active, 20);
            return;
        }

        SeilbahnRadBlockEntity firstWheel = route.first();
        float speed = firstWheel.getSpeed();
        active.distance += GondolaTrack.signedMovementPerTick(speed);
        // Frame distance follows the true distance by 35% of the gap each tick; a gap of 1.0
        // shrinks to 0.65, then about 0.42, which smooths jumps in the reported position.
        active.frameDistance += (active.distance - active.frameDistance) * 0.35;

        LinkedCablewayTrack.Location linkedTrackLocation = active.linkedTrack == null
            ? null
            : active.linkedTrack.locationAt(active.frameDistance);
        RouteWheels trackRoute = route;
        int trackSide = active.side;
        double trackDistance = active.frameDistance;
        Vec3 point;
        Vec3 tangent;
        GondolaTrack.StationLocation stationLocation;
        boolean onSupportGuide;
        boolean nearSupport;
        // On a linked track the position and tangent come from the linked track at frameDistance,
        // while station, support and sensor checks use the source route's own side and distance.
        if (linkedTrackLocation != null && linkedTrackLocation.route() != null) {
            RouteWheels sourceRoute = getRouteWheels(
                active.level,
                linkedTrackLocation.route().first(),
                linkedTrackLocation.route().second()
            );
            if (sourceRoute != null) {
                trackRoute = sourceRoute;
                trackSide = linkedTrackLocation.side();
                trackDistance = linkedTrackLocation.distance();
            }
            // If the source wheels are not loaded, the checks fall back to the gondola's own side
            // and frameDistance, while position still comes from the linked track.
            point = active.linkedTrack.pointAt(active.frameDistance);
            tangent = active.linkedTrack.tangentAt(active.frameDistance);
            stationLocation = linkedTrackLocation.route().stationLocation(trackSide, trackDistance);
            onSupportGuide = GondolaTrack.isOnSupportGuide(
                linkedTrackLocation.route().first(),
                linkedTrackLocation.route().second(),
                trackSide,
                trackDistance,
                linkedTrackLocation.route().supports(),
                linkedTrackLocation.route().firstStationLength(),
                linkedTrackLocation.route().secondStationLength()
            );
            nearSupport = GondolaTrack.isNearSupportForSound(
                linkedTrackLocation.route().first(),
                linkedTrackLocation.route().second(),
                trackSide,
                trackDistance,
                linkedTrackLocation.route().supports(),
                linkedTrackLocation.route().firstStationLength(),
                linkedTrackLocation.route().secondStationLength()
            );
        } else {
            List<BlockPos> supportPositions = firstWheel.getSupportPositions();
            double firstStationLength = firstWheel.getStationLength();
            double secondStationLength = route.second().getStationLength();
            point = GondolaTrack.gondolaPointAt(
                active.firstWheel,
                active.secondWheel,
                active.side,
                active.frameDistance,
                supportPositions,
                firstStationLength,
                secondStationLength
            );
            tangent = GondolaTrack.tangentAt(
                active.firstWheel,
                active.secondWheel,
                active.side,
                active.frameDistance,
                supportPositions,
                firstStationLength,
                secondStationLength
            );
            stationLocation = GondolaTrack.stationLocation(
                active.firstWheel,
                active.secondWheel,
                active.side,
                active.frameDistance,
                supportPositions,
                firstStationLength,
                secondStationLength
            );
            onSupportGuide = GondolaTrack.isOnSupportGuide(
                active.firstWheel,
                active.secondWheel,
                active.side,
                active.frameDistance,
                supportPositions,
                firstStationLength,
                secondStationLength
            );
            nearSupport = GondolaTrack.isNearSupportForSound(
                active.firstWheel,
                active.secondWheel,
                active.side,
                active.frameDistance,
                supportPositions,
                firstStationLength,
                secondStationLength
            );
        }

        // Save the gondola data every 100 ticks, staggered by gondola id so not every
        // gondola writes in the same tick.
        if ((gameTime + Math.floorMod(active.id.hashCode(), 100)) % 100L == 0L) {
            saveActiveGondolaData(active);
        }
        // Checkpoint the cabin every 1200 ticks so it can be rebuilt if its body is lost.
        if (active.lastCabinCheckpointTick == Long.MIN_VALUE
            || gameTime - active.lastCabinCheckpointTick >= 1200L) {
            checkpointActiveCabin(active, false);
        }

        // Let sensors along the route register the passing gondola.
        GondolaSensorBlockEntity.checkPassingGondola(
            active.level,
            trackRoute.first().getBlockPos(),
            trackRoute.second().getBlockPos(),
            active.id,
            point
        );
        // Direction of travel along the cable.
        Vec3 directionSign = speed < 0.0F ? tangent.scale(-1.0) : tangent;
        boolean inStation = stationLocation.inStation();
        SeilbahnRadBlockEntity locationWheel =
            stationLocation.wheel() == 0 ? trackRoute.first() : trackRoute.second();
        // In a station the wheel's station angle applies, on a support guide 10 degrees, elsewhere
        // the first wheel's route angle.
        double swingLimit = inStation
            ? Math.toRadians(locationWheel.getStationSwingAngle())
            : onSupportGuide ? SUPPORT_MAX_SWING_ANGLE : Math.toRadians(trackRoute.first().getRouteSwingAngle());
        // Limits are pushed to the physics handle only when the value changes.
        if (Double.compare(swingLimit, active.currentSwingLimit) != 0) {
            setSwingLimits(active.handle, swingLimit);
            active.currentSwingLimit = swingLimit;
        }
        updateStationDoors(active, trackRoute.first(), trackRoute.second(), stationLocation, directionSign);

        double yaw = yawForRoute(trackRoute.first().getBlockPos(), trackRoute.second().getBlockPos(), tangent)
            + cabinYawOffset(active, trackRoute.first().getBlockPos(), trackRoute.second().getBlockPos());

        // Wake the physics body when the drive starts or the body needs a wake-up.
        if (hasDriveJustStarted(active, speed) || needsPhysicsWake(active, speed, point, gameTime)) {
            wakeGondolaPhysics(active, directionSign, gameTime);
        }
        active.handle.setFrame1(
            new Vector3d(point.x, point.y, point.z),
            new Quaterniond().rotateY(yaw)
        );
        syncGondolaSound(active, point, speed, nearSupport, gameTime);
        queueTick(active, 1);
    }

}
