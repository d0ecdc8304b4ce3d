package net.landeno.aeronautics;

import com.mojang.logging.LogUtils;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.landeno.block.GondolaBlock;
import net.landeno.block.GondolaBlockEntity;
import net.landeno.block.GondolaTrack;
import net.landeno.block.LinkedCablewayTrack;
import net.landeno.block.ModBlocks;
import net.landeno.block.SeilbahnRadBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Unit;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;

public final class GondolaConstraintManager {
	private static final Map<UUID, ActiveGondola> ACTIVE_GONDOLAS = new ConcurrentHashMap<>();
	private static final Set<UUID> PENDING_RESTORES = ConcurrentHashMap.newKeySet();
	private static final Set<String> PENDING_STATIC_ASSEMBLIES = ConcurrentHashMap.newKeySet();
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final Set<UUID> LOST_BODIES = ConcurrentHashMap.newKeySet();

	/** Game time per level before which static gondolas are not restored or assembled. */
	private static final Map<ServerLevel, Long> RESTORE_NOT_BEFORE = new ConcurrentHashMap<>();
	private static final Map<ServerLevel, Long> DISTANT_STREAMING_NOT_BEFORE = new ConcurrentHashMap<>();

	private static void restoreSavedGondolaAsFreshPhysics(ServerLevel level, UUID oldBodyId, GondolaSavedData.GondolaData savedData, int attemptsRemaining) {
		GondolaSavedData store = GondolaSavedData.get(level);
		// Returns early if the entry was already removed or the body is active again, so a queued
		// retry that fires late does nothing.
		if (store.get(oldBodyId) == null || ACTIVE_GONDOLAS.containsKey(oldBodyId)) {
			return;
		}

		// Both wheel chunks must be loaded before the route is checked; otherwise an unloaded
		// wheel would look like a missing route and the saved gondola would be dropped for good.
		boolean wheelChunksLoaded = isBlockChunkLoaded(level, savedData.firstWheel()) && isBlockChunkLoaded(level, savedData.secondWheel());
		if (!wheelChunksLoaded) {
			retrySavedGondolaReplacement(level, oldBodyId, savedData, attemptsRemaining);
			return;
		}

		// A null route here means the wheels are gone or disconnected, so the saved entry is
		// removed for good and not retried.
		RouteWheels route = getRouteWheels(level, savedData.firstWheel(), savedData.secondWheel());
		if (route == null) {
			store.remove(oldBodyId);
			PENDING_RESTORES.remove(oldBodyId);
			markSableTicketsDirty(level);
			LOGGER.info("[Landeno] Dropped saved gondola " + oldBodyId + " because its cable wheels are gone or disconnected.");
			return;
		}

		SeilbahnRadBlockEntity first = route.first();
		SeilbahnRadBlockEntity second = route.second();
		List<BlockPos> supports = first.getSupportPositions();
		double firstStationLength = first.getStationLength();
		double secondStationLength = second.getStationLength();

		BlockPos restorePos = GondolaTrack.gondolaPosition(savedData.firstWheel(), savedData.secondWheel(), savedData.side(), savedData.distance(), supports, firstStationLength, secondStationLength);
		if (!isBlockChunkLoaded(level, restorePos)) {
			retrySavedGondolaReplacement(level, oldBodyId, savedData, attemptsRemaining);
			return;
		}

		BlockState currentState = level.getBlockState(restorePos);
		// Only air or an existing gondola block may be used; any other block at the restore
		// position drops the saved entry rather than overwriting it.
		if (!currentState.isAir() && !currentState.is(ModBlocks.GONDOLA.get())) {
			store.remove(oldBodyId);
			PENDING_RESTORES.remove(oldBodyId);
			markSableTicketsDirty(level);
			LOGGER.info("[Landeno] Dropped saved gondola " + oldBodyId + " because its restore position " + restorePos + " is blocked.");
			return;
		}

		Direction facing = facingForRoute(savedData.firstWheel(), savedData.secondWheel());
		BlockState gondolaState = ModBlocks.GONDOLA.get().defaultBlockState();
		if (gondolaState.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
			gondolaState = gondolaState.setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
		}

		// An existing gondola block is reused as is; a new block is placed only into air.
		if (currentState.isAir()) {
			level.setBlock(restorePos, gondolaState, Block.UPDATE_ALL);
		}

		// The block entity may not be available yet right after placement, so this counts as a
		// retry and does not drop the entry.
		if (!(level.getBlockEntity(restorePos) instanceof GondolaBlockEntity gondola)) {
			retrySavedGondolaReplacement(level, oldBodyId, savedData, attemptsRemaining);
			return;
		}

		gondola.attach(savedData.firstWheel(), savedData.secondWheel(), savedData.side(), savedData.distance());
		gondola.clearPhysicsAssembled();
		gondola.sendData();
		level.sendBlockUpdated(restorePos, gondolaState, gondolaState, Block.UPDATE_ALL);

		// The saved entry is removed only after the block is attached, so a failure earlier in
		// this method leaves it in place for a later retry.
		store.remove(oldBodyId);
		PENDING_RESTORES.remove(oldBodyId);
		markSableTicketsDirty(level);
		rememberStaticGondola(level, restorePos);
		// Physics assembly is delayed 40 ticks after the block is rebuilt and runs with the saved
		// distance, not a freshly advanced one.
		schedule(level, 40, () -> assembleRestoredGondola(level, restorePos, savedData.firstWheel(), savedData.secondWheel(), savedData.side(), savedData.distance()));
		LOGGER.info("[Landeno] Rebuilt saved gondola " + oldBodyId + " as a fresh gondola block at " + restorePos + "; assembling physics after world load.");
	}

