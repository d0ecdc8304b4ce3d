package net.landeno.aeronautics;

import com.mojang.logging.LogUtils;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelTicketInfo;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.SubLevelTicketsSavedData;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.landeno.block.ModBlocks;
import net.landeno.block.RodelbahnBlock;
import net.landeno.block.TobogganTrack;
import net.landeno.block.TobogganTrackSavedData;
import net.landeno.entity.ModEntities;
import net.landeno.entity.SledSeatEntity;
import net.landeno.network.TobogganTrackPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * Lifecycle and motion of toboggan sleds: a sled is one RodelbahnBlock assembled into a Sable body
 * that a fully locked constraint holds on its track, with a SledSeatEntity that follows the body.
 * Sleds are parked as a plain block plus a TobogganTrackSavedData record when the world closes or
 * their body is lost, and assembled again from that record.
 */
public final class TobogganConstraintManager {
    /**
     * Live sleds keyed by the UUID of their physics body.
     */
    private static final Map<UUID, ActiveSled> ACTIVE_SLEDS = new ConcurrentHashMap<>();
    /**
     * Servers whose start or first login was seen; sleds are only driven on these.
     */
    private static final Set<MinecraftServer> READY_SERVERS = ConcurrentHashMap.newKeySet();
    /** Levels whose container already carries the removal observer. */
    private static final Set<ServerLevel> OBSERVED_LEVELS = ConcurrentHashMap.newKeySet();
    /** Bodies of live sleds that Sable put away into holding storage with their chunk. */
    private static final Set<UUID> UNLOADED_BODIES = ConcurrentHashMap.newKeySet();
    /** Game time per level before which parked sleds are not assembled automatically. */
    private static final Map<ServerLevel, Long> RESTORE_NOT_BEFORE = new ConcurrentHashMap<>();
    /** Next game time per level at which the player-driven restore check may run again. */
    private static final Map<ServerLevel, Long> NEXT_RESTORE_CHECK = new ConcurrentHashMap<>();
    /** Packed positions of parked sleds whose assembly is queued, grouped by level. */
    private static final Map<ServerLevel, Set<Long>> PENDING_RESTORES = new ConcurrentHashMap<>();
    /**
     * Track paths by track id. A path is rebuilt only when the saved chain's anchors, closed flag
     * or curves no longer match it, because sampling a spline every physics tick is costly.
     */
    private static final Map<UUID, TobogganTrack.TrackPath> PATHS = new ConcurrentHashMap<>();
    private static final Logger LOGGER = LogUtils.getLogger();
    private static volatile boolean shuttingDown;

    /**
     * Blocks per tick squared: 9.81 m/s² at 20 ticks per second is 0.0245, taking one block as one
     * metre.
     */
    private static final double GRAVITY = 0.025D;
    /**
     * Constant rolling resistance. It also keeps a sled still on slopes below about 1.4 degrees,
     * where gravity along the tangent is smaller than it.
     */
    private static final double ROLLING_FRICTION = 0.0006D;
    /** Drag per squared speed; on a 15% slope the sled settles at about 0.56 blocks per tick. */
    private static final double AIR_DRAG = 0.01D;
    /**
     * Deceleration of a full brake. It exceeds GRAVITY, so a fully braked sled holds even on a
     * vertical piece of track.
     */
    private static final double BRAKE_DECELERATION = 0.03D;
    /** 0.75 blocks per tick is 15 m/s, 54 km/h on the rider's display. */
    private static final double MAX_SPEED = 0.75D;
    /** Chain speed per motor RPM: 32 RPM pulls at 0.0625 blocks per tick (1.25 m/s). */
    private static final double LIFT_SPEED_PER_RPM = 1.0D / 512.0D;
    /**
     * 0.5 blocks per tick, 10 m/s, reached at 256 RPM.
     */
    private static final double MAX_LIFT_SPEED = 0.5D;
    /** New sleds start fully braked; the rider releases the brake with the forward key. */
    private static final int INITIAL_BRAKE_PERCENT = 100;
    /** Closest two sleds may stand on one track, measured along the track. */
    private static final double MIN_SLED_SPACING = 2.0D;
    /** Track offsets tried, in both directions, when the cell at a sled's distance is taken. */
    private static final double[] SPOT_OFFSETS = {0.0D, 0.75D, 1.5D, 2.25D, 3.0D, 3.75D, 4.5D};
    /** Farthest a sled may lie from the track it is put back on after an edit, restore or adoption. */
    private static final double REATTACH_DISTANCE_SQR = 1.5D * 1.5D;
    /**
     * 40 ticks, 2 seconds at 20 ticks per second.
     */
    private static final int RESTORE_DELAY = 40;
    /**
     * 20 ticks, one second.
     */
    private static final int RESTORE_CHECK_INTERVAL = 20;
    /**
     * SledSeatEntity centres its hitbox 0.75 above and 0.30 behind the seat. With these offsets
     * that box lies over the 1.3125-block-tall sled block, whose middle is 0.65625 above its base.
     */
    private static final double SEAT_FORWARD_OFFSET = 0.30D;
    /**
     * Works out to -0.09375, which puts the hitbox centre, 0.75 above the seat, at 0.65625 above
     * the base.
     */
    private static final double SEAT_HEIGHT_OFFSET = 0.65625D - 0.75D;
    /**
     * Key of the sled's own compound in the body's user data tag.
     */
    private static final String BODY_KEY = "LandenoSled";
    /**
     * A sled is held rigidly: its bottom point follows the track point and its orientation follows
     * the track frame, so every axis is locked.
     */
    private static final Set<ConstraintJointAxis> LOCKED_AXES = Set.of(
            ConstraintJointAxis.LINEAR_X,
            ConstraintJointAxis.LINEAR_Y,
            ConstraintJointAxis.LINEAR_Z,
            ConstraintJointAxis.ANGULAR_X,
            ConstraintJointAxis.ANGULAR_Y,
            ConstraintJointAxis.ANGULAR_Z);

    private TobogganConstraintManager() {
    }

    /**
     * Resets every static registry so no state is carried from one server into the next.
     */
    public static void clearActiveSleds() {
        ACTIVE_SLEDS.clear();
        READY_SERVERS.clear();
        OBSERVED_LEVELS.clear();
        UNLOADED_BODIES.clear();
        RESTORE_NOT_BEFORE.clear();
        NEXT_RESTORE_CHECK.clear();
        PENDING_RESTORES.clear();
        PATHS.clear();
    }

    /**
     * Once set, schedule queues nothing and most entry points return early until onServerStarted
     * clears it.
     */
    public static void beginShutdown() {
        shuttingDown = true;
    }

    public static boolean isShuttingDown() {
        return shuttingDown;
    }

    /** Marks a server ready and holds back automatic restores on its levels for a moment. */
    public static void onServerStarted(MinecraftServer server) {
        // The static state survives a server restart within the same process, so the shutdown
        // flag from the last run is cleared here.
        shuttingDown = false;
        READY_SERVERS.add(server);
        for (ServerLevel level : server.getAllLevels()) {
            // merge with max never brings an already later deadline forward.
            RESTORE_NOT_BEFORE.merge(level, level.getGameTime() + RESTORE_DELAY, Math::max);
        }
    }

