package net.landeno.aeronautics;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.decoration.slidingDoor.SlidingDoorBlock;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import net.landeno.block.GondolaTrack;
import net.landeno.block.LinkedCablewayTrack;
import net.landeno.block.SeilbahnRadBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * Manages gondola constraints on cableway routes.
 */
public final class GondolaConstraintManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final double CHUNK_REATTACH_DISTANCE_SQR = 24.0 * 24.0;

    private static volatile boolean shuttingDown;
    private static final TicketType<ChunkPos> GONDOLA_WHEEL_TICKET = TicketType.create("landeno_gondola_wheel",
            Comparator.comparingLong(ChunkPos::toLong), 100);
    private static final int MAX_WHEEL_TICKETS_PER_LEVEL = 6;
    private static final Map<ServerLevel, Map<Long, Long>> WHEEL_TICKETS = new ConcurrentHashMap<>();

    /**
     * Axes locked by the anchor joint: all linear axes and the yaw axis.
     * Angular X/Z stay free as swing axes and are bounded by the swing limits.
     */
    private static final Set<ConstraintJointAxis> ANCHOR_LOCKED_AXES = Set.of(
            ConstraintJointAxis.LINEAR_X,
            ConstraintJointAxis.LINEAR_Y,
            ConstraintJointAxis.LINEAR_Z,
            ConstraintJointAxis.ANGULAR_Y);

    private record RouteKey(BlockPos first, BlockPos second) {
        private static RouteKey of(BlockPos a, BlockPos b) {
            // Orders the pair by packed position so that A->B and B->A give the same key; this
            // lets the sets in collectLinkedBridges skip a route seen from its other wheel.
            return a.asLong() <= b.asLong() ? new RouteKey(a, b) : new RouteKey(b, a);
        }
    }

    public record BridgeMount(BlockPos firstWheel, BlockPos secondWheel, int side, double routeDistance,
                              Vec3 cablePoint, Vec3 tangent, double bridgeDistance, double score) {
    }

    private record LinkedBridge(RouteWheels route, LinkedCablewayTrack track) {
    }

    private record RouteWheels(SeilbahnRadBlockEntity first, SeilbahnRadBlockEntity second) {
    }

    private static BridgeMount bridgeMount(LinkedBridge bridge, LinkedCablewayTrack.BridgeHit hit) {
        return new BridgeMount(bridge.route().first().getBlockPos(), bridge.route().second().getBlockPos(), 1,
                bridge.track().firstRouteDistanceNear(hit.distance()), hit.point(),
                bridge.track().tangentAt(hit.distance()), hit.distance(), hit.score());
    }

    private static List<LinkedBridge> collectLinkedBridges(ServerLevel level, Vec3 center, int chunkRadius) {
        List<LinkedBridge> bridges = new ArrayList<>();
        Set<RouteKey> checkedRoutes = new HashSet<>();
        Set<RouteKey> checkedLinks = new HashSet<>();
        int centerChunkX = (int) Math.floor(center.x) >> 4;
        int centerChunkZ = (int) Math.floor(center.z) >> 4;
        for (int chunkX = centerChunkX - chunkRadius; chunkX <= centerChunkX + chunkRadius; chunkX++) {
            for (int chunkZ = centerChunkZ - chunkRadius; chunkZ <= centerChunkZ + chunkRadius; chunkZ++) {
                if (!level.hasChunk(chunkX, chunkZ)) continue;

                for (BlockEntity entity : level.getChunk(chunkX, chunkZ).getBlockEntities().values()) {
                    if (!(entity instanceof SeilbahnRadBlockEntity wheel) || !wheel.hasConnection()
                            || wheel.getConnectedRad() == null) continue;

                    BlockPos wheelPos = wheel.getBlockPos();
                    BlockPos connectedPos = wheel.getConnectedRad();
                    // Each route is handled once, even though both of its wheels may appear in the
                    // scanned chunks.
                    if (!checkedRoutes.add(RouteKey.of(wheelPos, connectedPos))) continue;

                    // The owner is the wheel with the smaller x, then y, then z, so both ends of a
                    // route build the same first/second order.
                    BlockPos firstPos = isRouteOwner(wheelPos, connectedPos) ? wheelPos : connectedPos;
                    BlockPos secondPos = firstPos.equals(wheelPos) ? connectedPos : wheelPos;
                    RouteWheels route = getRouteWheels(level, firstPos, secondPos);
                    if (route == null) continue;

                    for (SeilbahnRadBlockEntity candidate : List.of(route.first(), route.second())) {
                        BlockPos transferPos = candidate.getTransferWheel();
                        if (transferPos == null || !candidate.isTransferEnabled()
                                || !isBlockChunkLoaded(level, transferPos)
                                || !(level.getBlockEntity(transferPos) instanceof SeilbahnRadBlockEntity linkedWheel)) continue;
                        if (!candidate.isReciprocallyLinkedTo(linkedWheel)
                                || !linkedWheel.isTransferEnabled() || linkedWheel.getConnectedRad() == null
                                || !checkedLinks.add(RouteKey.of(candidate.getBlockPos(), transferPos))) continue;

                        RouteWheels linkedRoute = getRouteWheels(level, transferPos, linkedWheel.getConnectedRad());
                        if (linkedRoute == null) continue;

                        LinkedCablewayTrack track = LinkedCablewayTrack.create(linkedTrackRoute(route),
                                candidate.getBlockPos(), linkedTrackRoute(linkedRoute), transferPos, 1);
                        if (track != null) bridges.add(new LinkedBridge(route, track));
                        // Only the first valid transfer from a route is turned into a bridge; its
                        // other wheel is not checked again.
                        break;
                    }
                }
            }
        }
        return bridges;
    }

    private static boolean isRouteOwner(BlockPos first, BlockPos second) {
        int x = Integer.compare(first.getX(), second.getX());
        if (x != 0) return x < 0;
        int y = Integer.compare(first.getY(), second.getY());
        return y != 0 ? y < 0 : first.getZ() < second.getZ();
    }

    private static double facingAngle(Direction facing) {
        return switch (facing) {
            case EAST -> 3.0 * Math.PI / 2.0;
            case WEST -> Math.PI / 2.0;
            case SOUTH -> 0.0;
            case NORTH -> Math.PI;
            default -> 0.0;
        };
    }

    private static double cabinYawOffset(ActiveGondola active, BlockPos firstWheel, BlockPos secondWheel) {
        // Cache key for the yaw offset; it changes when either wheel or the body object changes,
        // so the hanger lookup is redone only then. Collisions are possible but only cause a stale
        // offset.
        long key = firstWheel.asLong() * 31L + secondWheel.asLong() + System.identityHashCode(active.body);
        // Reuses the offset computed for the same route and body instead of scanning for the
        // anchor block every tick.
        if (active.yawOffsetKey == key) return active.yawOffset;

        double offset = 0.0;
        BlockPos hanger = findGondolaAnchor(active.level, active.body);
        if (hanger != null) {
            BlockState state = active.level.getBlockState(hanger);
            // With no horizontal facing on the hanger, the offset stays 0 and the cabin follows
            // the route yaw unchanged.
            if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                offset = facingAngle(state.getValue(BlockStateProperties.HORIZONTAL_FACING))
                        - facingAngle(facingForRoute(firstWheel, secondWheel));
            }
        }

        active.yawOffsetKey = key;
        active.yawOffset = offset;
        return offset;
    }

    private static double yawForRoute(BlockPos firstWheel, BlockPos secondWheel, Vec3 tangent) {
        double yaw = Math.atan2(tangent.z, -tangent.x);
        // For routes that run mainly along Z, a quarter turn is added, so the cabin yaw is
        // measured against the dominant axis of the wheel pair.
        if (Math.abs(secondWheel.getZ() - firstWheel.getZ())
                > Math.abs(secondWheel.getX() - firstWheel.getX())) yaw += Math.PI / 2.0;
        return yaw;
    }

    private static void setSwingLimits(GenericConstraintHandle handle, double maximumAngle) {
        handle.setLimit(ConstraintJointAxis.ANGULAR_X, -maximumAngle, maximumAngle);
        handle.setLimit(ConstraintJointAxis.ANGULAR_Z, -maximumAngle, maximumAngle);
    }

    private static GenericConstraintHandle createAnchorConstraint(ActiveGondola active,
                                                                  double maximumAngle) {
        SubLevelPhysicsSystem physicsSystem = SubLevelPhysicsSystem.get(active.level);
        if (physicsSystem == null) throw new IllegalStateException("Sable physics system is unavailable");

        // The first body is null, so the joint ties the gondola to a fixed world anchor.
        GenericConstraintHandle handle = (GenericConstraintHandle) physicsSystem.getPipeline().addConstraint(null, active.body,
                new GenericConstraintConfiguration(active.anchorWorld, active.bodyPoint,
                        new Quaterniond(), new Quaterniond(), ANCHOR_LOCKED_AXES));
        // Limits are set after creation because the configuration only lists which axes are
        // locked; the free swing axes are bounded here.
        setSwingLimits(handle, maximumAngle);
        return handle;
    }

    private static void setGondolaDoors(ActiveGondola active,
                                        SeilbahnRadBlockEntity.StationDoorMode mode,
                                        Vec3 tangent) {
        updateGondolaDoors(active, state -> doorMatchesMode(active, state, mode, tangent));
        active.doorsOpen = mode != SeilbahnRadBlockEntity.StationDoorMode.NONE;
    }

    private static void closeGondolaDoors(ActiveGondola active) {
        updateGondolaDoors(active, state -> false);
        active.doorsOpen = false;
    }

    private static void updateGondolaDoors(ActiveGondola active, Predicate<BlockState> shouldBeOpen) {
        for (PlotChunkHolder holder : active.body.getPlot().getLoadedChunks()) {
            LevelChunk chunk = holder.getChunk();
            BoundingBox3ic bounds = holder.getBoundingBox();
            if (bounds == null) continue;

            int chunkMinX = chunk.getPos().getMinBlockX();
            int chunkMinZ = chunk.getPos().getMinBlockZ();
            for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
                for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                    for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                        // Plot bounds are local to the chunk in X/Z, while Y is absolute.
                        BlockPos pos = new BlockPos(chunkMinX + x, y, chunkMinZ + z);
                        BlockState state = active.level.getBlockState(pos);
                        boolean open = shouldBeOpen.test(state);
                        // The predicate is evaluated before the door check, but only DoorBlocks
                        // with an OPEN property whose value differs are changed, so blocks that
                        // are already correct are left alone.
                        if (!(state.getBlock() instanceof DoorBlock)
                                || !state.hasProperty(BlockStateProperties.OPEN)
                                || state.getValue(BlockStateProperties.OPEN) == open) continue;

                        if (state.getBlock() instanceof SlidingDoorBlock slidingDoor) {
                            // Sliding doors are toggled only through their lower half; the block
                            // handles the upper half, so setting both halves would toggle the door
                            // twice.
                            if (state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER) {
                                slidingDoor.setOpen(null, active.level, state, pos, open);
                            }
                        } else {
                            active.level.setBlock(pos, state.setValue(BlockStateProperties.OPEN, open),
                                    3, 512);
                        }
                    }
                }
            }
        }
    }

    private static boolean doorMatchesMode(ActiveGondola active, BlockState state,
                                           SeilbahnRadBlockEntity.StationDoorMode mode,
                                           Vec3 tangent) {
        if (mode == SeilbahnRadBlockEntity.StationDoorMode.NONE
                || !(state.getBlock() instanceof DoorBlock)) return false;
        if (mode == SeilbahnRadBlockEntity.StationDoorMode.BOTH) return true;
        if (!state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return false;

        Direction localFacing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        Vector3d normal = new Vector3d(localFacing.getStepX(), 0.0, localFacing.getStepZ());
        active.body.logicalPose().orientation().transform(normal);
        double normalLength = Math.sqrt(normal.x * normal.x + normal.z * normal.z);
        double tangentLength = Math.sqrt(tangent.x * tangent.x + tangent.z * tangent.z);
        // A degenerate horizontal normal or tangent, for example a vertical tangent, leaves the
        // door closed instead of dividing by nearly zero.
        if (normalLength < 1.0e-6 || tangentLength < 1.0e-6) return false;

        // The right-hand vector is the tangent turned 90 degrees in the horizontal plane; a
        // tangent of (1,0,0) gives a right of (0,0,1).
        double rightX = -tangent.z / tangentLength;
        double rightZ = tangent.x / tangentLength;
        double side = normal.x / normalLength * rightX + normal.z / normalLength * rightZ;
        // A threshold of 0.5 means within about 60 degrees of the right or left side; doors that
        // face forward or back match neither side.
        return mode == SeilbahnRadBlockEntity.StationDoorMode.RIGHT ? side > 0.5 : side < -0.5;
    }

    private static void updateStationDoors(ActiveGondola active, SeilbahnRadBlockEntity first,
                                           SeilbahnRadBlockEntity second,
                                           GondolaTrack.StationLocation location, Vec3 tangent) {
        // Leaving the station closes the doors once and resets all station state, so the next
        // station entry starts fresh.
        if (!location.inStation()) {
            if (active.inStation) closeGondolaDoors(active);
            active.inStation = false;
            active.stationWheel = -1;
            active.stationCableSide = -1;
            active.passedStationWheel = false;
            return;
        }

        // Same station wheel and cable side means the gondola is still in the same stop; the doors
        // close only once it has passed the wheel curve, if the wheel asks for that.
        if (active.inStation && active.stationWheel == location.wheel()
                && active.stationCableSide == location.cableSide()) {
            if (location.onWheelCurve()) {
                active.passedStationWheel = true;
            } else if (active.passedStationWheel && active.closeDoorsAfterWheel && active.doorsOpen) {
                closeGondolaDoors(active);
            }
            return;
        }

        // Moving straight from one station stop to another first closes doors left open by the
        // earlier stop.
        if (active.inStation && active.closeDoorsAfterWheel && active.passedStationWheel && active.doorsOpen) {
            closeGondolaDoors(active);
        }
        SeilbahnRadBlockEntity stationWheel = location.wheel() == 0 ? first : second;
        active.stationWheel = location.wheel();
        active.stationCableSide = location.cableSide();
        active.closeDoorsAfterWheel = stationWheel.closesDoorsAfterWheel(active.stationCableSide);
        active.passedStationWheel = location.onWheelCurve();
        setGondolaDoors(active, stationWheel.getDoorMode(active.stationCableSide), tangent);
        active.inStation = true;
    }

    private static boolean ensureRouteReady(ActiveGondola active) {
        if (active.virtualRoute != null) return true;
        return getActiveRoute(active) != null;
    }

    private static void refreshLinkedTrack(ActiveGondola active, RouteWheels route) {
        if (route == null) return;

        SeilbahnRadBlockEntity linkedFrom = null;
        BlockPos linkedTo = null;
        for (SeilbahnRadBlockEntity candidate : List.of(route.first(), route.second())) {
            BlockPos transferPos = candidate.getTransferWheel();
            // A transfer wheel in an unloaded chunk keeps the current linked track if it uses that
            // same transfer, so the track is not dropped while a chunk is briefly unloaded.
            if (transferPos != null && !isBlockChunkLoaded(active.level, transferPos)) {
                if (active.linkedTrack != null
                        && candidate.getBlockPos().equals(active.linkedFirstTransfer)
                        && transferPos.equals(active.linkedSecondTransfer)) return;
                continue;
            }
            if (transferPos != null && candidate.isTransferEnabled()
                    && active.level.getBlockEntity(transferPos) instanceof SeilbahnRadBlockEntity linkedWheel
                    && candidate.isReciprocallyLinkedTo(linkedWheel) && linkedWheel.isTransferEnabled()) {
                linkedFrom = candidate;
                linkedTo = transferPos;
                break;
            }
        }
        // With no usable transfer, the gondola is put back onto the plain route at the position
        // the linked track maps to, and any pending bridge distance is discarded.
        if (linkedFrom == null || linkedTo == null) {
            active.pendingBridgeDistance = Double.NaN;
            if (active.linkedTrack != null) {
                LinkedCablewayTrack.Location location = active.linkedTrack.locationAt(active.frameDistance);
                if (location.route() != null) {
                    active.firstWheel = location.route().first();
                    active.secondWheel = location.route().second();
                    active.side = location.side();
                    active.distance = location.distance();
                    active.frameDistance = location.distance();
                }
                active.linkedTrack = null;
                active.linkedFirstTransfer = null;
                active.linkedSecondTransfer = null;
            }
            return;
        }
        if (!(active.level.getBlockEntity(linkedTo) instanceof SeilbahnRadBlockEntity linkedWheel)
                || linkedWheel.getConnectedRad() == null) return;

        RouteWheels linkedRoute = getRouteWheels(active.level, linkedTo, linkedWheel.getConnectedRad());
        if (linkedRoute == null) return;
        if (active.linkedTrack != null
                && linkedFrom.getBlockPos().equals(active.linkedFirstTransfer)
                && linkedTo.equals(active.linkedSecondTransfer)) return;

        LinkedCablewayTrack.Route firstSpec = linkedTrackRoute(route);
        LinkedCablewayTrack.Route secondSpec = linkedTrackRoute(linkedRoute);
        if (active.linkedTrack != null && active.linkedTrack.matches(firstSpec, linkedFrom.getBlockPos(),
                secondSpec, linkedTo, active.side)) return;

        LinkedCablewayTrack nextTrack = LinkedCablewayTrack.create(firstSpec,
                linkedFrom.getBlockPos(), secondSpec, linkedTo, active.side);
        if (nextTrack == null) return;
        // Distances are converted from the plain route into the coordinates of the new linked
        // track; a pending bridge distance, if set, then takes their place.
        active.distance = nextTrack.distanceFor(firstSpec, active.side, active.distance);
        active.frameDistance = nextTrack.distanceFor(firstSpec, active.side, active.frameDistance);
        if (!Double.isNaN(active.pendingBridgeDistance)) {
            active.distance = active.pendingBridgeDistance;
            active.frameDistance = active.pendingBridgeDistance;
            active.pendingBridgeDistance = Double.NaN;
        }
        active.linkedTrack = nextTrack;
        // Stored as immutable copies, since getBlockPos may hand out a mutable position.
        active.linkedFirstTransfer = linkedFrom.getBlockPos().immutable();
        active.linkedSecondTransfer = linkedTo.immutable();
    }

    private static LinkedCablewayTrack.Route linkedTrackRoute(RouteWheels route) {
        List<BlockPos> supports = route.first().getSupportPositions();
        double firstLength = route.first().getStationLength();
        double secondLength = route.second().getStationLength();
        return new LinkedCablewayTrack.Route(route.first().getBlockPos(), route.second().getBlockPos(),
                supports, firstLength, secondLength, GondolaTrack.totalLength(
                        route.first().getBlockPos(), route.second().getBlockPos(), supports, firstLength, secondLength));
    }

    private static void saveActiveGondolaData(ActiveGondola active) {
        // Dismantled or released gondolas are not saved, so they are not restored onto the cable.
        if (active == null || active.manuallyDismantled || active.releasedFree) return;
        if (active.linkedTrack != null) {
            // Saves against the underlying plain route, so reloaded data does not depend on a
            // linked track being rebuilt.
            LinkedCablewayTrack.Location location = active.linkedTrack.locationAt(active.distance);
            if (location.route() != null) {
                saveGondolaData(active.level, active.body, location.route().first(),
                        location.route().second(), location.side(), location.distance(), active.bodyPoint);
                return;
            }
        }
        saveGondolaData(active.level, active.body, active.firstWheel, active.secondWheel,
                active.side, active.distance, active.bodyPoint);
    }

    private static RouteWheels getActiveRoute(ActiveGondola active) {
        return getRouteWheels(active.level, active.firstWheel, active.secondWheel);
    }

    private static RouteWheels getRouteWheels(ServerLevel level, BlockPos firstWheel, BlockPos secondWheel) {
        if (firstWheel == null || secondWheel == null
                || !isBlockChunkLoaded(level, firstWheel) || !isBlockChunkLoaded(level, secondWheel)) return null;

        // Both wheels must point at each other; a one-sided connection is not treated as a route.
        if (level.getBlockEntity(firstWheel) instanceof SeilbahnRadBlockEntity first
                && level.getBlockEntity(secondWheel) instanceof SeilbahnRadBlockEntity second
                && secondWheel.equals(first.getConnectedRad())
                && firstWheel.equals(second.getConnectedRad())) {
            return new RouteWheels(first, second);
        }
        return null;
    }

    private static boolean isStaticGondolaDriveMoving(RouteWheels route) {
        // Only the first wheel's speed is checked; a magnitude at or below 0.0001 counts as
        // stopped.
        return route != null && Math.abs(route.first().getSpeed()) > 0.0001f;
    }

    private static void requestWheelChunks(ActiveGondola active, long gameTime) {
        // No tickets are requested while the server is shutting down or when the level has no
        // players, so gondolas cannot keep an empty level loaded.
        if (shuttingDown || active.level.players().isEmpty()) return;

        Map<Long, Long> tickets = WHEEL_TICKETS.computeIfAbsent(active.level, ignored -> new ConcurrentHashMap<>());
        // Drops entries whose expiry is more than 200 ticks in the past, so a chunk that was never
        // confirmed loaded frees its slot in the per-level cap and can be requested again later.
        tickets.values().removeIf(expiry -> expiry < gameTime - 200L);
        ServerChunkCache cache = active.level.getChunkSource();
        for (BlockPos wheel : new BlockPos[]{active.firstWheel, active.secondWheel}) {
            if (wheel == null) continue;
            ChunkPos chunk = new ChunkPos(wheel);
            // Once a wheel chunk is loaded its entry is removed, freeing a slot under the
            // per-level cap.
            if (isBlockChunkLoaded(active.level, wheel)) {
                tickets.remove(chunk.toLong());
                continue;
            }

            Long next = tickets.get(chunk.toLong());
            // Caps the number of distinct wheel chunks tracked per level at
            // MAX_WHEEL_TICKETS_PER_LEVEL; chunks already in the map can still be re-requested
            // even when the map is full.
            if (next == null && tickets.size() >= MAX_WHEEL_TICKETS_PER_LEVEL) continue;
            // Throttles repeat requests: a chunk is asked for again at most every 40 ticks after
            // its last request.
            if (next != null && gameTime < next) continue;

            cache.addRegionTicket(GONDOLA_WHEEL_TICKET, chunk, 1, chunk);
            // The stored value is the earliest game time for the next request, not the ticket's
            // lifetime; the ticket itself expires through the ticket type's timeout of 100.
            tickets.put(chunk.toLong(), gameTime + 40L);
        }
    }

    private static boolean isBlockChunkLoaded(ServerLevel level, BlockPos pos) {
        return level.isLoaded(pos);
    }

    private static boolean tryReattachAfterChunkReload(ActiveGondola active) {
        // A released gondola can only catch a nearby cable; a virtual route goes straight to its
        // known cable.
        if (active.releasedFree) return tryReattachIfNearCable(active);
        if (active.virtualRoute != null) return tryReattachToKnownCable(active);
        if (tryReattachIfNearCable(active)) {
            LOGGER.info("[Landeno] tryReattachIfNearCable fired for gondola " + active.id + ".");
            return true;
        }

        RouteWheels route = getActiveRoute(active);
        if (route != null) {
            Vec3 cablePoint = GondolaTrack.gondolaPointAt(active.firstWheel, active.secondWheel,
                    active.side, active.frameDistance, route.first().getSupportPositions(),
                    route.first().getStationLength(), route.second().getStationLength());
            Vector3d suspension = active.body.logicalPose().transformPosition(active.bodyPoint, new Vector3d());
            // Rebinding needs the suspension point within 24 blocks of the expected cable point;
            // the distance is compared in squared form against 576.
            if (cablePoint.distanceToSqr(suspension.x, suspension.y, suspension.z)
                    <= CHUNK_REATTACH_DISTANCE_SQR) {
                LOGGER.info("[Landeno] Rebinding detached gondola " + active.id + " to its known cable point.");
                return tryReattachToKnownCable(active);
            }
        }
        return false;
    }
}