	private static boolean isStaticGondolaRestoreAllowed(ServerLevel level) {
		// With no entry for the level the default is Long.MIN_VALUE, so restores are allowed until
		// a not-before time is set.
		return level != null && level.getGameTime() >= RESTORE_NOT_BEFORE.getOrDefault(level, Long.MIN_VALUE);
	}

	private static boolean isDistantStreamingAllowed(ServerLevel level) {
		// With no entry the default is Long.MAX_VALUE, so distant streaming stays off until a
		// not-before time is set, and it is also off while the level has no players.
		return level != null && !level.players().isEmpty()
			&& level.getGameTime() >= DISTANT_STREAMING_NOT_BEFORE.getOrDefault(level, Long.MAX_VALUE);
	}

	private static void queueStaticGondolaAssembly(ServerLevel level, BlockPos pos) {
		String key = staticAssemblyKey(level, pos);
		// Set.add returns false for a key that is already queued, so each level and position has
		// at most one pending assembly at a time.
		if (!PENDING_STATIC_ASSEMBLIES.add(key)) {
			return;
		}
		schedule(level, 40, () -> {
			// The key is released before the attempt runs, so a failed attempt can queue itself
			// again.
			PENDING_STATIC_ASSEMBLIES.remove(key);
			assembleStaticGondolaIfReady(level, pos);
		});
	}

	private static String staticAssemblyKey(ServerLevel level, BlockPos pos) {
		// The key includes the dimension, so equal positions in different levels do not collide.
		return level.dimension().location() + "@" + pos.asLong();
	}

	private static void assembleStaticGondolaIfReady(ServerLevel level, BlockPos pos) {
		if (!isStaticGondolaRestoreAllowed(level)) {
			return;
		}
		if (!isBlockChunkLoaded(level, pos) || !(level.getBlockEntity(pos) instanceof GondolaBlockEntity gondola) || !gondola.isAttached() || gondola.isPhysicsAssembled()) {
			return;
		}

		BlockPos firstWheel = gondola.getFirstWheel();
		BlockPos secondWheel = gondola.getSecondWheel();
		int side = gondola.getSide();
		RouteWheels route = getRouteWheels(level, firstWheel, secondWheel);
		if (route == null) {
			// A missing route is retried only while the gondola is within return range; outside it
			// the gondola stays static and nothing is queued.
			if (isWithinStaticGondolaReturnRange(level, pos)) {
				queueStaticGondolaAssembly(level, pos);
			}
			return;
		}
		if (!isStaticGondolaDriveMoving(route)) {
			return;
		}

		// Advances the gondola's virtual motion to the current game time, so the body is assembled
		// where a moving gondola would have reached by now.
		double distance = gondola.advanceVirtualMotion(level.getGameTime());
		Vec3 anchorWorld = GondolaTrack.gondolaPointAt(firstWheel, secondWheel, side, distance,
			route.first().getSupportPositions(), route.first().getStationLength(), route.second().getStationLength());
		UUID bodyId = assembleGondola(level, pos, anchorWorld, firstWheel, secondWheel, side, distance, null);
		if (bodyId == null && isWithinStaticGondolaReturnRange(level, pos)) {
			queueStaticGondolaAssembly(level, pos);
		}
	}