    /**
     * The first login of a run. A player being in the world means the server runs, so it is marked
     * ready even if its start was missed, and the restore checks may run on the first player tick.
     */
    public static void onPlayerLoggedIn(MinecraftServer server) {
        if (server == null || shuttingDown) {
            return;
        }
        READY_SERVERS.add(server);
        int parked = 0;
        for (ServerLevel level : server.getAllLevels()) {
            // Clearing the next check time lets the first player tick run the restore check
            // without waiting for the interval.
            NEXT_RESTORE_CHECK.remove(level);
            parked += TobogganTrackSavedData.get(level).parkedSleds().size();
        }
        if (parked > 0) {
            LOGGER.info("[Landeno] " + parked + " parked sled(s) wait for players to come near.");
        }
    }

    /**
     * After a world join, waits RESTORE_DELAY ticks, then adopts sled bodies Sable loaded on its
     * own and assembles the parked sleds near players.
     */
    public static void beginWorldJoinRestore(ServerLevel level) {
        if (level == null || shuttingDown) {
            return;
        }
        RESTORE_NOT_BEFORE.merge(level, level.getGameTime() + RESTORE_DELAY, Math::max);
        schedule(level, RESTORE_DELAY, () -> {
            adoptLoadedSleds(level);
            restoreParkedSledsNearPlayers(level);
        });
    }

    /**
     * Puts a sled on the track the player clicked (an anchor) or looks at. Returns true only when a
     * sled body was assembled, so the caller uses up the item only then.
     */
    public static boolean placeSled(ServerLevel level, Player player, BlockPos clickedPos, boolean legacyModel) {
        if (level == null || player == null || shuttingDown) {
            return false;
        }
        // A clicked anchor wins; any other clicked block falls back to the track in view.
        TobogganTrack.TrackTarget target = clickedPos == null ? null
                : TobogganTrack.findTargetAtAnchor(level, clickedPos);
        if (target == null) {
            target = TobogganTrack.findLookTarget(level, player);
        }
        if (target == null) {
            player.displayClientMessage(Component.translatable("message.landeno.sled_no_track"), true);
            return false;
        }
        TobogganTrack.TrackPath path = target.path();
        PATHS.put(path.id(), path);
        // The target distance is clamped or wrapped into the path's range before it is used.
        double distance = normalizeDistance(path, target.distance());
        // The sled faces down the track the way the player looks along it.
        Vec3 look = player.getViewVector(1.0F);
        Vec3 tangent = path.tangentAt(distance);
        // Only the horizontal parts are compared. A look across the track, with a dot product of
        // exactly zero, counts as forward.
        int facing = look.x * tangent.x + look.z * tangent.z < 0.0D ? -1 : 1;

        Spot spot = findFreeSpot(level, path, distance);
        // Spacing is checked at the spot finally picked, which may lie up to 4.5 blocks from the
        // aimed distance.
        if (spot == null || isTrackOccupied(level, path, spot.distance())) {
            player.displayClientMessage(Component.translatable("message.landeno.sled_blocked"), true);
            return false;
        }
        ActiveSled active = assembleSled(level, spot.pos(), path, spot.distance(), 0.0D,
                INITIAL_BRAKE_PERCENT, facing, legacyModel);
        if (active == null) {
            player.displayClientMessage(Component.translatable("message.landeno.sled_assembly_failed"), true);
            return false;
        }
        LOGGER.info("[Landeno] Sled " + active.id + " placed on track " + path.id() + " at distance "
                + String.format("%.1f", active.distance) + ".");
        player.displayClientMessage(Component.translatable("message.landeno.sled_placed"), true);
        return true;
    }

    /**
     * Using a parked sled's block assembles it on the next tick, without waiting for the restore
     * delay. Returns false when nothing is parked at the position.
     */
    public static boolean activateParkedSled(ServerLevel level, BlockPos pos, Player player) {
        if (level == null || pos == null || shuttingDown
                || TobogganTrackSavedData.get(level).getParkedSled(pos) == null) {
            return false;
        }
        // An immutable copy, because the task runs a tick later and the given position may change.
        BlockPos parkedPos = pos.immutable();
        schedule(level, 1, () -> restoreNow(level, parkedPos));
        return true;
    }