	private static void retrySavedGondolaReplacement(ServerLevel level, UUID oldBodyId, GondolaSavedData.GondolaData savedData, int attemptsRemaining) {
		// Each retry takes one attempt off the budget and waits 40 ticks; at zero attempts the
		// saved entry is left in the store and not queued again.
		if (attemptsRemaining > 0) {
			queueSavedGondolaReplacement(level, oldBodyId, savedData, 40, attemptsRemaining - 1);
		}
	}

	private static void assembleRestoredGondola(ServerLevel level, BlockPos restorePos, BlockPos firstWheel, BlockPos secondWheel, int side, double distance) {
		if (!isStaticGondolaRestoreAllowed(level)) {
			return;
		}
		if (!(level.getBlockEntity(restorePos) instanceof GondolaBlockEntity gondola) || gondola.isPhysicsAssembled()) {
			return;
		}
		RouteWheels route = getRouteWheels(level, firstWheel, secondWheel);
		if (route == null) {
			queueStaticGondolaAssembly(level, restorePos);
			return;
		}
		if (!isStaticGondolaDriveMoving(route)) {
			rememberStaticGondola(level, restorePos);
			return;
		}
		Vec3 anchorWorld = GondolaTrack.gondolaPointAt(firstWheel, secondWheel, side, distance,
			route.first().getSupportPositions(), route.first().getStationLength(), route.second().getStationLength());
		if (assembleGondola(level, restorePos, anchorWorld, firstWheel, secondWheel, side, distance, null) == null) {
			queueStaticGondolaAssembly(level, restorePos);
		}
	}

	private static Direction facingForRoute(BlockPos firstWheel, BlockPos secondWheel) {
		// Ties go to the X axis. For example, wheels 10 blocks apart in X and 10 in Z give SOUTH,
		// and 3 in X with 8 in Z gives WEST.
		return Math.abs(secondWheel.getX() - firstWheel.getX()) >= Math.abs(secondWheel.getZ() - firstWheel.getZ()) ? Direction.SOUTH : Direction.WEST;
	}

	private static void dropLegacyCommandForceLoadTicket(ServerLevel level, ServerSubLevelContainer container, ServerSubLevel body) {
		try {
			if (container.removeForceLoadTicket(body, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE)) {
				LOGGER.info("[Landeno] Removed old command-forced Sable ticket for gondola " + body.getUniqueId() + ".");
			}
		} catch (Exception exception) {
			LOGGER.warn("[Landeno] Could not remove old Sable force-load ticket for gondola " + body.getUniqueId() + ": " + exception.getMessage());
		}
	}

	private static void saveGondolaData(ServerLevel level, ServerSubLevel body, BlockPos firstWheel, BlockPos secondWheel, int side, double distance, Vector3d bodyPoint) {
		saveGondolaData(level, body, firstWheel, secondWheel, side, distance, bodyPoint, false);
	}

	private static void saveGondolaData(ServerLevel level, ServerSubLevel body, BlockPos firstWheel, BlockPos secondWheel, int side, double distance, Vector3d bodyPoint, boolean flushNow) {
		CompoundTag existingData = body.getUserDataTag();
		// Any existing user data is copied, so keys that are not set here survive; the free flag
		// is cleared because the body is being bound to a cable again.
		CompoundTag data = existingData == null ? new CompoundTag() : existingData.copy();
		data.putBoolean("LandenoGondola", true);
		data.remove("LandenoFree");
		data.putLong("FirstWheel", firstWheel.asLong());
		data.putLong("SecondWheel", secondWheel.asLong());
		data.putInt("Side", side);
		data.putDouble("Distance", distance);
		data.putDouble("BodyPointX", bodyPoint.x);
		data.putDouble("BodyPointY", bodyPoint.y);
		data.putDouble("BodyPointZ", bodyPoint.z);
		body.setUserDataTag(data);
		// The last argument is false for bodies in LOST_BODIES, and the store receives the same
		// values as the body tag.
		GondolaSavedData.get(level).put(body.getUniqueId(), firstWheel, secondWheel, side, distance, bodyPoint.x, bodyPoint.y, bodyPoint.z, null, !LOST_BODIES.contains(body.getUniqueId()));
		// By default the data is only marked in the store; flushNow writes the level data storage
		// to disk right away.
		if (flushNow) level.getDataStorage().save();
	}

	private static void snapBodyToCable(ActiveGondola active) {
		// A cached virtual route comes first, then a linked track, and only then live wheel
		// lookup; if none gives a route, the body is left where it is.
		if (active.virtualRoute != null) {
			VirtualRoute route = active.virtualRoute;
			Vec3 cablePoint = GondolaTrack.gondolaPointAt(active.firstWheel, active.secondWheel, active.side, active.frameDistance, route.supports(), route.firstStationLength(), route.secondStationLength());
			Vec3 tangent = GondolaTrack.tangentAt(active.firstWheel, active.secondWheel, active.side, active.frameDistance, route.supports(), route.firstStationLength(), route.secondStationLength());
			active.anchorWorld.set(cablePoint.x, cablePoint.y, cablePoint.z);
			snapBodyToCable(active, cablePoint, tangent);
			return;
		}
		if (active.linkedTrack != null) {
			Vec3 cablePoint = active.linkedTrack.pointAt(active.frameDistance);
			Vec3 tangent = active.linkedTrack.tangentAt(active.frameDistance);
			active.anchorWorld.set(cablePoint.x, cablePoint.y, cablePoint.z);
			snapBodyToCable(active, cablePoint, tangent);
			return;
		}
		RouteWheels route = getRouteWheels(active.level, active.firstWheel, active.secondWheel);
		if (route == null) {
			return;
		}
		SeilbahnRadBlockEntity first = route.first();
		SeilbahnRadBlockEntity second = route.second();
		List<BlockPos> supports = first.getSupportPositions();
		double firstStationLength = first.getStationLength();
		double secondStationLength = second.getStationLength();
		Vec3 cablePoint = GondolaTrack.gondolaPointAt(active.firstWheel, active.secondWheel, active.side, active.frameDistance, supports, firstStationLength, secondStationLength);
		Vec3 tangent = GondolaTrack.tangentAt(active.firstWheel, active.secondWheel, active.side, active.frameDistance, supports, firstStationLength, secondStationLength);
		active.anchorWorld.set(cablePoint.x, cablePoint.y, cablePoint.z);
		snapBodyToCable(active, cablePoint, tangent);
	}

	private static void snapBodyToCable(ActiveGondola active, Vec3 cablePoint, Vec3 tangent) {
		// Only yaw is applied, so the cabin is always snapped upright whatever the slope of the
		// tangent.
		double yaw = yawForRoute(active.firstWheel, active.secondWheel, tangent) + cabinYawOffset(active, active.firstWheel, active.secondWheel);
		Quaterniond orientation = new Quaterniond().rotateY(yaw);
		active.snapOrientation = new Quaterniond(orientation);
		Pose3d pose = active.body.logicalPose();
		// The body point is turned into a scaled offset from the rotation point and rotated, so
		// subtracting it puts the body point exactly on the cable point.
		Vector3d localOffset = new Vector3d(active.bodyPoint).sub(pose.rotationPoint()).mul(pose.scale());
		orientation.transform(localOffset);
		Vector3d bodyPosition = new Vector3d(cablePoint.x, cablePoint.y, cablePoint.z).sub(localOffset);

		pose.position().set(bodyPosition);
		pose.orientation().set(orientation);
		// Both velocities are zeroed so the body does not keep momentum from before the snap.
		active.body.latestLinearVelocity.zero();
		active.body.latestAngularVelocity.zero();
		try {
			var bodyHandle = RigidBodyHandle.of(active.body);
			if (bodyHandle != null && bodyHandle.isValid()) {
				bodyHandle.teleport(bodyPosition, orientation);
			}
		} catch (Exception ignored) {
			// Teleporting the physics handle is best effort; the logical pose is already set.
		}
		// The last pose and global bounds are updated only after the new pose is set.
		active.body.updateLastPose();
		active.body.forceUpdateGlobalBounds();
	}