    /**
     * Queues the assembly of the sled parked at this position; it runs once the level's restore
     * delay has passed. Repeated requests for one position are merged.
     */
    public static void restoreParkedSled(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null || shuttingDown) {
            return;
        }
        queueRestore(level, pos.immutable());
    }

    /**
     * Called on every player tick, so it runs its work at most once every RESTORE_CHECK_INTERVAL
     * ticks per level: adopts loaded sled bodies and queues parked sleds near players.
     */
    public static void requestParkedSledRestoreCheck(ServerLevel level) {
        if (level == null || shuttingDown) {
            return;
        }
        long gameTime = level.getGameTime();
        // Long.MIN_VALUE as the default lets the first check of a level run at once.
        if (gameTime < NEXT_RESTORE_CHECK.getOrDefault(level, Long.MIN_VALUE)
                || gameTime < RESTORE_NOT_BEFORE.getOrDefault(level, 0L)) {
            return;
        }
        NEXT_RESTORE_CHECK.put(level, gameTime + RESTORE_CHECK_INTERVAL);
        adoptLoadedSleds(level);
        restoreParkedSledsNearPlayers(level);
    }

    private static void restoreParkedSledsNearPlayers(ServerLevel level) {
        for (Map.Entry<BlockPos, TobogganTrackSavedData.ParkedSled> entry
                : TobogganTrackSavedData.get(level).parkedSleds()) {
            if (level.hasChunkAt(entry.getKey()) && isNearPlayer(level, entry.getKey())) {
                queueRestore(level, entry.getKey());
            }
        }
    }

    private static void queueRestore(ServerLevel level, BlockPos pos) {
        Set<Long> pending = PENDING_RESTORES.computeIfAbsent(level, ignored -> ConcurrentHashMap.newKeySet());
        // add returns false when the position is already queued, so repeated requests schedule
        // only one task.
        if (!pending.add(pos.asLong())) {
            return;
        }
        // Waits until the level's restore deadline, but at least 1 tick and at most RESTORE_DELAY.
        // A deadline 40 ticks ahead gives 40; a deadline already passed gives a negative wait and
        // so 1. The clamp also keeps the int cast in range.
        long wait = RESTORE_NOT_BEFORE.getOrDefault(level, 0L) - level.getGameTime();
        schedule(level, (int) Math.max(1L, Math.min(wait, RESTORE_DELAY)), () -> {
            // Removed before the deadline check, so the re-queue just below can add the position
            // again.
            pending.remove(pos.asLong());
            // Checked again here, because a scheduled task may run before its due tick.
            if (level.getGameTime() < RESTORE_NOT_BEFORE.getOrDefault(level, 0L)) {
                queueRestore(level, pos);
                return;
            }
            restoreNow(level, pos);
        });
    }

    /**
     * Assembles the sled parked at this position. A record whose track is gone is dropped; a
     * record whose cell is taken by another block moves to a free cell near it on the track.
     */
    private static void restoreNow(ServerLevel level, BlockPos pos) {
        if (shuttingDown || !level.hasChunkAt(pos)) {
            return;
        }
        TobogganTrackSavedData data = TobogganTrackSavedData.get(level);
        TobogganTrackSavedData.ParkedSled parked = data.getParkedSled(pos);
        if (parked == null) {
            return;
        }
        TobogganTrack.TrackPath path = pathFor(level, parked.trackId());
        if (path == null) {
            data.removeParkedSled(pos);
            LOGGER.info("[Landeno] Dropped the parked sled at " + pos + " because its track no longer exists.");
            return;
        }
        double distance = normalizeDistance(path, parked.distance());
        Vec3 base = new Vec3(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
        // An edited track may have moved the stored distance away from the parked block; the
        // record then takes the track point nearest the block.
        if (path.pointAt(distance).distanceToSqr(base) > REATTACH_DISTANCE_SQR) {
            distance = path.closestDistanceTo(base);
            parked = new TobogganTrackSavedData.ParkedSled(parked.trackId(), distance, parked.speed(),
                    parked.brakePercent(), parked.facingDirection(), parked.legacyModel(), level.getGameTime());
            data.updateParkedSled(pos, parked);
        }
        BlockPos sledPos = pos;
        // The parked cell stays when it already holds the sled block or is empty. Otherwise the
        // record moves to a free cell nearby, and if it cannot move nothing is assembled this
        // time.
        if (!level.getBlockState(pos).is(ModBlocks.RODELBAHN.get()) && !isFreeCell(level, pos)) {
            Spot spot = findFreeSpot(level, path, distance);
            if (spot == null || !data.moveParkedSled(pos, spot.pos())) {
                return;
            }
            sledPos = spot.pos();
            distance = spot.distance();
        }
        ActiveSled active = assembleSled(level, sledPos, path, distance, parked.speed(),
                parked.brakePercent(), parked.facingDirection(), parked.legacyModel());
        if (active != null) {
            // The record is removed at the cell actually used, which differs from pos after a
            // move.
            data.removeParkedSled(sledPos);
            LOGGER.info("[Landeno] Restored parked sled at " + sledPos + " as body " + active.id + ".");
        }
    }

    /**
     * Sets the sled block at pos, assembles it into a Sable body, holds it on the track and spawns
     * its seat. Returns null, and takes back a block it placed itself, when Sable cannot assemble.
     */
    private static ActiveSled assembleSled(ServerLevel level, BlockPos pos, TobogganTrack.TrackPath path,
                                           double distance, double speed, int brakePercent,
                                           int facing, boolean legacyModel) {
        Direction blockFacing = sledFacing(path, distance, facing);
        // Only a block this call sets itself is removed on failure; an existing sled block is left
        // in place.
        boolean placedHere = !level.getBlockState(pos).is(ModBlocks.RODELBAHN.get());
        level.setBlock(pos, sledState(blockFacing, legacyModel), Block.UPDATE_ALL);
        try {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            // Thrown inside the try, so the catch takes back the block that was just placed.
            if (container == null || SubLevelPhysicsSystem.get(level) == null) {
                throw new IllegalStateException("Sable is not ready in " + level.dimension().location());
            }
            ServerSubLevel body = SubLevelAssemblyHelper.assembleBlocks(
                    level, pos, Set.of(pos), new BoundingBox3i(pos, pos));
            if (body == null) {
                throw new IllegalStateException("Sable returned no sled sublevel");
            }
            // The constraint point is the middle of the block's base, in body-local coordinates.
            Vector3d bodyPoint = body.logicalPose().transformPositionInverse(
                    new Vector3d(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D), new Vector3d());
            ActiveSled active = new ActiveSled(level, body, path, distance, speed,
                    normalizeBrakePercent(brakePercent), facing < 0 ? -1 : 1, legacyModel, blockFacing, bodyPoint);
            // Tagged before start, so a body that unloads straight away can still be adopted.
            tagBody(active);
            start(active);
            return active;
        } catch (Exception exception) {
            LOGGER.warn("[Landeno] Sled assembly at " + pos + " failed: " + exception.getMessage());
            if (placedHere && level.getBlockState(pos).is(ModBlocks.RODELBAHN.get())) {
                level.removeBlock(pos, false);
            }
            return null;
        }
    }

    /** Registers a sled, puts its body on the track, builds its constraint and binds its seat. */
    private static void start(ActiveSled active) {
        // The observer is installed before the sled is registered, so an unload from then on is
        // noted. The body is snapped before the constraint is made, so the joint starts at rest.
        observeRemovals(active.level);
        ACTIVE_SLEDS.put(active.id, active);
        snapBodyToTrack(active);
        active.handle = createConstraint(active);
        bindSeat(active);
        active.chunk = chunkOf(active.path.pointAt(active.distance));
        TobogganTrackSavedData.get(active.level).setActiveSledChunk(active.id, active.chunk);
    }

    public static void onPrePhysicsTick(SubLevelPhysicsSystem physics) {
        ServerLevel level = physics == null ? null : physics.getLevel();
        // Nothing is driven until the server is marked ready.
        if (shuttingDown || level == null || !READY_SERVERS.contains(level.getServer()) || ACTIVE_SLEDS.isEmpty()) {
            return;
        }
        long gameTime = level.getGameTime();
        // Iterates over a copy because driveSled may remove the sled from ACTIVE_SLEDS while
        // parking or releasing it.
        for (ActiveSled active : List.copyOf(ACTIVE_SLEDS.values())) {
            // lastDrivenTick stops a second step when the hook fires twice in one game tick.
            if (active.level != level || active.lastDrivenTick == gameTime) {
                continue;
            }
            active.lastDrivenTick = gameTime;
            try {
                driveSled(active);
            } catch (RuntimeException exception) {
                LOGGER.warn("[Landeno] Sled " + active.id + " failed during its physics tick: " + exception.getMessage());
            }
        }
    }

    /** One physics tick of a sled: follow track edits, step the motion, move the constraint frame. */
    private static void driveSled(ActiveSled active) {
        ServerLevel level = active.level;
        if (active.body.isRemoved()) {
            // A body noted by the removal observer is unloaded, not lost. It stays in the saved
            // data's sled chunks and is adopted again when its chunk loads, so no parked record is
            // written here.
            if (UNLOADED_BODIES.remove(active.id)) {
                // Put away with its chunk: the body stays registered and is adopted when it loads.
                ACTIVE_SLEDS.remove(active.id, active);
                discardSeat(active.seat);
                return;
            }
            // Sable deleted the body without Landeno asking: keep the sled as a parked record.
            LOGGER.warn("[Landeno] Sled body " + active.id + " disappeared; parking the sled at its last track position.");
            parkSled(active);
            return;
        }
        if (!followTrack(active)) {
            return;
        }
        // A dropped or invalid constraint is rebuilt. The body is snapped onto the track first, so
        // the new joint starts with no error to pull out.
        if (active.handle == null || !active.handle.isValid()) {
            active.handle = null;
            snapBodyToTrack(active);
            active.handle = createConstraint(active);
            if (active.handle == null) {
                return;
            }
        }
        TobogganTrack.TrackPath path = active.path;
        TobogganTrackSavedData data = TobogganTrackSavedData.get(level);
        TobogganTrackSavedData.ChainLiftDrive drive = data.findChainLiftDrive(level, path, active.distance);
        Motion motion = drive == null
                ? advance(path, active.distance, active.speed, active.brakePercent, 0.0D, 0.0D)
                : advance(path, active.distance, active.speed, active.brakePercent,
                        drive.direction(), chainLiftSpeed(drive.motorSpeed()));
        Vec3 point = path.pointAt(motion.distance());
        // Only the target point's chunk is checked. If it is unloaded the sled keeps its old
        // distance and loses its speed.
        if (!level.hasChunkAt(BlockPos.containing(point))) {
            // The track runs into an unloaded chunk: the sled waits at the border.
            motion = new Motion(active.distance, 0.0D, false);
            point = path.pointAt(active.distance);
        }
        active.distance = motion.distance();
        active.speed = motion.speed();
        active.chainLiftActive = motion.chainLiftActive();
        // The joint's world frame is moved to the new track point; the physics step then pulls the
        // body there.
        active.handle.setFrame1(new Vector3d(point.x, point.y, point.z),
                trackOrientation(path, active.distance, active.facing, active.blockFacing));
        // The saved chunk is only rewritten when the sled crosses into another chunk.
        long chunk = chunkOf(point);
        if (chunk != active.chunk) {
            active.chunk = chunk;
            data.setActiveSledChunk(active.id, chunk);
        }
    }

    /**
     * Keeps a sled on its track when the track is edited: the sled moves to the nearest point of
     * the new path, or of another chain when its own was split off. Returns false when no track is
     * left under it, in which case the sled has been released as a free body.
     */
    private static boolean followTrack(ActiveSled active) {
        TobogganTrack.TrackPath path = pathFor(active.level, active.path.id());
        // pathFor returns the same cached instance while the saved chain is unchanged, so identity
        // here means the track was not edited.
        if (path == active.path) {
            return true;
        }
        Vec3 current = active.path.pointAt(active.distance);
        TrackPoint nearest = path == null ? null : nearestOn(path, current);
        if (nearest == null) {
            nearest = nearestTrackPoint(active.level, current);
        }
        if (nearest == null) {
            releaseSled(active);
            return false;
        }
        active.path = nearest.path();
        active.distance = nearest.distance();
        // The sled may now be on another chain, so the track id stored on the body is rewritten
        // for a later adoption.
        tagBody(active);
        return true;
    }

    /**
     * One tick of sled motion along a path, in blocks and ticks. Gravity acts along the tangent;
     * rolling friction, drag and the brake slow the sled but never reverse it. On a chain lift
     * (liftDirection +1 or -1 along the path) the chain pushes the sled up to liftSpeed and holds it
     * against rolling back; a faster sled runs free. Open tracks stop the sled at their ends,
     * closed loops wrap around.
     */
    static Motion advance(TobogganTrack.TrackPath path, double distance, double speed, int brakePercent,
                          double liftDirection, double liftSpeed) {
        Vec3 tangent = path.tangentAt(distance);
        // Gravity acts along the tangent: where the path descends (tangent.y below zero) speed
        // grows towards increasing distance. A tangent.y of -0.15 adds 0.025 * 0.15 = 0.00375
        // blocks per tick each tick.
        double next = speed - GRAVITY * tangent.y;
        double resistance = ROLLING_FRICTION + AIR_DRAG * next * next
                + BRAKE_DECELERATION * normalizeBrakePercent(brakePercent) / 100.0D;
        // Resistance only pulls speed towards zero. When it is at least as large as the speed, the
        // sled stops instead of flipping its direction.
        next = Math.abs(next) <= resistance ? 0.0D : next - Math.signum(next) * resistance;
        next = Math.clamp(next, -MAX_SPEED, MAX_SPEED);
        boolean lifted = false;
        // The chain only acts when the sled is slower than the chain in the lift's direction, so a
        // faster sled is never slowed. A sled rolling back counts as slower and is set to the
        // chain speed.
        if (liftDirection != 0.0D && next * liftDirection < liftSpeed) {
            // With liftSpeed 0 this sets the speed to 0, so a stopped chain holds the sled in
            // place.
            next = Math.signum(liftDirection) * liftSpeed;
            // A stopped chain only holds the sled; the lift counts as running while it pulls.
            lifted = liftSpeed > 0.0D;
        }
        double moved = distance + next;
        if (path.closed()) {
            // Java % keeps the sign of the dividend, so negative results are shifted up one length.
            double wrapped = moved % path.length();
            // With length 100, a move to -3 gives -3 % 100 = -3, which becomes 97; a move to 103
            // gives 3.
            return new Motion(wrapped < 0.0D ? wrapped + path.length() : wrapped, next, lifted);
        }
        // Reaching either end of an open track clamps the distance and drops the speed to zero, so
        // the sled never runs off the path.
        if (moved <= 0.0D || moved >= path.length()) {
            return new Motion(Math.clamp(moved, 0.0D, path.length()), 0.0D, false);
        }
        return new Motion(moved, next, lifted);
    }

    /** Chain speed in blocks per tick for a motor's RPM; the direction comes from the lift. */
    static double chainLiftSpeed(float motorSpeed) {
        // Direction is ignored here. 32 RPM gives 32 / 512 = 0.0625; the 0.5 cap is reached at 256
        // RPM.
        return Math.min(MAX_LIFT_SPEED, Math.abs(motorSpeed) * LIFT_SPEED_PER_RPM);
    }

    /** Moves every seat of the level onto its body's pose as physics left it. */
    public static void updateSeatsAfterPhysics(ServerLevel level) {
        if (level == null || shuttingDown) {
            return;
        }
        for (ActiveSled active : ACTIVE_SLEDS.values()) {
            if (active.level != level || active.body.isRemoved()) {
                continue;
            }
            // A lost seat is spawned again, but not into a chunk that is not loaded.
            if ((active.seat == null || active.seat.isRemoved())
                    && level.hasChunkAt(BlockPos.containing(active.path.pointAt(active.distance)))) {
                bindSeat(active);
            }
            placeSeat(active);
        }
    }

    /**
     * The seat's own tick. A seat whose body is not a known sled is discarded, unless its body is
     * still registered in the saved data and may yet be adopted; a second seat for one sled is
     * discarded too.
     */
    public static void updateSeat(SledSeatEntity seat) {
        if (seat == null || seat.isRemoved() || shuttingDown || !(seat.level() instanceof ServerLevel level)) {
            return;
        }
        UUID bodyId = seat.getBodyId();
        ActiveSled active = bodyId == null ? null : ACTIVE_SLEDS.get(bodyId);
        if (active == null) {
            // A seat whose body is still registered may belong to a sled not yet adopted, so it is
            // kept until adoption or until the registration is forgotten.
            if (bodyId == null || !TobogganTrackSavedData.get(level).activeSledChunks().containsKey(bodyId)) {
                discardSeat(seat);
            }
            return;
        }
        // Only one seat per sled: a second live seat is discarded. A reloaded seat takes the place
        // of a missing one.
        if (active.seat != seat) {
            if (active.seat != null && !active.seat.isRemoved()) {
                discardSeat(seat);
                return;
            }
            // A reloaded seat entity replaces the lost reference.
            active.seat = seat;
            bindSeat(active);
        }
        placeSeat(active);
    }

    /**
     * Clamps to 0..100: 150 becomes 100, -5 becomes 0.
     */
    public static int normalizeBrakePercent(int brakePercent) {
        return Math.clamp(brakePercent, 0, 100);
    }

    /** Sets the brake of the sled with this body; a null or unknown id is ignored. */
    public static void setBrakePercent(UUID bodyId, int brakePercent) {
        ActiveSled active = bodyId == null ? null : ACTIVE_SLEDS.get(bodyId);
        if (active != null) {
            active.brakePercent = normalizeBrakePercent(brakePercent);
        }
    }

    // Whether the level has any sled, live, registered or parked.
    public static boolean hasRegisteredSleds(ServerLevel level) {
        if (level == null) {
            return false;
        }
        for (ActiveSled active : ACTIVE_SLEDS.values()) {
            if (active.level == level) {
                return true;
            }
        }
        TobogganTrackSavedData data = TobogganTrackSavedData.get(level);
        // Registered bodies and parked records count too, even when no sled is live.
        return !data.activeSledChunks().isEmpty() || !data.parkedSleds().isEmpty();
    }

    /**
     * Settle status for a level: [sleds expected, sleds ready]. Expected are the live sleds plus
     * parked sleds queued or due near players; ready are live sleds with a valid constraint and a
     * seat.
     */
    public static int[] joinSettleState(ServerLevel level) {
        int expected = 0;
        int ready = 0;
        for (ActiveSled active : ACTIVE_SLEDS.values()) {
            if (active.level != level || active.body.isRemoved()) {
                continue;
            }
            expected++;
            if (active.handle != null && active.handle.isValid() && active.seat != null && !active.seat.isRemoved()) {
                ready++;
            }
        }
        // An empty set when nothing is queued, so no entry is created for the level.
        Set<Long> pending = PENDING_RESTORES.getOrDefault(level, Set.of());
        expected += pending.size();
        for (Map.Entry<BlockPos, TobogganTrackSavedData.ParkedSled> entry
                : TobogganTrackSavedData.get(level).parkedSleds()) {
            // Positions already queued were counted with pending, so they are skipped here.
            if (!pending.contains(entry.getKey().asLong()) && level.hasChunkAt(entry.getKey())
                    && isNearPlayer(level, entry.getKey())) {
                expected++;
            }
        }
        return new int[]{expected, ready};
    }

    /** Parks every live sled of the level, so the save holds plain blocks and parked records. */
    public static void prepareSledsForWorldSave(ServerLevel level) {
        if (level == null) {
            return;
        }
        // Queued restores for this level are forgotten before the sleds are parked.
        PENDING_RESTORES.remove(level);
        int total = 0;
        int parked = 0;
        for (ActiveSled active : List.copyOf(ACTIVE_SLEDS.values())) {
            if (active.level != level) {
                continue;
            }
            total++;
            if (parkSled(active)) {
                parked++;
            }
        }
        if (total > 0) {
            LOGGER.info("[Landeno] World exit: parked " + parked + " of " + total + " sled(s) in "
                    + level.dimension().location() + ".");
        }
    }

    /**
     * After the client's chunks were reset, drops stale constraint handles (rebuilt on the next
     * tick) and binds and places the seats again.
     */
    public static void refreshSledsAfterClientChunkReset(ServerPlayer player) {
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        for (ActiveSled active : ACTIVE_SLEDS.values()) {
            if (active.level != level || active.body.isRemoved()) {
                continue;
            }
            // An invalid handle is dropped here; driveSled then snaps the body and builds a new
            // constraint on its next tick.
            if (active.handle != null && !active.handle.isValid()) {
                active.handle = null;
            }
            bindSeat(active);
            placeSeat(active);
        }
    }

    /**
     * Drops Sable preload tickets of sled bodies registered in the saved data but not live. Such
     * bodies are left from a run that did not stop cleanly; loaded before their track's chunks they
     * would hang unconstrained, so they come back with their chunks and are adopted then.
     */
    public static void sanitizeLoadedSableTickets(ServerSubLevelContainer container,
                                                  Map<UUID, SubLevelTicketInfo> tickets, boolean markTicketsDirty) {
        if (container == null || tickets == null || tickets.isEmpty()) {
            return;
        }
        ServerLevel level = container.getLevel();
        Set<UUID> registered = TobogganTrackSavedData.get(level).activeSledChunks().keySet();
        int removed = 0;
        var iterator = tickets.entrySet().iterator();
        while (iterator.hasNext()) {
            UUID bodyId = iterator.next().getKey();
            // Only bodies registered in the saved data and not live lose their ticket; any other
            // ticket is kept.
            if (registered.contains(bodyId) && !ACTIVE_SLEDS.containsKey(bodyId)) {
                iterator.remove();
                removed++;
            }
        }
        if (removed > 0) {
            LOGGER.info("[Landeno] Ignored " + removed + " Sable preload ticket(s) of sled bodies; they are adopted once their chunks load.");
            if (markTicketsDirty) {
                try {
                    // Marking the ticket data dirty is best effort; a failure here leaves the
                    // tickets already removed from the map.
                    SubLevelTicketsSavedData.getOrLoad(level).setDirty();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Adopts loaded sled bodies that no live sled owns (left from a run that did not stop cleanly)
     * and forgets registered bodies whose chunk loaded without them.
     */
    private static void adoptLoadedSleds(ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        TobogganTrackSavedData data = TobogganTrackSavedData.get(level);
        if (container != null) {
            for (SubLevel subLevel : container.getAllSubLevels()) {
                if (!(subLevel instanceof ServerSubLevel body) || body.isRemoved()
                        || ACTIVE_SLEDS.containsKey(body.getUniqueId())) {
                    continue;
                }
                CompoundTag tag = body.getUserDataTag();
                if (tag != null && tag.contains(BODY_KEY, Tag.TAG_COMPOUND)) {
                    adoptBody(level, body, tag.getCompound(BODY_KEY));
                }
            }
        }
        // Adoption has already run above, so a registered body whose chunk is loaded but that is
        // still not live did not come back with it.
        for (Map.Entry<UUID, Long> entry : data.activeSledChunks().entrySet()) {
            ChunkPos chunk = new ChunkPos(entry.getValue());
            if (!ACTIVE_SLEDS.containsKey(entry.getKey()) && level.hasChunk(chunk.x, chunk.z)) {
                data.removeActiveSled(entry.getKey());
                LOGGER.info("[Landeno] Forgot sled body " + entry.getKey() + ": its chunk " + chunk + " loaded without it.");
            }
        }
    }

    /**
     * Installs the observer at most once per level; it only notes live sled bodies that Sable
     * unloads, so the next physics tick does not take them for lost.
     */
    private static void observeRemovals(ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null || !OBSERVED_LEVELS.add(level)) {
            return;
        }
        container.addObserver(new SubLevelObserver() {
            @Override
            public void onSubLevelRemoved(SubLevel removedBody, SubLevelRemovalReason reason) {
                // parkSled removes bodies with REMOVED, so only removals for any other reason are
                // noted. A body missing its mark is treated in driveSled as deleted and gets
                // parked.
                if (reason != SubLevelRemovalReason.REMOVED && ACTIVE_SLEDS.containsKey(removedBody.getUniqueId())) {
                    UNLOADED_BODIES.add(removedBody.getUniqueId());
                }
            }
        });
    }

    private static void adoptBody(ServerLevel level, ServerSubLevel body, CompoundTag sledTag) {
        Vector3d bodyPoint = new Vector3d(sledTag.getDouble("BodyX"), sledTag.getDouble("BodyY"), sledTag.getDouble("BodyZ"));
        Vector3d world = body.logicalPose().transformPosition(bodyPoint, new Vector3d());
        Vec3 position = new Vec3(world.x, world.y, world.z);
        TobogganTrack.TrackPath path = sledTag.hasUUID("Track") ? pathFor(level, sledTag.getUUID("Track")) : null;
        TrackPoint point = path == null ? null : nearestOn(path, position);
        if (point == null) {
            point = nearestTrackPoint(level, position);
        }
        // With no track within reach the body stays free; its tag and registration are removed so
        // it is not tried again.
        if (point == null) {
            LOGGER.info("[Landeno] Loaded sled body " + body.getUniqueId() + " has no track near it; it stays a free body.");
            clearBodyTag(body);
            TobogganTrackSavedData.get(level).removeActiveSled(body.getUniqueId());
            return;
        }
        Direction blockFacing;
        try {
            blockFacing = Direction.valueOf(sledTag.getString("BlockFacing"));
        } catch (IllegalArgumentException exception) {
            // A missing or unreadable BlockFacing falls back to SOUTH.
            blockFacing = Direction.SOUTH;
        }
        // An adopted sled starts at rest and fully braked; speed and brake are not stored on the
        // body.
        ActiveSled active = new ActiveSled(level, body, point.path(), point.distance(), 0.0D,
                INITIAL_BRAKE_PERCENT, sledTag.getInt("Facing") < 0 ? -1 : 1, sledTag.getBoolean("Legacy"),
                blockFacing, bodyPoint);
        start(active);
        LOGGER.info("[Landeno] Adopted loaded sled body " + active.id + " on track " + point.path().id() + ".");
    }

    /**
     * Turns a live sled back into a sled block plus a parked record at a free cell near its track
     * position. The body is removed first, so a failed removal leaves the sled live. With the
     * chunk unloaded or no free cell, only the record is written at the sled's own cell; restoring
     * it places the block. Returns false when the sled stays live, or was lost because its body is
     * gone and its cell already holds another parked sled.
     */
    private static boolean parkSled(ActiveSled active) {
        ServerLevel level = active.level;
        TobogganTrack.TrackPath path = active.path;
        // With no free cell, the sled's own cell is used; the record check below decides whether
        // that is possible.
        Spot spot = findFreeSpot(level, path, active.distance);
        if (spot == null) {
            spot = new Spot(cellAt(path.pointAt(active.distance)), active.distance);
        }
        TobogganTrackSavedData data = TobogganTrackSavedData.get(level);
        // A record is never overwritten: that would lose the other sled.
        if (data.getParkedSled(spot.pos()) != null && !active.body.isRemoved()) {
            LOGGER.warn("[Landeno] No free cell to park sled " + active.id + "; it stays live.");
            return false;
        }
        // The constraint is removed before the body, so no joint is left on a removed body.
        removeConstraint(active);
        if (!active.body.isRemoved()) {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(active.level);
            try {
                if (container == null) {
                    throw new IllegalStateException("no Sable container");
                }
                container.removeSubLevel(active.body, SubLevelRemovalReason.REMOVED);
            } catch (Exception exception) {
                LOGGER.warn("[Landeno] Could not remove the body of sled " + active.id + "; it stays live: " + exception.getMessage());
                return false;
            }
        }
        // Removes only this instance, so a newer sled registered under the same id is kept.
        ACTIVE_SLEDS.remove(active.id, active);
        discardSeat(active.seat);
        data.removeActiveSled(active.id);
        // Reached only when the body was already gone and the cell holds another record; the sled
        // is then dropped, not overwritten.
        if (data.getParkedSled(spot.pos()) != null) {
            LOGGER.warn("[Landeno] Sled " + active.id + " was lost: its body is gone and no free cell is left to park it.");
            return false;
        }
        // The block is placed only in a loaded, free cell. The record is written either way, and
        // restoring it places the block.
        if (level.hasChunkAt(spot.pos()) && isFreeCell(level, spot.pos())) {
            level.setBlock(spot.pos(), sledState(sledFacing(path, spot.distance(), active.facing), active.legacyModel),
                    Block.UPDATE_ALL);
        }
        data.parkSled(spot.pos(), path.id(), spot.distance(), active.speed, active.brakePercent,
                active.facing, active.legacyModel, level.getGameTime());
        return true;
    }

    /** Lets a sled whose track is gone go as a free body; its seat is removed. */
    private static void releaseSled(ActiveSled active) {
        removeConstraint(active);
        ACTIVE_SLEDS.remove(active.id, active);
        discardSeat(active.seat);
        TobogganTrackSavedData.get(active.level).removeActiveSled(active.id);
        clearBodyTag(active.body);
        LOGGER.warn("[Landeno] Sled " + active.id + " lost its track and was released as a free body.");
    }

    private static void removeConstraint(ActiveSled active) {
        // remove is called only on a valid handle; the reference is cleared in every case.
        if (active.handle != null && active.handle.isValid()) {
            active.handle.remove();
        }
        active.handle = null;
    }

    private static GenericConstraintHandle createConstraint(ActiveSled active) {
        try {
            SubLevelPhysicsSystem physics = SubLevelPhysicsSystem.get(active.level);
            if (physics == null) {
                return null;
            }
            Vec3 point = active.path.pointAt(active.distance);
            // The first body is null, so the joint ties the sled to a world frame moved every tick.
            return physics.getPipeline().addConstraint(null, active.body,
                    new GenericConstraintConfiguration(new Vector3d(point.x, point.y, point.z),
                            new Vector3d(active.bodyPoint),
                            trackOrientation(active.path, active.distance, active.facing, active.blockFacing),
                            new Quaterniond(), LOCKED_AXES));
        } catch (Exception exception) {
            LOGGER.warn("[Landeno] Track constraint for sled " + active.id + " failed: " + exception.getMessage());
            return null;
        }
    }

    /** Sets the body's pose so its constraint point lies on the track point, with no velocity. */
    private static void snapBodyToTrack(ActiveSled active) {
        Vec3 point = active.path.pointAt(active.distance);
        Quaterniond orientation = trackOrientation(active.path, active.distance, active.facing, active.blockFacing);
        Pose3d pose = active.body.logicalPose();
        // Body position is the track point minus the rotated, scaled offset of the constraint
        // point from the rotation point, so after the pose is set the constraint point lands
        // exactly on the track point.
        Vector3d localOffset = new Vector3d(active.bodyPoint).sub(pose.rotationPoint()).mul(pose.scale());
        orientation.transform(localOffset);
        Vector3d bodyPosition = new Vector3d(point.x, point.y, point.z).sub(localOffset);
        pose.position().set(bodyPosition);
        pose.orientation().set(orientation);
        // Velocities are cleared, so the body does not carry motion into its new pose.
        active.body.latestLinearVelocity.zero();
        active.body.latestAngularVelocity.zero();
        try {
            RigidBodyHandle bodyHandle = RigidBodyHandle.of(active.body);
            if (bodyHandle != null && bodyHandle.isValid()) {
                bodyHandle.teleport(bodyPosition, orientation);
            }
        } catch (Exception ignored) {
            // Best effort; the logical pose is already set.
        }
        // Refreshes the previous pose and the bounds, so the jump is not drawn as motion and
        // collision uses the new place.
        active.body.updateLastPose();
        active.body.forceUpdateGlobalBounds();
    }

    /**
     * The body rotation that turns the block's facing onto the track tangent (flipped for a sled
     * facing backwards) and the block's up onto the track's up.
     */
    private static Quaterniond trackOrientation(TobogganTrack.TrackPath path, double distance, int facing,
                                                Direction blockFacing) {
        Vec3 tangent = path.tangentAt(distance).scale(facing < 0 ? -1.0D : 1.0D);
        Vec3 up = path.upAt(distance);
        Vector3d forward = new Vector3d(tangent.x, tangent.y, tangent.z).normalize();
        Vector3d worldUp = new Vector3d(up.x, up.y, up.z);
        // Removes the part of up that lies along the tangent, so up is perpendicular to forward.
        // When nothing is left, world up is used instead.
        worldUp.sub(new Vector3d(forward).mul(worldUp.dot(forward)));
        if (worldUp.lengthSquared() < 1.0e-8D) {
            worldUp.set(0.0D, 1.0D, 0.0D);
        }
        worldUp.normalize();
        Vector3d localForward = new Vector3d(blockFacing.getStepX(), 0.0D, blockFacing.getStepZ());
        Vector3d localUp = new Vector3d(0.0D, 1.0D, 0.0D);
        // Columns side, up, forward; the rotation is world basis times the transposed local basis.
        Matrix3d world = new Matrix3d(new Vector3d(worldUp).cross(forward), worldUp, forward);
        Matrix3d local = new Matrix3d(new Vector3d(localUp).cross(localForward), localUp, localForward);
        return new Quaterniond().setFromNormalized(world.mul(local.transpose()));
    }

    /** Spawns the seat if it is missing and binds it to the sled's body and brake. */
    private static void bindSeat(ActiveSled active) {
        if (active.seat == null || active.seat.isRemoved()) {
            // The seat is placed before it is added to the level, so it appears at the sled and
            // not at the origin.
            SledSeatEntity seat = new SledSeatEntity(ModEntities.SLED_SEAT.get(), active.level);
            active.seat = seat;
            seat.setBodyId(active.id);
            placeSeat(active);
            active.level.addFreshEntity(seat);
        }
        SledSeatEntity seat = active.seat;
        seat.setBodyId(active.id);
        // The client draws the seat at the plot centre block's middle plus this delta, mapped
        // through the body's render pose.
        Vector3d local = seatLocalPoint(active);
        // The client draws the seat relative to the middle of the plot's centre block, so the
        // delta is taken from that point.
        BlockPos center = active.body.getPlot().getCenterBlock();
        seat.setRenderAnchor(active.id, local.x - (center.getX() + 0.5D), local.y - (center.getY() + 0.5D),
                local.z - (center.getZ() + 0.5D));
        seat.setBrakePercent(active.brakePercent);
        placeSeat(active);
    }

    private static void placeSeat(ActiveSled active) {
        SledSeatEntity seat = active.seat;
        if (seat == null || seat.isRemoved()) {
            return;
        }
        Vector3d world = active.body.logicalPose().transformPosition(seatLocalPoint(active), new Vector3d());
        seat.applyPose(world.x, world.y, world.z);
        seat.setTrackTangent(active.path.tangentAt(active.distance), active.facing);
        // The seat shows blocks per second; the HUD turns that into km/h.
        seat.setSpeed(active.speed * 20.0D);
        seat.setChainLiftActive(active.chainLiftActive);
    }

    private static Vector3d seatLocalPoint(ActiveSled active) {
        return new Vector3d(active.bodyPoint).add(
                active.blockFacing.getStepX() * SEAT_FORWARD_OFFSET,
                SEAT_HEIGHT_OFFSET,
                active.blockFacing.getStepZ() * SEAT_FORWARD_OFFSET);
    }

    private static void discardSeat(SledSeatEntity seat) {
        if (seat != null && !seat.isRemoved()) {
            seat.ejectPassengers();
            seat.discard();
        }
    }

    /** Stores what adoption needs on the body, under its own key so other user data is kept. */
    private static void tagBody(ActiveSled active) {
        CompoundTag tag = active.body.getUserDataTag();
        // The tag is copied and then set back, so the body's stored tag is never changed in place.
        tag = tag == null ? new CompoundTag() : tag.copy();
        CompoundTag sledTag = new CompoundTag();
        sledTag.putUUID("Track", active.path.id());
        sledTag.putInt("Facing", active.facing);
        sledTag.putBoolean("Legacy", active.legacyModel);
        sledTag.putString("BlockFacing", active.blockFacing.name());
        sledTag.putDouble("BodyX", active.bodyPoint.x);
        sledTag.putDouble("BodyY", active.bodyPoint.y);
        sledTag.putDouble("BodyZ", active.bodyPoint.z);
        tag.put(BODY_KEY, sledTag);
        active.body.setUserDataTag(tag);
    }

    private static void clearBodyTag(ServerSubLevel body) {
        CompoundTag tag = body.getUserDataTag();
        if (tag != null && tag.contains(BODY_KEY)) {
            tag = tag.copy();
            tag.remove(BODY_KEY);
            body.setUserDataTag(tag);
        }
    }

    /**
     * The cached path of a track, rebuilt when the saved chain changed; null when the track is gone
     * or too short for a path.
     */
    private static TobogganTrack.TrackPath pathFor(ServerLevel level, UUID trackId) {
        TobogganTrackSavedData data = TobogganTrackSavedData.get(level);
        List<Long> points = data.getPoints(trackId);
        if (points.isEmpty()) {
            PATHS.remove(trackId);
            return null;
        }
        boolean closed = data.isClosed(trackId);
        List<TobogganTrackPayload.SegmentCurve> curves = data.getCurves(trackId);
        TobogganTrack.TrackPath cached = PATHS.get(trackId);
        // The cached path is reused only when closed flag, anchors and curves all match the saved
        // chain.
        if (cached != null && cached.closed() == closed && cached.packedAnchors().equals(points)
                && cached.curves().equals(curves)) {
            return cached;
        }
        TobogganTrack.TrackPath path = TobogganTrack.create(trackId, points, closed, curves);
        if (path == null) {
            PATHS.remove(trackId);
        } else {
            PATHS.put(trackId, path);
        }
        return path;
    }

    private static TrackPoint nearestOn(TobogganTrack.TrackPath path, Vec3 position) {
        double distance = path.closestDistanceTo(position);
        // Returns a point only when it lies within the reattach distance, 1.5 blocks.
        return path.pointAt(distance).distanceToSqr(position) <= REATTACH_DISTANCE_SQR
                ? new TrackPoint(path, distance) : null;
    }

    /** The nearest point within reach on any track of the level, or null. */
    private static TrackPoint nearestTrackPoint(ServerLevel level, Vec3 position) {
        TrackPoint nearest = null;
        double nearestSqr = Double.POSITIVE_INFINITY;
        for (TobogganTrackPayload.TrackChain chain : TobogganTrackSavedData.get(level).snapshot()) {
            TobogganTrack.TrackPath path = pathFor(level, chain.id());
            TrackPoint point = path == null ? null : nearestOn(path, position);
            // Squared distances are compared, so the nearest point within reach on any chain wins.
            if (point != null && path.pointAt(point.distance()).distanceToSqr(position) < nearestSqr) {
                nearestSqr = path.pointAt(point.distance()).distanceToSqr(position);
                nearest = point;
            }
        }
        return nearest;
    }

    /**
     * A loaded, empty cell for a sled near this distance: the cell at the distance itself, then
     * cells farther along and back along the track. Cells holding a parked record are skipped.
     */
    private static Spot findFreeSpot(ServerLevel level, TobogganTrack.TrackPath path, double distance) {
        TobogganTrackSavedData data = TobogganTrackSavedData.get(level);
        for (double offset : SPOT_OFFSETS) {
            // The zero offset is tried once; every other offset is tried ahead first, then behind.
            for (double sign : offset == 0.0D ? new double[]{1.0D} : new double[]{1.0D, -1.0D}) {
                double candidate = normalizeDistance(path, distance + sign * offset);
                BlockPos pos = cellAt(path.pointAt(candidate));
                // A cell is free only when its chunk is loaded, it holds air or a replaceable
                // block, and no parked record uses it.
                if (level.hasChunkAt(pos) && isFreeCell(level, pos) && data.getParkedSled(pos) == null) {
                    return new Spot(pos, candidate);
                }
            }
        }
        return null;
    }

    private static boolean isFreeCell(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.isAir() || state.canBeReplaced();
    }

    /**
     * The cell a sled at this track point stands in. The 0.1 lift puts a rail point just below a
     * block boundary into the cell above it: an anchor's point, 1.02 above the anchor's base, gives
     * the cell right above the anchor.
     */
    private static BlockPos cellAt(Vec3 point) {
        // An anchor with its base at y 64 gives a point at 65.02, then 65.12, which is cell 65. A
        // point at 64.95 also lands in cell 65.
        return BlockPos.containing(point.x, point.y + 0.1D, point.z);
    }

    /** Whether a live sled stands within MIN_SLED_SPACING along the same track. */
    private static boolean isTrackOccupied(ServerLevel level, TobogganTrack.TrackPath path, double distance) {
        for (ActiveSled other : ACTIVE_SLEDS.values()) {
            if (other.level != level || !other.path.id().equals(path.id())) {
                continue;
            }
            // On a closed loop the gap is measured both ways round: on a 100-block loop, sleds at
            // 1 and 99 are 2 apart, not 98.
            double gap = Math.abs(other.distance - distance);
            if (path.closed()) {
                gap = Math.min(gap, path.length() - gap);
            }
            if (gap < MIN_SLED_SPACING) {
                return true;
            }
        }
        return false;
    }

    private static double normalizeDistance(TobogganTrack.TrackPath path, double distance) {
        if (!path.closed()) {
            // An open track clamps to its ends; a closed loop wraps. On a 100-block loop -3
            // becomes 97.
            return Math.clamp(distance, 0.0D, path.length());
        }
        double wrapped = distance % path.length();
        return wrapped < 0.0D ? wrapped + path.length() : wrapped;
    }

    /** The block facing closest to the way the sled looks along the track. */
    private static Direction sledFacing(TobogganTrack.TrackPath path, double distance, int facing) {
        // The target is built only to get the horizontal facing nearest the tangent at this
        // distance.
        Direction along = new TobogganTrack.TrackTarget(path, distance, path.pointAt(distance)).horizontalFacing();
        return facing < 0 ? along.getOpposite() : along;
    }

    private static BlockState sledState(Direction facing, boolean legacyModel) {
        return ModBlocks.RODELBAHN.get().defaultBlockState()
                .setValue(RodelbahnBlock.FACING, facing)
                .setValue(RodelbahnBlock.LEGACY_MODEL, legacyModel);
    }

    private static long chunkOf(Vec3 point) {
        BlockPos pos = BlockPos.containing(point);
        // Shifting by 4 gives chunk coordinates and rounds negative block coordinates down, so
        // block -1 is in chunk -1.
        return ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /**
     * Within the server's view distance, less one chunk, of a player of the level; the distance is
     * counted in chunks on the larger axis.
     */
    private static boolean isNearPlayer(ServerLevel level, BlockPos pos) {
        // At least 2 chunks; a view distance of 10 gives 9.
        int radius = Math.max(2, level.getServer().getPlayerList().getViewDistance() - 1);
        for (ServerPlayer player : level.players()) {
            BlockPos playerPos = player.blockPosition();
            // The larger of the x and z chunk differences, so the area is a square around the
            // player.
            if (Math.max(Math.abs((playerPos.getX() >> 4) - (pos.getX() >> 4)),
                    Math.abs((playerPos.getZ() >> 4) - (pos.getZ() >> 4))) <= radius) {
                return true;
            }
        }
        return false;
    }

    private static void schedule(ServerLevel level, int delay, Runnable task) {
        // Tasks are not queued during shutdown, and the flag is checked again when the task runs
        // because shutdown can start in between.
        if (shuttingDown) {
            return;
        }
        // Runs on the server thread once its tick count reaches the current one plus delay.
        level.getServer().tell(new TickTask(level.getServer().getTickCount() + delay, () -> {
            if (!shuttingDown) {
                task.run();
            }
        }));
    }

    /** Result of one motion step: distance along the path, signed speed, chain lift pulling. */
    record Motion(double distance, double speed, boolean chainLiftActive) {
    }

    private record Spot(BlockPos pos, double distance) {
    }

    private record TrackPoint(TobogganTrack.TrackPath path, double distance) {
    }

    /**
     * One live sled: its body, its place and speed on the track, its constraint and its seat. The
     * id is always the body's UUID.
     */
    private static final class ActiveSled {
        private final UUID id;
        private final ServerLevel level;
        private final ServerSubLevel body;
        private TobogganTrack.TrackPath path;
        private double distance;
        /** Signed speed along the path in blocks per tick. */
        private double speed;
        private int brakePercent;
        /** +1 when the sled faces towards growing distance, -1 when it faces back. */
        private final int facing;
        private final boolean legacyModel;
        /** FACING of the sled block inside the body, the model's forward in body space. */
        private final Direction blockFacing;
        /** Middle of the sled block's base in body-local coordinates: the constraint point. */
        private final Vector3d bodyPoint;
        private GenericConstraintHandle handle;
        private SledSeatEntity seat;
        private boolean chainLiftActive;
        /**
         * MIN_VALUE makes the first chunk comparison differ.
         */
        private long chunk = Long.MIN_VALUE;
        /**
         * MIN_VALUE lets the first physics tick drive the sled.
         */
        private long lastDrivenTick = Long.MIN_VALUE;

        private ActiveSled(ServerLevel level, ServerSubLevel body, TobogganTrack.TrackPath path, double distance,
                           double speed, int brakePercent, int facing, boolean legacyModel,
                           Direction blockFacing, Vector3d bodyPoint) {
            this.id = body.getUniqueId();
            this.level = level;
            this.body = body;
            this.path = path;
            this.distance = distance;
            this.speed = speed;
            this.brakePercent = brakePercent;
            this.facing = facing;
            this.legacyModel = legacyModel;
            this.blockFacing = blockFacing;
            this.bodyPoint = bodyPoint;
        }
    }
}