	private static boolean tryReattachIfNearCable(ActiveGondola active) {
		Vector3d suspensionPoint = active.body.logicalPose().transformPosition(active.bodyPoint, new Vector3d());
		Vec3 currentPoint = new Vec3(suspensionPoint.x, suspensionPoint.y, suspensionPoint.z);
		RouteCandidate nearbyRoute = findNearbyCable(active.level, currentPoint);
		if (nearbyRoute == null) {
			return false;
		}

		active.firstWheel = nearbyRoute.firstWheel();
		active.secondWheel = nearbyRoute.secondWheel();
		active.side = nearbyRoute.side();
		active.distance = nearbyRoute.distance();
		// Both the route distance and the frame distance are set to the match, so interpolation
		// starts from the reattach point.
		active.frameDistance = nearbyRoute.distance();
		active.anchorWorld.set(nearbyRoute.cablePoint.x, nearbyRoute.cablePoint.y, nearbyRoute.cablePoint.z);
		active.pendingBridgeDistance = nearbyRoute.bridgeDistance();
		// A non-NaN bridge distance means the match came from a linked bridge, so any previous
		// linked-track state is cleared and cannot carry over onto the new mount.
		if (!Double.isNaN(nearbyRoute.bridgeDistance())) {
			active.linkedTrack = null;
			active.linkedFirstTransfer = null;
			active.linkedSecondTransfer = null;
		}
		return tryReattachToKnownCable(active);
	}

	private static boolean tryReattachToKnownCable(ActiveGondola active) {
		// Fails unless there is a virtual route or an active route; the constraint is removed
		// before the static anchor is created.
		if (active.virtualRoute == null && getActiveRoute(active) == null) {
			return false;
		}
		active.releasedFree = false;
		active.hangerPlotPos = null;
		saveActiveGondolaData(active);
		removeConstraint(active);
		active.detachedForChunkReload = false;
		active.missingRouteTicks = 0;
		createStaticAnchor(active, null, 0);
		return true;
	}

	private static RouteCandidate findNearbyCable(ServerLevel level, Vec3 point) {
		int centerChunkX = (int) Math.floor(point.x) >> 4;
		int centerChunkZ = (int) Math.floor(point.z) >> 4;
		// Squared radius of 1.0 means only cable points within one block of the query point are
		// accepted; the bridge search below then uses this distance as its own limit.
		double nearestDistanceSq = 1.0;
		RouteCandidate nearest = null;
		Set<RouteKey> checkedRoutes = new HashSet<>();

		// Scans 12 chunks in each direction, a 25 by 25 square of chunks, and skips chunks that
		// are not loaded.
		for (int chunkX = centerChunkX - 12; chunkX <= centerChunkX + 12; chunkX++) {
			for (int chunkZ = centerChunkZ - 12; chunkZ <= centerChunkZ + 12; chunkZ++) {
				if (!level.hasChunk(chunkX, chunkZ)) {
					continue;
				}
				LevelChunk chunk = level.getChunk(chunkX, chunkZ);
				for (BlockEntity entity : chunk.getBlockEntities().values()) {
					if (!(entity instanceof SeilbahnRadBlockEntity wheel) || !wheel.hasConnection()) {
						continue;
					}
					BlockPos wheelPos = wheel.getBlockPos();
					BlockPos connectedPos = wheel.getConnectedRad();
					// Each wheel pair is checked once, because RouteKey orders the two positions
					// the same way whichever wheel is found first.
					if (connectedPos == null || !checkedRoutes.add(RouteKey.of(wheelPos, connectedPos))) {
						continue;
					}

					// Normalizes to the owner wheel, so the distance and side refer to the same
					// route direction whichever end was scanned.
					BlockPos firstPos = isRouteOwner(wheelPos, connectedPos) ? wheelPos : connectedPos;
					BlockPos secondPos = firstPos.equals(wheelPos) ? connectedPos : wheelPos;
					RouteWheels route = getRouteWheels(level, firstPos, secondPos);
					if (route == null) {
						continue;
					}
					SeilbahnRadBlockEntity first = route.first();
					SeilbahnRadBlockEntity second = route.second();
					List<BlockPos> supports = first.getSupportPositions();
					double firstStationLength = first.getStationLength();
					double secondStationLength = second.getStationLength();

					for (int side : new int[]{0, 1}) {
						double distance = GondolaTrack.nearestDistance(firstPos, secondPos, side, point, supports, firstStationLength, secondStationLength);
						Vec3 cablePoint = GondolaTrack.gondolaPointAt(firstPos, secondPos, side, distance, supports, firstStationLength, secondStationLength);
						double distanceSq = point.distanceToSqr(cablePoint);
						// Both cable sides are tested; with <= a later candidate at an equal
						// distance replaces an earlier one.
						if (distanceSq <= nearestDistanceSq) {
							nearestDistanceSq = distanceSq;
							nearest = new RouteCandidate(firstPos, secondPos, side, distance, cablePoint, List.copyOf(supports), Double.NaN);
						}
					}
				}
			}
		}
		// Runs after the wheel routes are scanned and uses the best route distance as its limit,
		// so a bridge point replaces the route match only if it is at least as close (score
		// compared against the squared distance).
		BridgeMount bridge = findBridgeMount(level, point, Math.sqrt(nearestDistanceSq));
		if (bridge != null) {
			nearest = new RouteCandidate(bridge.firstWheel, bridge.secondWheel, bridge.side, bridge.routeDistance, bridge.cablePoint, level.getBlockEntity(bridge.firstWheel) instanceof SeilbahnRadBlockEntity w ? List.copyOf(w.getSupportPositions()) : List.of(), bridge.bridgeDistance);
		}

		return nearest;
	}

	public static BridgeMount findBridgeMount(ServerLevel level, Vec3 point, double maxDistance) {
		BridgeMount best = null;
		double bestScore = maxDistance * maxDistance;
		for (LinkedBridge bridge : collectLinkedBridges(level, point, 12)) {
			LinkedCablewayTrack.BridgeHit hit = bridge.track().nearestBridgePoint(point);
			if (hit != null && hit.score() <= bestScore) {
				bestScore = hit.score();
				best = bridgeMount(bridge, hit);
			}
		}
		return best;
	}

	/**
	 * Center-of-screen targeting: find the nearest point on any bridge route to the player's camera ray.
	 */
	public static BridgeMount findBridgeMountByRay(ServerLevel level, Vec3 eye, Vec3 look, double maxRayDistance) {
		BridgeMount best = null;
		// A hit needs a score strictly below the current best, and that best is also passed to the
		// track lookup as its limit.
		double bestScore = maxRayDistance; // score must be below this
		for (LinkedBridge bridge : collectLinkedBridges(level, eye, 12)) {
			LinkedCablewayTrack.BridgeHit hit = bridge.track().nearestBridgePointToRay(eye, look, bestScore);
			if (hit != null && hit.score() < bestScore) {
				bestScore = hit.score();
				best = bridgeMount(bridge, hit);
			}
		}
		return best;
	}

	private record RouteKey(BlockPos first, BlockPos second) {
		private static RouteKey of(BlockPos a, BlockPos b) {
			// Orders by packed long value, so (a, b) and (b, a) give equal keys.
			return a.asLong() <= b.asLong() ? new RouteKey(a, b) : new RouteKey(b, a);
		}
	}

	private record RouteCandidate(BlockPos firstWheel, BlockPos secondWheel, int side, double distance, Vec3 cablePoint, List<BlockPos> supports, double bridgeDistance) {}
	public record BridgeMount(BlockPos firstWheel, BlockPos secondWheel, int side, double routeDistance, Vec3 cablePoint, Vec3 tangent, double bridgeDistance, double score) {}

	private record LinkedBridge(RouteWheels route, LinkedCablewayTrack track) {}

	private record VirtualRoute(List<BlockPos> supports, double firstStationLength, double secondStationLength, float speed) {}
	private record RouteWheels(SeilbahnRadBlockEntity first, SeilbahnRadBlockEntity second) {}
}
