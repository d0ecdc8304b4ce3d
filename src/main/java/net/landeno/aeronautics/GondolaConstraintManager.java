/*
 * Keeps gondola cabins, which are Sable sub-level bodies, hanging from cable routes between two
 * linked wheels, and carries them across unloads, saves and world joins. onPrePhysicsTick adopts
 * bodies Sable loaded on its own, drains queued cable constraint builds and runs tick for each
 * gondola whose nextRunTick has come. tick advances the distance by the wheel speed and moves a
 * joint's world frame to the matching cable point. Shared state lives in static maps keyed by body
 * id or level. Body user data tags, GondolaSavedData records and VirtualGondolaSavedData cabin
 * snapshots persist it, so cabins can be rebuilt as static blocks and reassembled later.
 */
package net.landeno.aeronautics;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.decoration.slidingDoor.SlidingDoorBlock;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelTicketInfo;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.SubLevelTicketsSavedData;
import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelStorage;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import net.landeno.block.GondolaBlock;
import net.landeno.block.GondolaBlockEntity;
import net.landeno.block.GondolaSensorBlockEntity;
import net.landeno.block.GondolaTrack;
import net.landeno.block.LinkedCablewayTrack;
import net.landeno.block.ModBlocks;
import net.landeno.block.SeilbahnRadBlockEntity;
import net.landeno.network.GondolaSoundPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * Lifecycle and persistence foundation for physical gondola cabins.
 */
public final class GondolaConstraintManager {
    /**
     * Every gondola this class drives or holds, keyed by its current body id. The key changes when
     * a gondola is rebound to a merged or split body, so code holding an ActiveGondola checks that
     * ACTIVE_GONDOLAS.get(id) is still that same object before acting on it. Deferred tasks and
     * queue entries use this check to ignore gondolas that were replaced or removed in the
     * meantime.
     */
    private static final Map<UUID, ActiveGondola> ACTIVE_GONDOLAS = new ConcurrentHashMap<>();
    /**
     * Servers that have passed onServerStarted. onPrePhysicsTick returns early, tick returns and
     * queueTick does nothing for gondolas whose server is not in this set, so no gondola is driven
     * before its server has fully started.
     */
    private static final Set<MinecraftServer> READY_SERVERS = ConcurrentHashMap.newKeySet();
    /**
     * Levels currently inside prepareGondolasForWorldSave; a nested call for the same level
     * returns at once instead of refreshing records twice. The entry is removed in a finally
     * block, so a failure does not leave the level blocked.
     */
    private static final Set<ServerLevel> SAVING_LEVELS = ConcurrentHashMap.newKeySet();
    /**
     * Levels whose sub-level container already carries the removal observer.
     * registerRemovalObserver adds to this set first, so each level gets exactly one observer even
     * though it is called on every physics step.
     */
    private static final Set<ServerLevel> OBSERVED_LEVELS = ConcurrentHashMap.newKeySet();
    /**
     * Old body ids with a fresh-physics rebuild queued by queueSavedGondolaReplacement. add
     * returning false drops a second request for the same id; the entry is removed when the task
     * runs or when the records are discarded.
     */
    private static final Set<UUID> PENDING_RESTORES = ConcurrentHashMap.newKeySet();
    /**
     * Ids of bodies this class removes itself. The removal observer, adoption and removal paths
     * skip them, so a deliberate removal is not handled as Sable deleting a gondola. Each entry is
     * added right before removeSubLevel and removed in a finally block, so it lives only for that
     * call.
     */
    private static final Set<UUID> CONVERTING_TO_STATIC_GONDOLAS = ConcurrentHashMap.newKeySet();
    /**
     * Keys of the form dimension@packedPos for static hangers with an assembly already queued. A
     * second request for the same hanger is dropped until the task runs, and the join guard treats
     * a non-empty set as assembly still in progress.
     */
    private static final Set<String> PENDING_STATIC_ASSEMBLIES = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> REPORTED_STALE_POINTERS = ConcurrentHashMap.newKeySet();
    /**
     * Keys of the form bodyId@pointer already logged, so each skipped broken or stale preload is
     * reported once per session.
     */
    private static final Set<String> REPORTED_BROKEN_SABLE_SNATCHES = ConcurrentHashMap.newKeySet();
    /**
     * Keys for holding loads already logged, either bodyId@holding for gondolas rebuilt as fresh
     * physics or bodyId@plot:x,z for plots already occupied.
     */
    private static final Set<String> REPORTED_COLLIDING_HOLDING_LOADS = ConcurrentHashMap.newKeySet();
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Set by beginShutdown and cleared by onServerStarted. While set, schedule neither queues nor
     * runs tasks, and onPrePhysicsTick, onChunkLoaded and requestWheelChunks return at once.
     */
    private static volatile boolean shuttingDown;

    /**
     * Fraction of the remaining gap closed each tick when frameDistance follows distance. With a
     * gap of 1.0 block the frame moves 0.35, leaving 0.65, then 0.4225 and so on, so the joint
     * frame trails the raw distance smoothly instead of jumping.
     */
    private static final double FRAME_SMOOTHING = 0.35D;
    /**
     * Swing limits for the free X and Z angular axes of the joint: 50 degrees on open cable, 10
     * degrees while the cabin is on a support guide. Station sections use the wheel's own station
     * swing angle instead.
     */
    private static final double NORMAL_MAX_SWING_ANGLE = Math.toRadians(50.0D);
    private static final double SUPPORT_MAX_SWING_ANGLE = Math.toRadians(10.0D);
    /**
     * Sound packets go out at most every 5 ticks to players within 96 blocks of the cable point;
     * the squared range, 9216, is compared with squared player distances so no square root is
     * needed.
     */
    private static final int GONDOLA_SOUND_SYNC_INTERVAL = 5;
    private static final double GONDOLA_SOUND_SYNC_RANGE = 96.0D;
    private static final double GONDOLA_SOUND_SYNC_RANGE_SQR = GONDOLA_SOUND_SYNC_RANGE * GONDOLA_SOUND_SYNC_RANGE;
    private static final double REATTACH_DISTANCE = 1.0D;
    /**
     * Ticks between reattach attempts for a detached gondola, or for one whose cable joint handle
     * was lost.
     */
    private static final int REATTACH_RETRY_DELAY = 20;
    /**
     * Region tickets that load an unloaded wheel chunk time out after 100 ticks and are renewed
     * every 40 ticks while still needed, so a wanted ticket never lapses between renewals.
     */
    private static final int WHEEL_TICKET_TIMEOUT = 100;
    private static final int WHEEL_TICKET_RENEW = 40;
    private static final int WHEEL_TICKET_MAX_CHUNKS = 6;
    /**
     * The comparator orders tickets by packed chunk position, which the chunk ticket system uses
     * to tell tickets of this type apart.
     */
    private static final TicketType<ChunkPos> GONDOLA_WHEEL_TICKET =
            TicketType.create("landeno_gondola_wheel",
                    Comparator.comparingLong(ChunkPos::toLong), WHEEL_TICKET_TIMEOUT);
    /** Wheel chunk tickets, grouped by level. */
    private static final Map<ServerLevel, Map<Long, Long>> WHEEL_TICKETS = new ConcurrentHashMap<>();
    /**
     * Ticks a gondola that passed its proximity check waits for its route mates before it starts
     * alone; see isRouteBatchReady.
     */
    private static final int BATCH_START_GRACE = 100;
    /**
     * User data flag on a body released from its cable. Bodies carrying it are registered as free
     * gondolas instead of being driven, and saveGondolaData removes it when the gondola is saved
     * on a cable again.
     */
    private static final String FREE_KEY = "LandenoFree";
    // The first gondola to start on a cable side records where it began; gondolas starting later
    // on the same cable side move ahead by the distance the leader has travelled since then, so
    // the route spacing is kept.
    private record StartBatch(ActiveGondola leader, double startDistance) {}

    /**
     * Keyed by dimension, the XOR of both wheels' packed positions, and side. XOR gives the same
     * key whichever wheel is listed first, so both directions of a route share one batch per side.
     */
    private static final Map<String, StartBatch> START_BATCHES = new ConcurrentHashMap<>();
    /**
     * Ids of gondola bodies declared untrusted and removed so their cabin can be rebuilt
     * from its checkpoint.
     */
    private static final Set<UUID> LOST_BODIES = ConcurrentHashMap.newKeySet();
    /**
     * How often each removed body id has been rebuilt from its checkpoint in
     * tryAdoptJoinedGondolaBody; once the count passes MAX_REMOVED_BODY_RECOVERIES (3), that path
     * only logs and leaves the saved data.
     */
    private static final Map<UUID, Integer> REMOVED_BODY_RECOVERIES = new ConcurrentHashMap<>();
    private static final int MAX_REMOVED_BODY_RECOVERIES = 3;
    /**
     * Adoption and build pacing: at most 32 cable joints per drain, adoption scans every 20 ticks
     * or every 2 ticks while work is left, 3 adoptions per pass, and a 40-tick grace between
     * adoption and building a cable joint.
     */
    private static final int MAX_CABLE_BUILDS_PER_TICK = 32;
    private static final int ADOPT_SCAN_INTERVAL = 20;
    private static final int ADOPT_MAX_HANGER_SCANS = 6;
    private static final int ADOPT_BUDGET_PER_PASS = 3;
    private static final int ADOPT_PASS_INTERVAL = 2;
    private static final int ADOPT_CONSTRAINT_DELAY = 40;
    private static final int CABLE_BUILD_INTERVAL = 8;
    /**
     * A route must stay definitely invalid longer than 3 ticks before the gondola is released: the
     * check is gameTime - routeInvalidSince <= 3, so detection at tick 100 waits through 103 and
     * releases at 104.
     */
    private static final int ROUTE_INVALID_DEBOUNCE = 3;
    /**
     * Adoption limits: a body whose hanger never loads is declared lost after 200 ticks; the
     * proximity limit rises from 24 to 64 blocks after 200 ticks; a gondola that still fails after
     * 1200 ticks is declared lost.
     */
    private static final int ADOPT_HANGER_WAIT_TICKS = 200;
    private static final int ADOPT_RELAXED_AFTER = 200;
    private static final double ADOPT_RELAXED_DISTANCE = 64.0D;
    private static final int ADOPT_PROXIMITY_DEADLINE = 1200;
    private static final double ADOPT_MAX_ANCHOR_DISTANCE = 24.0D;
    /**
     * First game tick each body was seen without a loaded hanger; cleared once the hanger is found
     * or the body is declared lost.
     */
    private static final Map<UUID, Long> ADOPT_HANGER_SCANS = new ConcurrentHashMap<>();
    /**
     * Earliest game tick for the next adoption pass of each level, set 2 ticks ahead while a pass
     * leaves bodies pending.
     */
    private static final Map<ServerLevel, Long> NEXT_ADOPT_PASS = new ConcurrentHashMap<>();
    private static final Map<ServerLevel, Long> NEXT_CABLE_BUILD = new ConcurrentHashMap<>();
    // Levels with gondola bodies left over from the last adoption pass rescan after 2 ticks
    // instead of waiting for the 20-tick cycle.
    private static final Set<ServerLevel> ADOPT_PENDING = ConcurrentHashMap.newKeySet();
    /**
     * Ids whose "too far from its cable point" message has been logged; cleared when the proximity
     * check passes, so the message is logged once per wait.
     */
    private static final Set<UUID> LOGGED_TOO_FAR = ConcurrentHashMap.newKeySet();
    /** Gondolas waiting for their cable constraint; at most 32 are built per drain. */
    private static final Map<ServerLevel, ArrayDeque<ActiveGondola>> CABLE_BUILD_QUEUE = new ConcurrentHashMap<>();
    /**
     * Levels that asked for an adoption pass because Sable loaded a gondola body that could not
     * yet be found in the container; the flag is consumed by the next allowed pass.
     */
    private static final Set<ServerLevel> ADOPT_REQUESTED = ConcurrentHashMap.newKeySet();
    /**
     * Ids whose "waiting for route wheels" message has been logged, cleared together with
     * LOGGED_TOO_FAR when the proximity check passes.
     */
    private static final Set<UUID> LOGGED_WAITING_FOR_ROUTE = ConcurrentHashMap.newKeySet();
    /** Last logged one-line status summary per level. */
    private static final Map<ServerLevel, String> LAST_STATUS_SIGNATURE = new ConcurrentHashMap<>();
    // Adoptions performed since world start.
    private static final AtomicInteger ADOPTED_TOTAL = new AtomicInteger();
    /**
     * The status summary is computed every 100 ticks and logged only when its signature changes.
     */
    private static final int STATUS_LOG_INTERVAL = 100;
    /**
     * Physics wake: at most every 20 ticks while the drive moves, when the real suspension point
     * is more than 0.2 blocks (0.04 squared) from its cable point; the nudge is an impulse of
     * 0.0001 along the travel direction.
     */
    private static final int PHYSICS_WAKE_RETRY_TICKS = 20;
    private static final double PHYSICS_WAKE_ERROR_SQR = 0.04000000000000001D;
    private static final double PHYSICS_WAKE_IMPULSE = 0.0001D;
    /**
     * Wheel speed magnitude a route must exceed before a static cabin is assembled into physics;
     * cabins on stopped routes stay as blocks.
     */
    private static final float STATIC_ASSEMBLY_MIN_DRIVE_SPEED = 0.0001F;

    /**
     * findNearbyCable and collectLinkedBridges scan a square of 25 by 25 chunks, 12 on each side
     * of the point's chunk, skipping chunks that are not loaded.
     */
    private static final int CABLE_SEARCH_CHUNK_RADIUS = 12;
    /**
     * Boolean in a body's user data tag marking it as a gondola body; adoption, population
     * counting, status logging and holding-load checks look for it.
     */
    private static final String PERSISTENCE_KEY = "LandenoGondola";
    /**
     * When a file with this name exists in the world root, the level runs in emergency repair
     * mode: saved cabins come back only as static blocks and old gondola bodies are not loaded
     * from holding storage.
     */
    private static final String EMERGENCY_REPAIR_MARKER = "landeno_gondola_repair.marker";
    /**
     * Restore timing in ticks: the first restore runs 40 ticks after the request, retries come 40
     * apart up to 8 times, and static assembly follows 40 ticks after a hanger is rebuilt.
     */
    private static final int RESTORE_START_DELAY = 40;
    private static final int RESTORE_RETRY_DELAY = 40;
    private static final int RESTORE_ATTEMPTS = 8;
    private static final int RESTORE_ASSEMBLE_DELAY = 40;
    private static final int CHUNK_RESET_RESTORE_DELAY = 200;
    private static final int CHUNK_REATTACH_DELAY = 40;
    /**
     * World-join timing: visible virtual cabins are checked after 60 ticks, while distant static
     * cabins and physics restores wait 200 ticks.
     */
    private static final int DISTANT_STREAMING_START_DELAY = 200;
    /**
     * Chunk counts used by activeGondolaViewDistance and the return-range checks; see
     * activeGondolaViewDistance for a worked value.
     */
    private static final int ACTIVE_GONDOLA_CHUNK_SAFETY_MARGIN = 15;
    private static final int STATIC_GONDOLA_RETURN_CHUNK_ALLOWANCE = 2;
    private static final int LOOKING_GONDOLA_CHUNK_ALLOWANCE = 2;
    private static final int MIN_ACTIVE_GONDOLA_CHUNK_RADIUS = 2;
    private static final int ROUTE_STATION_KEEP_ALIVE_RADIUS = 2;
    private static final int ROUTE_VISIBLE_CHUNK_SAFETY_MARGIN = 1;
    /**
     * Consecutive route misses, 20 ticks apart, allowed for a gondola with no remembered route
     * before tick detaches it.
     */
    private static final int MISSING_ROUTE_RETRY_LIMIT = 10;
    /**
     * Delay before the first wake impulse after a cable joint is built, so the client has received
     * the body first.
     */
    private static final int CLIENT_SUBLEVEL_SYNC_DELAY = 20;
    private static final int INITIAL_VISIBLE_VIRTUAL_RESTORE_DELAY = 60;
    private static final int WORLD_JOIN_PHYSICS_DELAY = 200;
    /**
     * Cabin limits: auto-gather takes at most 512 blocks, a checkpoint at most 2048, and a
     * gathered cabin must fit 6 blocks each way horizontally, up to 4 above and 10 below the
     * hanger.
     */
    private static final int CABIN_ASSEMBLY_MAX_BLOCKS = 512;
    private static final int CABIN_RESTORE_MAX_BLOCKS = 2048;
    /**
     * Ticks between cabin checkpoints of a driven gondola; adoption offsets each gondola's
     * checkpoint timer by its id hash modulo this value so they do not all write at once.
     */
    private static final int CABIN_CHECKPOINT_INTERVAL = 1_200;
    private static final int CABIN_MAX_HORIZONTAL_RADIUS = 6;
    private static final int CABIN_MAX_BLOCKS_ABOVE_HANGER = 4;
    private static final int CABIN_MAX_BLOCKS_BELOW_HANGER = 10;
    /**
     * Game tick of the last virtual restore check per level, so that check runs at most once per
     * tick however often it is requested.
     */
    private static final Map<ServerLevel, Long> LAST_VIRTUAL_GONDOLA_CHECK = new ConcurrentHashMap<>();
    /** Game time per level before which static gondolas are not restored or assembled. */
    private static final Map<ServerLevel, Long> RESTORE_NOT_BEFORE = new ConcurrentHashMap<>();
    /**
     * Earliest tick for distant streaming per level. A level with no entry never allows it,
     * because isDistantStreamingAllowed defaults the value to Long.MAX_VALUE;
     * beginWorldJoinRestore sets it.
     */
    private static final Map<ServerLevel, Long> DISTANT_STREAMING_NOT_BEFORE = new ConcurrentHashMap<>();
    /**
     * Levels with a delayed data-storage save already queued; see queueGondolaPersistenceFlush.
     */
    private static final Set<ServerLevel> PERSISTENCE_FLUSHES_QUEUED = ConcurrentHashMap.newKeySet();
    private static final int PERSISTENCE_FLUSH_DELAY = 20;
    /**
     * Cached result of the repair marker check, read once per level through computeIfAbsent; the
     * cache lasts until clearActiveGondolas.
     */
    private static final Map<ServerLevel, Boolean> EMERGENCY_RECOVERY_MODES = new ConcurrentHashMap<>();
    /**
     * Packed positions of attached hangers that are not physics-assembled, per level. They are the
     * basis of static gondola counting and static restore requests, and are dropped when the
     * hanger is gone, detached or assembled.
     */
    private static final Map<ServerLevel, Set<Long>> KNOWN_STATIC_GONDOLA_POSITIONS = new ConcurrentHashMap<>();
    /**
     * Active join guards, at most one per level; rememberGondolaPopulationDuringPlay does nothing
     * while one exists.
     */
    private static final Map<ServerLevel, JoinPopulationGuard> JOIN_POPULATION_GUARDS = new ConcurrentHashMap<>();
    /**
     * Guard timing: the first check runs 200 ticks after joining, then every 20 ticks; the guard
     * cannot settle earlier than 260 ticks after joining and gives up 400 ticks after its first
     * check.
     */
    private static final int JOIN_POPULATION_GUARD_INTERVAL = 20;
    private static final int JOIN_POPULATION_GUARD_DURATION = 400;
    private static final int JOIN_POPULATION_MINIMUM_SETTLE_DELAY = 260;

    /**
     * Per-level state of the post-join duplicate check: the population expected from the last
     * session, the earliest tick it may settle, the tick it gives up, and whether any physics body
     * or queued static assembly has been seen yet.
     */
    private static final class JoinPopulationGuard {
        private final int expectedPopulation;
        private final long minimumSettleAt;
        private final long expiresAt;
        /**
         * Set once the guard has seen a physical gondola body or a queued static assembly; until
         * then it cannot settle, since a count taken before any assembly would say nothing about
         * duplicates.
         */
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

    private GondolaConstraintManager() {
    }

    /**
     * Forgets every in-memory gondola record, queue, report set and counter listed here. It
     * removes no body, joint or saved data and leaves shuttingDown unchanged.
     */
    public static void clearActiveGondolas() {
        ACTIVE_GONDOLAS.clear();
        READY_SERVERS.clear();
        SAVING_LEVELS.clear();
        OBSERVED_LEVELS.clear();
        PENDING_RESTORES.clear();
        CONVERTING_TO_STATIC_GONDOLAS.clear();
        PENDING_STATIC_ASSEMBLIES.clear();
        REPORTED_STALE_POINTERS.clear();
        REPORTED_BROKEN_SABLE_SNATCHES.clear();
        REPORTED_COLLIDING_HOLDING_LOADS.clear();
        LAST_VIRTUAL_GONDOLA_CHECK.clear();
        RESTORE_NOT_BEFORE.clear();
        DISTANT_STREAMING_NOT_BEFORE.clear();
        LOST_BODIES.clear();
        WHEEL_TICKETS.clear();
        START_BATCHES.clear();
        ADOPT_HANGER_SCANS.clear();
        NEXT_ADOPT_PASS.clear();
        NEXT_CABLE_BUILD.clear();
        CABLE_BUILD_QUEUE.clear();
        ADOPT_PENDING.clear();
        LOGGED_TOO_FAR.clear();
        ADOPT_REQUESTED.clear();
        LOGGED_WAITING_FOR_ROUTE.clear();
        LAST_STATUS_SIGNATURE.clear();
        ADOPTED_TOTAL.set(0);
        PERSISTENCE_FLUSHES_QUEUED.clear();
        EMERGENCY_RECOVERY_MODES.clear();
        KNOWN_STATIC_GONDOLA_POSITIONS.clear();
        JOIN_POPULATION_GUARDS.clear();
    }

    /**
     * Removes every saved representation of a gondola whose hanger was broken by hand: the live
     * body, its virtual cabins and its checkpoints.
     */
    public static void discardGondolaRecoveryAfterManualHangerBreak(ServerLevel level, BlockPos hangerPos) {
        if (level == null || hangerPos == null) {
            return;
        }

        // Collects ids from live bodies and from all three saved stores, then discards each id's
        // records together so no copy of the dismantled cabin survives.
        Set<UUID> discardedIds = new HashSet<>();

        // Cancel live bodies anchored at this hanger.
        for (ActiveGondola active : ACTIVE_GONDOLAS.values()) {
            // Skips gondolas of other levels and bodies already removed.
            if (active.level != level || active.body.isRemoved()) {
                continue;
            }
            // A live gondola matches when the first gondola block found in its body's plot is at
            // hangerPos.
            BlockPos activeHanger = findGondolaAnchor(level, active.body);
            if (hangerPos.equals(activeHanger)) {
                // The flag makes the removal observer and tick discard this gondola's records
                // instead of rebuilding it from a checkpoint.
                active.manuallyDismantled = true;
                removeConstraint(active);
                discardedIds.add(active.id);
            }
        }

        // Match saved records by the hanger's slot geometry.
        if (level.getBlockEntity(hangerPos) instanceof GondolaBlockEntity gondola && gondola.isAttached()) {
            BlockPos firstWheel = gondola.getFirstWheel();
            BlockPos secondWheel = gondola.getSecondWheel();
            int side = gondola.getSide();
            double distance = gondola.getDistance();
            VirtualGondolaSavedData completeCabins = VirtualGondolaSavedData.get(level);
            for (Map.Entry<UUID, VirtualGondolaSavedData.VirtualGondolaData> entry
                    : completeCabins.entries().entrySet()) {
                // A slot matches on the same wheels in the same order, the same side and a saved
                // distance within 0.5 blocks.
                if (isSameGondolaSlot(entry.getValue(), firstWheel, secondWheel, side, distance)) {
                    discardedIds.add(entry.getKey());
                }
            }
            for (Map.Entry<UUID, VirtualGondolaSavedData.VirtualGondolaData> entry
                    : completeCabins.checkpointEntries().entrySet()) {
                if (isSameGondolaSlot(entry.getValue(), firstWheel, secondWheel, side, distance)) {
                    discardedIds.add(entry.getKey());
                }
            }
            for (Map.Entry<UUID, GondolaSavedData.GondolaData> entry
                    : GondolaSavedData.get(level).entries().entrySet()) {
                if (isSameGondolaSlot(entry.getValue(), firstWheel, secondWheel, side, distance)) {
                    discardedIds.add(entry.getKey());
                }
            }
        }

        // Nothing matched: nothing is removed, saved or logged.
        if (discardedIds.isEmpty()) {
            return;
        }

        for (UUID id : discardedIds) {
            discardGondolaRecoveryRecords(level, id);
        }
        // Saves the data storage at once so the discarded records cannot come back from an older
        // save.
        level.getDataStorage().save();
        LOGGER.info("[Landeno] Removed recovery data for manually dismantled gondola at " + hangerPos + ".");
    }

    /**
     * Drops every record of one id: parked virtual cabin, checkpoint, route record and pending
     * restore marker. A live ActiveGondola entry, if any, is left to the caller.
     */
    private static void discardGondolaRecoveryRecords(ServerLevel level, UUID id) {
        VirtualGondolaSavedData completeCabins = VirtualGondolaSavedData.get(level);
        completeCabins.remove(id);
        completeCabins.removeCheckpoint(id);
        GondolaSavedData.get(level).remove(id);
        PENDING_RESTORES.remove(id);
        REPORTED_STALE_POINTERS.remove(id);
    }

    public static void beginShutdown() {
        shuttingDown = true;
    }

    public static boolean isShuttingDown() {
        return shuttingDown;
    }

    /** Marks a server ready, delays restores on its levels and requeues its active gondolas. */
    public static void onServerStarted(MinecraftServer server) {
        // Clears a shutdown flag left from an earlier world in the same process before anything is
        // scheduled.
        shuttingDown = false;
        READY_SERVERS.add(server);
        for (ServerLevel level : server.getAllLevels()) {
            // Restores wait 200 ticks after start; merging with max keeps a later deadline that is
            // already set.
            RESTORE_NOT_BEFORE.merge(level,
                    level.getGameTime() + 200L, Math::max);
        }
        // nextRunTick may still hold Long.MAX_VALUE from the last run, so each gondola of this
        // server is made due on the next tick.
        for (ActiveGondola active : ACTIVE_GONDOLAS.values()) {
            if (active.level.getServer() == server) {
                queueTick(active, 1);
            }
        }
    }

    /**
     * Stores the count of live gondola bodies plus attached static hangers as the population
     * expected at the next world join, and saves at once because the world is about to close.
     */
    public static void captureGondolaPopulationBeforeWorldExit(ServerLevel level) {
        if (level == null) {
            return;
        }
        GondolaSavedData.get(level).setExpectedWorldJoinPopulation(steadyGondolaPopulation(level));
        level.getDataStorage().save();
    }

    /**
     * Refreshes the expected population while playing, but not while a join guard runs, since
     * counts taken while cabins are still assembling may be too low or include duplicates.
     */
    public static void rememberGondolaPopulationDuringPlay(ServerLevel level) {
        if (level == null || JOIN_POPULATION_GUARDS.containsKey(level)) {
            return;
        }
        GondolaSavedData.get(level).setExpectedWorldJoinPopulation(steadyGondolaPopulation(level));
    }

    /**
     * Starts the post-join duplicate check when a population was recorded; the first check runs
     * after the 200-tick physics delay.
     */
    public static void beginWorldJoinPopulationGuard(ServerLevel level) {
        if (level == null) {
            return;
        }
        int expected = GondolaSavedData.get(level).expectedWorldJoinPopulation();
        if (expected <= 0) {
            return; // No recorded population to compare against.
        }
        long joinStartedAt = level.getGameTime();
        // Example with a join at tick 1000: first check at 1200, earliest settle at 1260, expiry
        // at 1600.
        long firstCheck = joinStartedAt + WORLD_JOIN_PHYSICS_DELAY;
        JOIN_POPULATION_GUARDS.put(level, new JoinPopulationGuard(
                expected, joinStartedAt + JOIN_POPULATION_MINIMUM_SETTLE_DELAY,
                firstCheck + JOIN_POPULATION_GUARD_DURATION));
        schedule(level, WORLD_JOIN_PHYSICS_DELAY, () -> reconcileWorldJoinPopulation(level));
    }

    /**
     * Compares the gondolas present now with the expected population and removes excess bodies,
     * then either ends the guard or checks again in 20 ticks.
     */
    private static void reconcileWorldJoinPopulation(ServerLevel level) {
        JoinPopulationGuard guard = JOIN_POPULATION_GUARDS.get(level);
        if (guard == null) {
            return;
        }
        List<ServerSubLevel> physicalBodies = physicalGondolaBodies(level);
        // Any body or queued static assembly shows that assembly has begun; the guard does not
        // settle before that.
        if (!physicalBodies.isEmpty() || !PENDING_STATIC_ASSEMBLIES.isEmpty()) {
            guard.markAssemblyObserved();
        }

        int currentPopulation = joinGondolaPopulation(level, physicalBodies.size());
        // The larger of the recorded population and the saved record count is expected. Example:
        // recorded 4, 5 saved records and 7 present gives an excess of 2, so up to two bodies are
        // removed.
        int expectedPopulation = Math.max(
                guard.expectedPopulation(),
                GondolaSavedData.get(level).entries().size());
        if (currentPopulation > expectedPopulation) {
            int excess = currentPopulation - expectedPopulation;
            int removed = discardWorldJoinDuplicates(level, physicalBodies, excess);
            if (removed > 0) {
                LOGGER.info("[Landeno] Removed " + removed
                        + " excess gondola body/bodies during world entry (expected "
                        + expectedPopulation + ", found " + currentPopulation + ").");
                currentPopulation -= removed;
            }
        }

        // Ends the guard once the settle tick has passed, assembly has been seen, no static
        // assembly is queued and no excess remains.
        if (level.getGameTime() >= guard.minimumSettleAt()
                && guard.hasObservedAssembly()
                && PENDING_STATIC_ASSEMBLIES.isEmpty()
                && currentPopulation <= expectedPopulation) {
            JOIN_POPULATION_GUARDS.remove(level, guard);
            return;
        }
        // Ends the guard at expiry even if excess remains or assembly was never seen.
        if (level.getGameTime() >= guard.expiresAt()) {
            JOIN_POPULATION_GUARDS.remove(level, guard);
            return;
        }
        schedule(level, JOIN_POPULATION_GUARD_INTERVAL,
                () -> reconcileWorldJoinPopulation(level));
    }

    /**
     * Static cabins come from known hanger positions, and assembled hangers are excluded there, so
     * each cabin counts once whether it is a body or blocks.
     */
    private static int joinGondolaPopulation(ServerLevel level, int physicalBodies) {
        // Static cabins are counted from their block entities, not from physics bodies.
        return physicalBodies + countStaticGondolas(level);
    }

    /**
     * Same population measure as at join, but counting tracked live bodies instead of scanning the
     * container.
     */
    private static int steadyGondolaPopulation(ServerLevel level) {
        int tracked = 0;
        for (ActiveGondola active : ACTIVE_GONDOLAS.values()) {
            if (active.level == level && !active.body.isRemoved()) {
                tracked++;
            }
        }
        return tracked + countStaticGondolas(level);
    }

    /**
     * Lists bodies that are tagged as gondolas or tracked, and that hold a gondola block in a
     * loaded plot chunk; bodies whose hanger is not loaded are left out of the count.
     */
    private static List<ServerSubLevel> physicalGondolaBodies(ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return List.of();
        }
        List<ServerSubLevel> bodies = new ArrayList<>();
        for (SubLevel subLevel : container.getAllSubLevels()) {
            if (!(subLevel instanceof ServerSubLevel body) || body.isRemoved()) {
                continue;
            }
            CompoundTag tag = body.getUserDataTag();
            boolean tagged = tag != null && tag.getBoolean(PERSISTENCE_KEY);
            if ((tagged || ACTIVE_GONDOLAS.containsKey(body.getUniqueId()))
                    && findGondolaAnchor(level, body) != null) {
                bodies.add(body);
            }
        }
        return List.copyOf(bodies);
    }

    /**
     * Counts known positions whose chunk is loaded and whose block entity is an attached,
     * unassembled hanger; positions in unloaded chunks count zero.
     */
    private static int countStaticGondolas(ServerLevel level) {
        int count = 0;
        for (long packed : KNOWN_STATIC_GONDOLA_POSITIONS.getOrDefault(level, Set.of())) {
            BlockPos pos = BlockPos.of(packed);
            if (level.hasChunkAt(pos)
                    && level.getBlockEntity(pos) instanceof GondolaBlockEntity gondola
                    && gondola.isAttached()
                    && !gondola.isPhysicsAssembled()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Removes up to excess bodies and returns how many actually went; failed removals are not
     * counted, so fewer may be removed.
     */
    private static int discardWorldJoinDuplicates(
            ServerLevel level,
            List<ServerSubLevel> bodies,
            int excess
    ) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null || excess <= 0) {
            return 0;
        }

        // Sorted by id so the bodies with the highest ids are discarded first.
        List<ServerSubLevel> candidates = new ArrayList<>(bodies);
        // Orders bodies by the string form of their id; walking the list reversed removes those
        // with the largest id strings first, so repeated runs pick the same bodies.
        candidates.sort((first, second) -> String.valueOf(first.getUniqueId())
                .compareTo(String.valueOf(second.getUniqueId())));
        int removed = 0;
        for (ServerSubLevel duplicate : candidates.reversed()) {
            if (removed >= excess) {
                break;
            }
            if (discardWorldJoinDuplicate(level, container, duplicate)) {
                removed++;
            }
        }
        return removed;
    }

    /**
     * Removes one body and all its records; returns false if it was already removed or the removal
     * threw.
     */
    private static boolean discardWorldJoinDuplicate(
            ServerLevel level,
            ServerSubLevelContainer container,
            ServerSubLevel duplicate
    ) {
        if (duplicate.isRemoved()) {
            return false;
        }
        UUID bodyId = duplicate.getUniqueId();
        // The tracking entry and its joint go before the body, so no tick drives a body that is
        // being deleted.
        ActiveGondola active = bodyId == null ? null : ACTIVE_GONDOLAS.remove(bodyId);
        if (active != null) {
            removeConstraint(active);
        }
        if (bodyId != null) {
            // Marks the removal as deliberate so the removal observer ignores it.
            CONVERTING_TO_STATIC_GONDOLAS.add(bodyId);
        }
        try {
            container.removeSubLevel(duplicate, SubLevelRemovalReason.REMOVED);
        } catch (Exception exception) {
            // Removal failed: the gondola is tracked again and ticked in 20 ticks, as if nothing
            // happened.
            if (active != null && bodyId != null) {
                ACTIVE_GONDOLAS.put(bodyId, active);
                queueTick(active, 20);
            }
            return false;
        } finally {
            if (bodyId != null) {
                CONVERTING_TO_STATIC_GONDOLAS.remove(bodyId);
            }
        }

        if (bodyId != null) {
            // Every recovery record goes too, so the duplicate is not rebuilt later from a
            // checkpoint.
            discardGondolaRecoveryRecords(level, bodyId);
        }
        // Marks Sable's ticket data dirty so it is written on the next save without this body.
        markSableTicketsDirty(level);
        return true;
    }

    /**
     * Sets up restores after a player joins. In repair mode only a virtual restore check runs
     * after 60 ticks; otherwise physics restores wait 200 ticks, visible virtual cabins are
     * checked after 60 ticks and nearby static cabins after 200.
     */
    public static void beginWorldJoinRestore(ServerLevel level) {
        if (level == null) return;

        if (isEmergencyGondolaRecoveryMode(level)) {
            LOGGER.info("[Landeno] Gondola emergency-repair mode is active; restoring saved cabins only as static blocks.");
            schedule(level, 60, () -> requestVirtualGondolaRestoreCheck(level));
            return;
        }

        // merge with max never moves an existing deadline earlier.
        RESTORE_NOT_BEFORE.merge(
                level, level.getGameTime() + WORLD_JOIN_PHYSICS_DELAY, Math::max);

        long dueTime = level.getGameTime() + DISTANT_STREAMING_START_DELAY;
        // putIfAbsent makes the scheduling below run once per level until state is cleared; later
        // joins only extend the restore deadline.
        Long previous =
                DISTANT_STREAMING_NOT_BEFORE.putIfAbsent(level, dueTime);
        if (previous != null) return;

        // true restricts this first check to cabins inside some player's active range.
        schedule(level, INITIAL_VISIBLE_VIRTUAL_RESTORE_DELAY,
                () -> requestVirtualGondolaRestoreCheck(level, true));

        schedule(level, DISTANT_STREAMING_START_DELAY, () -> {
            // Checked again when the task runs, since every player may have left by then.
            if (isDistantStreamingAllowed(level)) {
                requestNearbyStaticGondolaRestoreCheck(level);
            }
        });
    }

    /**
     * Overload without a bridge position; NaN means no pending bridge distance.
     */
    public static UUID assembleGondola(
            ServerLevel level, BlockPos gondolaPos, Vec3 anchorWorld,
            BlockPos firstWheel, BlockPos secondWheel, int side,
            double distance, Player player) {
        return assembleGondola(level, gondolaPos, anchorWorld,
                firstWheel, secondWheel, side, distance, Double.NaN, player);
    }

    /**
     * Turns the hanger and its cabin blocks into a Sable body, snaps it onto the cable, records
     * and checkpoints it, and schedules its cable joint 5 ticks later. Returns the body id, or
     * null when the cabin is not loaded or assembly fails.
     */
    public static UUID assembleGondola(
            ServerLevel level, BlockPos gondolaPos, Vec3 anchorWorld,
            BlockPos firstWheel, BlockPos secondWheel, int side,
            double distance, double bridgeDistance, Player player) {
        try {
            ServerSubLevelContainer container =
                    SubLevelContainer.getContainer(level);
            // Ensures the observer exists before any body of this level can be removed.
            registerRemovalObserver(level, container);

            AssemblyBlockSelection assemblyBlocks =
                    selectGondolaAssemblyBlocks(level, gondolaPos);
            // null means a stored cabin offset lies in an unloaded chunk, or the stored selection
            // has no hanger.
            if (assemblyBlocks == null) {
                if (player != null) {
                    player.displayClientMessage(Component.translatable(
                            "message.landeno.gondola_cabin_not_loaded"),
                            true);
                }
                return null;
            }
            // The flag is set before the blocks move and cleared by the catch below if anything
            // fails.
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

            // The suspension point is 2 blocks above the hanger's center; the inverse pose turns
            // it into body coordinates, giving bodyPoint. Example: a hanger at (10, 64, 20) gives
            // the world point (10.5, 66.0, 20.5).
            Vector3d gondolaTop = new Vector3d(
                    gondolaPos.getX() + 0.5,
                    gondolaPos.getY() + 2.0,
                    gondolaPos.getZ() + 0.5);
            Vector3d bodyPoint = body.logicalPose()
                    .transformPositionInverse(gondolaTop, new Vector3d());
            ActiveGondola active = new ActiveGondola(
                    level, body, firstWheel, secondWheel,
                    side, distance, bodyPoint, anchorWorld);
            active.pendingBridgeDistance = bridgeDistance;

            // With both wheels loaded the tangent follows supports and station lengths; otherwise
            // the plain two-wheel form is used.
            RouteWheels initialRoute = getRouteWheels(
                    level, firstWheel, secondWheel);
            Vec3 initialTangent = initialRoute == null
                    ? GondolaTrack.tangentAt(firstWheel, secondWheel,
                    side, distance)
                    : GondolaTrack.tangentAt(
                    firstWheel, secondWheel, side, distance,
                    initialRoute.first().getSupportPositions(),
                    initialRoute.first().getStationLength(),
                    initialRoute.second().getStationLength());
            // Places the body so its suspension point sits on anchorWorld with the route's yaw
            // before any joint exists.
            snapBodyToCable(active, anchorWorld, initialTangent);

            // Records the route on the body tag and in GondolaSavedData without forcing a save.
            saveGondolaData(level, body, firstWheel, secondWheel,
                    side, distance, bodyPoint, false);
            // Registered before the checkpoint so the gondola is tracked even if the snapshot is
            // refused.
            ACTIVE_GONDOLAS.put(body.getUniqueId(), active);
            checkpointActiveCabin(active, false);

            // createStaticAnchor then retries on its own up to five more times, 5 ticks apart.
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
     * Chooses the blocks to assemble: stored offsets when the hanger has them, else a flood fill
     * through allowed cabin blocks, else the hanger alone.
     */
    private static AssemblyBlockSelection selectGondolaAssemblyBlocks(
            ServerLevel level, BlockPos gondolaPos) {
        if (level.getBlockEntity(gondolaPos) instanceof GondolaBlockEntity gondola) {
            // Offsets saved by a restore describe the cabin exactly, so they replace the flood
            // fill.
            List<BlockPos> storedOffsets = gondola.getAssemblyOffsets();
            if (!storedOffsets.isEmpty()) {
                return selectStoredOffsetAssemblyBlocks(level, gondolaPos,
                        storedOffsets);
            }
            // Flood fill from the hanger over up to 512 blocks; a link is followed only when both
            // ends are allowed cabin blocks.
            SubLevelAssemblyHelper.GatherResult gathered =
                    SubLevelAssemblyHelper.gatherConnectedBlocks(
                            gondolaPos, level, CABIN_ASSEMBLY_MAX_BLOCKS,
                            (fromPos, fromState, toPos, toState, direction) ->
                                    isValidGondolaCabinConnection(level, gondolaPos,
                                            fromPos, fromState, toPos, toState,
                                            direction));
            // The gathered set is used only on SUCCESS, when it contains the hanger and its bounds
            // fit the cabin envelope; otherwise only the hanger is assembled so no terrain or
            // station is pulled in.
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
            // Only a non-success state is logged; a success rejected for its bounds falls through
            // silently.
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
     * Resolves stored offsets against the hanger. Any offset in an unloaded chunk fails the whole
     * selection with null; blocks that are now air or not allowed are skipped, so a partly removed
     * cabin still assembles.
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
        // The hanger is added even when no stored offset was zero, as long as it is not air.
        BlockState gondolaState = level.getBlockState(gondolaPos);
        if (!gondolaState.isAir()) {
            blocks.add(gondolaPos);
        }
        // Without a non-air hanger there is nothing to assemble.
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

    /**
     * The direction must be non-null and both ends must pass isAllowedGondolaCabinBlock.
     */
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
     * Allows a non-air block inside the cabin envelope that is not a wheel, support or other
     * gondola hanger, and whose destroy speed is not negative, which rules out unbreakable blocks.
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

    /**
     * Same rules as isAllowedGondolaCabinBlock without the envelope check, since stored offsets
     * were accepted when they were saved.
     */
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
     * dx and dz are absolute while dy keeps its sign: a block 5 above the hanger fails the limit
     * of 4, while one 10 below still passes.
     */
    private static boolean isWithinCabinEnvelope(
            BlockPos gondolaPos, BlockPos pos) {
        int dx = Math.abs(pos.getX() - gondolaPos.getX());
        int dy = pos.getY() - gondolaPos.getY();
        int dz = Math.abs(pos.getZ() - gondolaPos.getZ());
        return dx <= CABIN_MAX_HORIZONTAL_RADIUS && dz <= CABIN_MAX_HORIZONTAL_RADIUS
                && dy <= CABIN_MAX_BLOCKS_ABOVE_HANGER && dy >= -CABIN_MAX_BLOCKS_BELOW_HANGER;
    }

    /**
     * Checking the two corners is enough, because the envelope is an axis-aligned box around the
     * hanger.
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

    /**
     * Inverse of applyOffset: applyOffset(origin, relativeOffset(origin, p)) gives p again.
     */
    private static BlockPos relativeOffset(BlockPos origin, BlockPos pos) {
        return new BlockPos(
                pos.getX() - origin.getX(),
                pos.getY() - origin.getY(),
                pos.getZ() - origin.getZ());
    }

    /**
     * Adds one observer per level that reacts when a body is removed with reason REMOVED.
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
                // Other removal reasons, such as unloading into holding storage, are ignored here.
                if (!(removedBody instanceof ServerSubLevel serverBody)
                        || reason != SubLevelRemovalReason.REMOVED)
                    return;
                UUID bodyId = serverBody.getUniqueId();
                if (bodyId == null) return;
                // Removals started by this class are skipped.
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
                    // A hand-dismantled gondola is forgotten together with its records.
                    if (active.manuallyDismantled) {
                        discardGondolaRecoveryRecords(level, bodyId);
                        ACTIVE_GONDOLAS.remove(bodyId, active);
                        return;
                    }
                    // The body may have been merged into another one; one tick later
                    // tryAdoptJoinedGondolaBody looks for a body that now carries the hanger.
                    active.handle = null;
                    schedule(level, 1, () -> tryAdoptJoinedGondolaBody(
                            level, bodyId, active));
                    return;
                }

                // Not tracked: a saved route record is dropped so a deleted body is not respawned
                // by the restore path.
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
     * Rebinds a gondola whose body was removed to another body that now holds a gondola block, as
     * after a physics merge. If none exists the gondola is dropped; with a checkpoint and at most
     * three recoveries so far, its cabin is marked for rebuild from that checkpoint.
     */
    private static void tryAdoptJoinedGondolaBody(
            ServerLevel level, UUID oldBodyId, ActiveGondola active) {
        // Stops if the body came back, or if the entry was replaced or removed in the meantime.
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
        // Takes the first untracked body in container order that holds a gondola block; it is not
        // checked to be the closest.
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
            // The id changes, so the gondola is removed under the old key and put under the new
            // one; the old route record goes and a new one is saved with an immediate flush.
            active.id = replacementId;
            active.body = candidate;
            // bodyPoint becomes 2 blocks above the found hanger, in the plot coordinates
            // findGondolaAnchor returns.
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
            // Builds the joint at once, starting with attempt 0.
            createStaticAnchor(active, null, 0);
            LOGGER.info(
                    "[Landeno] Rebound gondola " + oldBodyId
                            + " to joined Sable body "
                            + replacementId + " after a physics merge.");
            return;
        }

        active.handle = null;
        if (!ACTIVE_GONDOLAS.remove(oldBodyId, active)) return;
        // Example: the third removal of the same old id gives 3 and still recovers; the fourth
        // gives 4 and only logs.
        int recoveryCount = REMOVED_BODY_RECOVERIES
                .merge(oldBodyId, 1, Integer::sum);
        boolean hasCheckpoint = VirtualGondolaSavedData.get(level)
                .checkpointEntries().containsKey(oldBodyId);
        // LOST_BODIES makes isSableOwned false for this id, so the virtual restore check may
        // rebuild its checkpoint; the route record goes so no fresh-physics rebuild competes with
        // it.
        if (hasCheckpoint && recoveryCount <= MAX_REMOVED_BODY_RECOVERIES) {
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

    /**
     * True when a different tracked gondola already owns candidate; with active null every tracked
     * gondola counts as different.
     */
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
     * Scans each loaded plot chunk's bounding box, whose x and z are chunk-local and y absolute,
     * and returns the first gondola block found, or null when none lies in a loaded chunk.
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
     * Builds the cable joint for a gondola. A valid handle is kept; missing physics, container,
     * route or body handle leads to retryAnchor. Once built, the body is snapped to the cable, a
     * wake impulse is scheduled and the gondola is ticked again in 20 ticks.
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

            // A virtual route counts as ready even while the wheels are unloaded.
            if (!ensureRouteReady(active)) {
                retryAnchor(active, player, attempt);
                return;
            }
            RouteWheels route = getActiveRoute(active);
            if (route != null) {
                // Refreshes a linked transfer track first so the snap below follows the right
                // path.
                refreshLinkedTrack(active, route);
            }
            // Snaps with the current frameDistance; this also sets anchorWorld and snapOrientation
            // used just below.
            snapBodyToCable(active);

            RigidBodyHandle bodyHandle =
                    RigidBodyHandle.of(active.body);
            if (bodyHandle == null || !bodyHandle.isValid()) {
                retryAnchor(active, player, attempt);
                return;
            }
            // The joint starts with the open-cable swing limit; tick changes it as the cabin
            // reaches supports or stations.
            active.handle = createAnchorConstraint(
                    active, NORMAL_MAX_SWING_ANGLE);
            active.currentSwingLimit = NORMAL_MAX_SWING_ANGLE;
            // The world frame takes the snapped orientation, so the joint holds the body as placed
            // instead of turning it to the identity orientation.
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
            // to receive the body and its anchor. A virtual route with its
            // wheels unloaded has no tangent to wake along.
            if (route != null) {
                Vec3 initialWakeDirection = GondolaTrack.tangentAt(
                        active.firstWheel, active.secondWheel, active.side,
                        active.frameDistance,
                        route.first().getSupportPositions(),
                        route.first().getStationLength(),
                        route.second().getStationLength());
                schedule(active.level, CLIENT_SUBLEVEL_SYNC_DELAY,
                        () -> wakeGondolaAfterInitialClientSync(
                                active.id, initialWakeDirection));
            }
            queueTick(active, 20);
            if (player != null) {
                player.displayClientMessage(Component.translatable(
                        "message.landeno.gondola_anchored"), true);
            }
        } catch (Exception exception) {
            // The cause's message is added because the physics pipeline may wrap the real failure.
            Throwable cause = exception.getCause();
            LOGGER.warn("[Landeno] Static gondola anchor failed: "
                    + exception.getMessage()
                    + (cause == null ? "" : " (" + cause.getMessage() + ")"));
            retryAnchor(active, player, attempt);
        }
    }

    /**
     * The wheel block entities at both ends of a cable route.
     */
    private record RouteWheels(SeilbahnRadBlockEntity first, SeilbahnRadBlockEntity second) {
    }

    /**
     * Blocks chosen for assembly and the bounding box passed to Sable with them.
     */
    private record AssemblyBlockSelection(
            Set<BlockPos> blocks, BoundingBox3i boundingBox) {}

    /**
     * Retries joint creation every 5 ticks: attempts 0 to 4 schedule another, so there are six
     * tries in about 25 ticks. After that the gondola falls back to tick, which tries again
     * through tryReattachToKnownCable.
     */
    private static void retryAnchor(final ActiveGondola active, final Player player, final int attempt) {
        if (attempt >= 5) {
            active.anchorRetryPending = false;
            LOGGER.warn("[Landeno] Cable constraint build for gondola " + active.id + " failed "
                    + attempt + " times; retrying later.");
            if (player != null) {
                player.displayClientMessage(Component.translatable("message.landeno.gondola_anchor_failed"), true);
            }
            queueTick(active, 20);
            return;
        }
        // While set, tick does not start a second retry chain for the same gondola.
        active.anchorRetryPending = true;
        schedule(active.level, 5, () -> {
            active.anchorRetryPending = false;
            createStaticAnchor(active, player, attempt + 1);
        });
    }

    /**
     * True when the saved record keeps its Sable body and the id is not marked lost; checkpoints
     * of such ids are left alone because Sable brings the body back itself.
     */
    private static boolean isSableOwned(ServerLevel level, UUID gondolaId) {
        GondolaSavedData.GondolaData data = GondolaSavedData.get(level).get(gondolaId);
        return data != null && data.preserveSableBody() && !LOST_BODIES.contains(gondolaId);
    }

    /**
     * Entry point per physics step for one level; nothing runs while shutting down or before the
     * server is ready.
     */
    public static void onPrePhysicsTick(final SubLevelPhysicsSystem physics) {
        final ServerLevel level = physics.getLevel();
        if (shuttingDown || level == null || !READY_SERVERS.contains(level.getServer())) {
            return;
        }

        final long gameTime = level.getGameTime();
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // Registered lazily, since the container may not exist yet when the level first loads.
        if (container != null) {
            registerRemovalObserver(level, container);
        }

        // Repair mode runs no adoption, cable builds or status logs, but tracked gondolas are
        // still driven below.
        if (!isEmergencyGondolaRecoveryMode(level)) {
            // Adoption runs when requested, while bodies are still pending, or every 20 ticks,
            // but never before the level's next allowed pass.
            final boolean requested = ADOPT_REQUESTED.remove(level);
            if (gameTime >= NEXT_ADOPT_PASS.getOrDefault(level, 0L) && (requested
                    || ADOPT_PENDING.contains(level) || gameTime % ADOPT_SCAN_INTERVAL == 0L)) {
                // At most 3 gondolas are adopted per pass; the rest follow on the next passes.
                final int pending = adoptLoadedGondolas(level, container, gameTime);
                // pending > 0 keeps the level in ADOPT_PENDING and allows its next pass 2 ticks
                // later.
                if (pending > 0) {
                    ADOPT_PENDING.add(level);
                    NEXT_ADOPT_PASS.put(level, gameTime + ADOPT_PASS_INTERVAL);
                } else {
                    ADOPT_PENDING.remove(level);
                }
            } else if (requested) {
                ADOPT_REQUESTED.add(level);
            }
            // Builds at most 32 queued joints in this step.
            drainCableBuildQueue(level, gameTime);
            if (gameTime % STATUS_LOG_INTERVAL == 0L) {
                logGondolaStatus(level, container);
            }
        }

        if (ACTIVE_GONDOLAS.isEmpty()) {
            return;
        }

        // Only the gondolas due now run, each at most once per game tick.
        for (final ActiveGondola active : List.copyOf(ACTIVE_GONDOLAS.values())) {
            // lastDrivenTick prevents a second run in the same game tick if the physics step runs
            // more than once per tick.
            if (active.level == level && active.lastDrivenTick != gameTime && gameTime >= active.nextRunTick) {
                active.lastDrivenTick = gameTime;
                active.nextRunTick = Long.MAX_VALUE; // not due again until rescheduled
                try {
                    // tick sets the next due time itself through queueTick; a path that returns
                    // without queueing leaves the gondola idle until something else queues it.
                    tick(active.id);
                } catch (final RuntimeException exception) {
                    // Reschedule so a failing tick does not leave the gondola undriven.
                    LOGGER.warn("[Landeno] Gondola " + active.id
                            + " failed during its physics driver tick: " + exception.getMessage());
                    queueTick(active, 20);
                }
            }
        }
    }

    // Adopts gondola bodies Sable loaded on its own. Returns the number of bodies left for a later
    // pass because of the per-pass budget, plus one if any body still waits for its hanger.
    private static int adoptLoadedGondolas(final ServerLevel level,
                                           final ServerSubLevelContainer container, final long gameTime) {
        if (container == null) {
            return 0;
        }

        int adoptedNow = 0;
        int pending = 0;
        int hangerWaiting = 0;
        // A copy, because adoption may remove bodies from the container while it iterates.
        for (final SubLevel subLevel : List.copyOf(container.getAllSubLevels())) {
            if (!(subLevel instanceof ServerSubLevel body) || body.isRemoved() || body.getUniqueId() == null) {
                continue;
            }

            final UUID bodyId = body.getUniqueId();
            if (CONVERTING_TO_STATIC_GONDOLAS.contains(bodyId)) {
                continue;
            }

            final ActiveGondola known = ACTIVE_GONDOLAS.get(bodyId);
            // Already adopted with this exact body object; an entry pointing at an older body
            // object with the same id is replaced below.
            if (known != null && known.body == body) {
                continue; // already adopted
            }

            final CompoundTag data = body.getUserDataTag();
            // Only tagged bodies with both wheel positions are treated as gondolas.
            if (data == null || !data.getBoolean(PERSISTENCE_KEY)
                    || !data.contains("FirstWheel") || !data.contains("SecondWheel")) {
                continue;
            }
            // Skips a body that another tracked gondola already owns.
            if (isTrackedByAnotherGondola(known, body)) {
                continue;
            }
            // Budget reached: leave the rest for the next pass, counted so the level rescans soon.
            if (adoptedNow >= ADOPT_BUDGET_PER_PASS) {
                pending++;
                continue;
            }

            final BlockPos hanger = findGondolaAnchor(level, body);
            if (hanger == null) {
                // The hanger may not be loaded yet: wait up to 200 ticks before declaring the body lost.
                final Long firstWait = ADOPT_HANGER_SCANS.putIfAbsent(bodyId, gameTime);
                if (firstWait == null) {
                    LOGGER.info("[Landeno] Skipped adopting gondola body " + bodyId
                            + " for now: its hanger is not loaded yet (waiting up to "
                            + ADOPT_HANGER_WAIT_TICKS + " ticks).");
                } else if (gameTime - firstWait > ADOPT_HANGER_WAIT_TICKS) {
                    // More than 200 ticks since the first miss: the body is replaced from its
                    // checkpoint if one exists; without one it is left alone and the wait starts
                    // over on the next pass.
                    ADOPT_HANGER_SCANS.remove(bodyId);
                    declareGondolaBodyLost(level, container, body, "it contains no gondola hanger");
                }
                hangerWaiting++;
                continue;
            }
            ADOPT_HANGER_SCANS.remove(bodyId); // hanger loaded; forget the wait

            // Wheels, side and distance come from the body tag, but bodyPoint is recomputed from
            // the hanger found now.
            final BlockPos firstWheel = BlockPos.of(data.getLong("FirstWheel"));
            final BlockPos secondWheel = BlockPos.of(data.getLong("SecondWheel"));
            final Vector3d bodyPoint = new Vector3d(hanger.getX() + 0.5D, hanger.getY() + 2.0D, hanger.getZ() + 0.5D);
            final ActiveGondola active = new ActiveGondola(level, body, firstWheel, secondWheel,
                    data.getInt("Side"), data.getDouble("Distance"), bodyPoint);
            // A released body is tracked as free, replacing any old entry, and does not use up the
            // adoption budget.
            if (data.getBoolean(FREE_KEY)) {
                if (known != null) {
                    ACTIVE_GONDOLAS.remove(bodyId, known);
                }
                registerFreeGondola(level, body, active);
                continue; // not counted as an adopted (holding/driving) gondola
            }
            // The body is held first and joined to its cable only after the proximity check.
            active.needsProximityCheck = true;
            active.adoptedAt = gameTime;
            // A body smaller than its last verified cabin checkpoint is declared lost.
            final VirtualGondolaSavedData.VirtualGondolaData checkpoint =
                    VirtualGondolaSavedData.get(level).checkpointEntries().get(bodyId);
            if (checkpoint != null) {
                final Set<BlockPos> blocks = collectActiveBodyBlocks(active);
                // Fewer blocks than the checkpoint means part of the cabin was lost, so the body
                // is replaced from the checkpoint.
                if (blocks.size() < checkpoint.cabin().size()) {
                    declareGondolaBodyLost(level, container, body,
                        "its cabin has " + blocks.size() + " block(s) but the verified checkpoint has "
                            + checkpoint.cabin().size());
                    continue;
                }
            }
            // The replaced entry's handle is dropped so nothing acts through it.
            if (known != null) {
                known.handle = null;
                ACTIVE_GONDOLAS.remove(bodyId, known);
            }
            ACTIVE_GONDOLAS.put(bodyId, active);
            // Removes a command force-load ticket that older saves may carry for the body.
            dropLegacyCommandForceLoadTicket(level, container, body);
            // Grace period before the anchor is built.
            active.constraintNotBefore = gameTime + ADOPT_CONSTRAINT_DELAY;
            // Spread the cabin checkpoints of different gondolas over time.
            active.lastCabinCheckpointTick = gameTime + Math.floorMod(bodyId.hashCode(), CABIN_CHECKPOINT_INTERVAL);
            // First driver tick on the next game tick.
            active.nextRunTick = gameTime + 1L;
            // If the physics body is not ready, tick retries the hold every 2 ticks.
            if (!tryHoldInPlace(active)) {
                logWaitReason(active, "hold pending (physics body not ready yet)");
            }
            adoptedNow++;
            ADOPTED_TOTAL.incrementAndGet();
            LOGGER.info("[Landeno] Adopted Sable-loaded gondola " + bodyId + " on route "
                        + firstWheel + " -> " + secondWheel + " at distance " + active.distance
                        + " (active gondolas: " + ACTIVE_GONDOLAS.size() + ").");
        }
        if (pending > 0 && adoptedNow > 0) {
            LOGGER.info("[Landeno] Adoption budget: " + adoptedNow + " adopted this pass, "
                    + pending + " pending (next pass in 2 ticks).");
        }
        // Example: budget used with 4 bodies skipped and one waiting for its hanger returns 5;
        // only a hanger wait returns 1, which still keeps the level rescanning every 2 ticks.
        return pending + (hangerWaiting > 0 ? 1 : 0);
    }

    // Whether the level has any saved gondola.
    public static boolean hasRegisteredGondolas(ServerLevel level) {
        return !GondolaSavedData.get(level).entries().isEmpty();
    }

    // Settle status for a level: [active gondolas, ready gondolas].
    public static int[] joinSettleState(ServerLevel level) {
        // Counts only live bodies. driven needs a valid joint, no hold and no queued build, so
        // driven equals active once every live gondola of the level rides its cable.
        int active = 0;
        int driven = 0;
        for (final ActiveGondola gondola : ACTIVE_GONDOLAS.values()) {
            if (gondola.level != level || gondola.body.isRemoved()) {
                continue;
            }
            active++;
            // Ready: valid handle, not holding in place and no cable build queued.
            if (gondola.handle != null && gondola.handle.isValid()
                    && !gondola.holdingInPlace && !gondola.cableBuildQueued) {
                driven++;
            }
        }
        return new int[]{active, driven};
    }

    // Logs the reason only when it changes.
    private static void logWaitReason(final ActiveGondola active, final String reason) {
        // The reason is stored on the gondola; drainCableBuildQueue clears it when a cable joint
        // is built, so later waits are logged again.
        if (!reason.equals(active.lastWaitReason)) {
            active.lastWaitReason = reason;
            LOGGER.info("[Landeno] Gondola " + active.id + ": " + reason + ".");
        }
    }

    // Invalid only if both wheel chunks are loaded and the wheels do not form a route;
    // unloaded wheels prove nothing.
    private static boolean isRouteDefinitelyInvalid(final ActiveGondola active) {
        // Both wheel chunks must be loaded; otherwise the route cannot be proven broken and the
        // caller keeps waiting.
        return isBlockChunkLoaded(active.level, active.firstWheel)
            && isBlockChunkLoaded(active.level, active.secondWheel)
            && getRouteWheels(active.level, active.firstWheel, active.secondWheel) == null;
    }

    // Adopts a body with saved gondola data and holds it where it was loaded.
    private static void adoptAndHoldAtLoad(final ServerLevel level, final ServerSubLevel body,
                                           final GondolaSavedData.GondolaData saved) {
        // Uses the saved record, including its saved bodyPoint, instead of scanning for the hanger
        // now; verifyAdoptedBody checks the hanger and cabin size before the cable is built.
        final long gameTime = level.getGameTime();
        final ActiveGondola active = new ActiveGondola(level, body, saved.firstWheel(), saved.secondWheel(),
            saved.side(), saved.distance(),
            new Vector3d(saved.bodyPointX(), saved.bodyPointY(), saved.bodyPointZ()));
        // A released gondola stays free after loading.
        final CompoundTag loadedTag = body.getUserDataTag();
        if (loadedTag != null && loadedTag.getBoolean(FREE_KEY)) {
            registerFreeGondola(level, body, active);
            return;
        }
        // The body is verified on a later tick (verifyPending).
        active.needsProximityCheck = true;
        // tick runs verifyAdoptedBody before queueing the cable build while this is set.
        active.verifyPending = true;
        active.adoptedAt = gameTime;
        // Same grace, checkpoint stagger and next-tick first run as in adoptLoadedGondolas.
        active.constraintNotBefore = gameTime + ADOPT_CONSTRAINT_DELAY;
        active.lastCabinCheckpointTick = gameTime + Math.floorMod(body.getUniqueId().hashCode(), CABIN_CHECKPOINT_INTERVAL);
        active.nextRunTick = gameTime + 1L;
        ACTIVE_GONDOLAS.put(body.getUniqueId(), active);
        ADOPTED_TOTAL.incrementAndGet();
        if (!tryHoldInPlace(active)) {
            logWaitReason(active, "hold pending (physics body not ready yet)");
        }
    }

    /**
     * Verifies a body adopted at load: waits up to 200 ticks for its hanger's plot chunk, takes
     * bodyPoint from the hanger, and declares the body lost if it has fewer blocks than its
     * checkpoint. Returns true once verified.
     */
    private static boolean verifyAdoptedBody(final ActiveGondola active, final long gameTime) {
        final BlockPos hanger = findGondolaAnchor(active.level, active.body);
        if (hanger == null) {
            final Long firstWait = ADOPT_HANGER_SCANS.putIfAbsent(active.id, gameTime);
            if (firstWait == null) {
                logWaitReason(active, "waiting for the cabin plot (hanger) to load");
            } else if (gameTime - firstWait > ADOPT_HANGER_WAIT_TICKS) {
                ADOPT_HANGER_SCANS.remove(active.id);
                declareAdoptedGondolaLost(active, "it contains no gondola hanger");
            }
            return false;
        }
        ADOPT_HANGER_SCANS.remove(active.id);
        active.bodyPoint.set(hanger.getX() + 0.5D, hanger.getY() + 2.0D, hanger.getZ() + 0.5D);

        // A body smaller than its last verified cabin checkpoint is declared lost.
        final VirtualGondolaSavedData.VirtualGondolaData checkpoint =
            VirtualGondolaSavedData.get(active.level).checkpointEntries().get(active.id);
        if (checkpoint != null) {
            final int blocks = collectActiveBodyBlocks(active).size();
            if (blocks < checkpoint.cabin().size()) {
                declareAdoptedGondolaLost(active,
                    "its cabin has " + blocks + " block(s) but the verified checkpoint has "
                        + checkpoint.cabin().size());
                return false;
            }
        }
        active.verifyPending = false;
        return true;
    }

    // Whether the gondolas on this route may start together: after 100 ticks of waiting, as soon
    // as one of them is already driving, or once every saved gondola of the route is present.
    private static boolean isRouteBatchReady(final ActiveGondola active, final long gameTime) {
        // readySince is the tick this gondola passed its proximity check; 100 ticks later it
        // starts whatever its route mates do.
        if (gameTime - active.readySince >= BATCH_START_GRACE) {
            return true; // settle deadline
        }
        int present = 0;
        boolean waiting = false;
        // present counts this gondola too, and route mates in either wheel order.
        for (final ActiveGondola other : ACTIVE_GONDOLAS.values()) {
            if (other.level != active.level || !sameRoute(other, active)) {
                continue;
            }
            present++;
            // A route mate already riding its cable means the batch has started, so this one
            // follows at once.
            if (other != active && !other.holdingInPlace && other.handle != null) {
                return true; // the batch is already in motion: follow at once
            }
            // Another gondola is still holding without being ready: wait for it, unless one
            // further on is already in motion.
            if (other != active && other.holdingInPlace && other.readySince == Long.MIN_VALUE
                    && !other.cableBuildQueued) {
                waiting = true;
            }
        }
        if (waiting) {
            return false;
        }
        // Also wait until every saved gondola of the route is present.
        int expected = 0;
        // Example: 3 preserved records on the route and 2 tracked gondolas present returns false
        // until the third is adopted or the 100-tick grace ends, unless a mate is already moving.
        for (final GondolaSavedData.GondolaData data : GondolaSavedData.get(active.level).entries().values()) {
            if (data.preserveSableBody()
                    && (data.firstWheel().equals(active.firstWheel) && data.secondWheel().equals(active.secondWheel)
                        || data.firstWheel().equals(active.secondWheel)
                            && data.secondWheel().equals(active.firstWheel))) {
                expected++;
            }
        }
        return present >= expected;
    }

    /**
     * Before a held gondola's cable joint is built, moves its distance to the cable point nearest
     * where it hangs, then keeps the spacing to gondolas already started on the same cable side.
     */
    private static void alignToHeldPoseAndBatch(final ActiveGondola active) {
        final RouteWheels route = getActiveRoute(active);
        // Gondolas linked to a track are not aligned.
        if (route == null || active.linkedTrack != null) {
            return;
        }
        try {
            final List<BlockPos> supports = route.first().getSupportPositions();
            final double firstLength = route.first().getStationLength();
            final double secondLength = route.second().getStationLength();
            // Snap the distance to the cable point nearest the held pose, if that point is
            // within 6 blocks of it.
            final Vector3d heldNow = active.body.logicalPose().transformPosition(active.bodyPoint, new Vector3d());
            final Vec3 heldVec = new Vec3(heldNow.x, heldNow.y, heldNow.z);
            final double onRail = GondolaTrack.nearestDistance(active.firstWheel, active.secondWheel,
                active.side, heldVec, supports, firstLength, secondLength);
            final Vec3 railPoint = GondolaTrack.gondolaPointAt(active.firstWheel, active.secondWheel,
                active.side, onRail, supports, firstLength, secondLength);
            // 36 is 6 squared; a held pose farther from the cable keeps its saved distance, and a
            // non-finite result is ignored.
            if (Double.isFinite(onRail) && railPoint != null && railPoint.distanceToSqr(heldVec) <= 36.0D) {
                active.distance = onRail;
                active.frameDistance = onRail;
            }
            final String key = active.level.dimension().location() + "|"
                + (active.firstWheel.asLong() ^ active.secondWheel.asLong()) + "|" + active.side;
            final StartBatch batch = START_BATCHES.get(key);
            // A leader is usable only while it is still tracked as this same object, rides a
            // joint, is not held and is not on a linked track; otherwise this gondola becomes the
            // new leader.
            final boolean leaderUsable = batch != null && batch.leader() != active
                && ACTIVE_GONDOLAS.get(batch.leader().id) == batch.leader()
                && batch.leader().handle != null && !batch.leader().holdingInPlace
                && batch.leader().linkedTrack == null;
            if (!leaderUsable) {
                // No usable leader: this gondola becomes the batch's leader.
                START_BATCHES.put(key, new StartBatch(active, active.distance));
                return;
            }
            // Example: leader recorded at 10 and now at 25 gives 15; a gondola held at 40 moves to
            // 55, keeping the 30-block gap the two had before the pause.
            final double travel = batch.leader().distance - batch.startDistance();
            if (Math.abs(travel) < 0.25D) {
                return; // the leader has hardly moved: nothing to align
            }
            final Vec3 target = GondolaTrack.gondolaPointAt(active.firstWheel, active.secondWheel,
                active.side, active.distance + travel, supports, firstLength, secondLength);
            // The target chunk must be loaded; otherwise the gondola starts where it hangs.
            if (target == null
                || !isBlockChunkLoaded(active.level, BlockPos.containing(target.x, target.y, target.z))) {
                return; // target not loaded yet
            }
            active.distance += travel;
            active.frameDistance += travel;
            LOGGER.info("[Landeno] Gondola " + active.id + " started late; moved "
                + String.format("%.1f", travel)
                + " blocks ahead to keep the route spacing.");
        } catch (final RuntimeException exception) {
            LOGGER.warn("[Landeno] Could not align gondola " + active.id
                + " before its start: " + exception.getMessage());
        }
    }

    // Detaches the gondola from its cable, drops its virtual data and marks its body as free.
    private static void releaseGondolaToFreeBody(final ActiveGondola active) {
        // Detaching also closes doors and saves the route record; virtual records are dropped so
        // no copy of this cabin is rebuilt while it is free.
        detachForChunkReload(active);
        final VirtualGondolaSavedData virtualData = VirtualGondolaSavedData.get(active.level);
        virtualData.removeCheckpoint(active.id);
        virtualData.remove(active.id);
        CompoundTag tag = active.body.getUserDataTag();
        // A copy of the tag is changed and set back, leaving the tag object read from the body as
        // it was.
        tag = tag == null ? new CompoundTag() : tag.copy();
        tag.putBoolean(FREE_KEY, true);
        active.body.setUserDataTag(tag);
        // releasedFree stops saving and checkpointing; tick then only tries to reattach the body
        // within 1 block of a cable.
        active.releasedFree = true;
        active.routeInvalid = false;
        active.routeInvalidSince = Long.MIN_VALUE;
        markSableTicketsDirty(active.level);
    }

    // Tracks a released body so it can be hung on a cable again.
    private static void registerFreeGondola(final ServerLevel level, final ServerSubLevel body,
                                            final ActiveGondola active) {
        // Detached and free: tick reattaches it only when its suspension point comes within 1
        // block of a cable, trying first 40 ticks from now.
        active.releasedFree = true;
        active.detachedForChunkReload = true;
        active.needsProximityCheck = false;
        active.holdingInPlace = false;
        active.nextRunTick = level.getGameTime() + 40L;
        ACTIVE_GONDOLAS.put(body.getUniqueId(), active);
        LOGGER.info("[Landeno] Loaded released gondola " + body.getUniqueId()
            + "; hold it at a cable to hang it again.");
    }

    // If the hanger block is gone from the body (a broken block split it), finds the split-off
    // sub-level holding the hanger and moves the gondola onto it.
    private static boolean checkHangerSplit(final ActiveGondola active, final long gameTime) {
        // Staggered to once per second per gondola: the search walks every sub-level.
        if (active.body.isRemoved() || (gameTime + Math.floorMod(active.id.hashCode(), 20)) % 20L != 0L) {
            return false;
        }
        // The first run only records where the hanger is; split detection starts on a later run.
        if (active.hangerPlotPos == null) {
            active.hangerPlotPos = findGondolaAnchor(active.level, active.body);
            return false;
        }
        // Hanger still in its sub-level: nothing was split
        if (active.level.getBlockState(active.hangerPlotPos).is(ModBlocks.GONDOLA.get())) {
            active.splitSearches = 0;
            return false;
        }
        // Manually dismantled gondolas are not searched; others at most 10 times.
        if (active.manuallyDismantled || active.splitSearches >= 10) {
            return false;
        }
        active.splitSearches++;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(active.level);
        if (container == null) {
            return false;
        }
        final ServerSubLevel oldBody = active.body;
        // Takes the first other untracked body that holds a gondola block.
        for (final SubLevel candidate : List.copyOf(container.getAllSubLevels())) {
            if (!(candidate instanceof ServerSubLevel split) || split.isRemoved() || split == oldBody || split.getUniqueId() == null
                    || isTrackedByAnotherGondola(active, split)) {
                continue;
            }
            final BlockPos hangerPos = findGondolaAnchor(active.level, split);
            if (hangerPos == null) {
                continue;
            }

            final UUID oldId = active.id;
            // The old joint goes before the gondola moves to the split part.
            removeConstraint(active);
            // The old part's tag loses its gondola markers so adoption does not treat it as a
            // second gondola.
            final CompoundTag oldTag = oldBody.getUserDataTag();
            if (oldTag != null) {
                final CompoundTag newTag = oldTag.copy();
                newTag.remove(PERSISTENCE_KEY);
                newTag.remove("FirstWheel");
                newTag.remove("SecondWheel");
                oldBody.setUserDataTag(newTag);
            }
            ACTIVE_GONDOLAS.remove(oldId, active);
            GondolaSavedData.get(active.level).remove(oldId);

            active.id = split.getUniqueId();
            active.body = split;
            active.bodyPoint.set(hangerPos.getX() + 0.5D, hangerPos.getY() + 2.0D, hangerPos.getZ() + 0.5D);
            active.hangerPlotPos = hangerPos;
            active.splitSearches = 0;
            active.holdingInPlace = false;
            ACTIVE_GONDOLAS.put(active.id, active);
            // Saved under the new id, checkpointed, then anchored at once.
            saveGondolaData(active.level, split, active.firstWheel, active.secondWheel,
                active.side, active.distance, active.bodyPoint);
            checkpointActiveCabin(active, false);
            // Anchor the split-off hanger part to the cable.
            createStaticAnchor(active, null, 0);
            LOGGER.info("[Landeno] Gondola " + oldId + " was split by a broken block; its hanger part "
                + active.id + " stays on the cable.");
            return true;
        }
        // No split-off hanger part found yet.
        return false;
    }

    private static boolean sameRoute(final ActiveGondola a, final ActiveGondola b) {
        // Same two wheels in either order.
        return a.firstWheel.equals(b.firstWheel) && a.secondWheel.equals(b.secondWheel)
            || a.firstWheel.equals(b.secondWheel) && a.secondWheel.equals(b.firstWheel);
    }

    /**
     * Route data used to move a gondola along its cable: the supports, both station lengths and the drive speed.
     */
    private record VirtualRoute(List<BlockPos> supports, double firstStationLength, double secondStationLength,
                                float speed) {
    }

    /**
     * Builds queued cable joints for one level. Stale entries and gondolas whose route or physics
     * body is not ready do not use up the budget of 32 builds.
     */
    private static void drainCableBuildQueue(ServerLevel level, long gameTime) {
        ArrayDeque<ActiveGondola> queue = CABLE_BUILD_QUEUE.get(level);
        if (queue == null || queue.isEmpty()) {
            return;
        }

        int built = 0;
        while (built < MAX_CABLE_BUILDS_PER_TICK) {
            ActiveGondola active = queue.poll();
            if (active == null) {
                return;
            }

            // Stale entry: body removed or gondola no longer registered under this entry.
            if (active.body.isRemoved() || ACTIVE_GONDOLAS.get(active.id) != active) {
                continue;
            }
            // Cleared before the checks so tick can queue a not-ready gondola again.
            active.cableBuildQueued = false;

            RigidBodyHandle bodyHandle = RigidBodyHandle.of(active.body);
            if (getActiveRoute(active) == null || bodyHandle == null || !bodyHandle.isValid()) {
                logWaitReason(active, "cable constraint pending (route or physics body not ready), staying held");
                // Resetting readySince makes tick repeat the proximity check before queueing
                // again.
                active.readySince = Long.MIN_VALUE;
                queueTick(active, 10);
                continue;
            }

            built++;

            // Snap to the held pose and align the whole route batch before building.
            alignToHeldPoseAndBatch(active);

            LOGGER.info("[Landeno] Building cable constraint for gondola " + active.id
                + " (" + queue.size() + " more queued).");
            // Clears the wait reason so the next wait is logged again.
            active.lastWaitReason = "";
            // Drops the hold joint; tryReattachToKnownCable builds the cable joint in its place.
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
     * Holds a body where it hangs with a joint whose world frame is the body's current suspension
     * point and orientation. Returns false when physics or the body handle is not ready;
     * readySince is reset either way.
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
            // anchorWorld takes the current world suspension point, so the hold joint starts with
            // no offset and the body does not jump.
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
        // While the wheels are not loaded, their chunks are requested with region tickets.
        if (route == null) {
            requestWheelChunks(active, gameTime);
            if (LOGGED_WAITING_FOR_ROUTE.add(active.id)) {
                LOGGER.info("[Landeno] Gondola " + active.id + " is waiting for its route wheels "
                    + active.firstWheel + " / " + active.secondWheel + " to load.");
            }
            if (gameTime - active.adoptedAt > ADOPT_PROXIMITY_DEADLINE) {
                declareAdoptedGondolaLost(active, "its cable route never became available");
            }
            return false;
        }

        // Uses frameDistance, the distance saved for or aligned to this gondola.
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
        // Example: 30 blocks away fails during the first 200 ticks, limit 24, and passes
        // afterwards, limit 64.
        double limit = gameTime - active.adoptedAt > ADOPT_RELAXED_AFTER ? ADOPT_RELAXED_DISTANCE : ADOPT_MAX_ANCHOR_DISTANCE;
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
        // Too far from its own cable: it may still attach to any cable within 1 block of where it
        // hangs.
        if (tryReattachIfNearCable(active)) {
            // Reattached directly at the cable: no queued build is needed.
            active.needsProximityCheck = false;
            active.holdingInPlace = false;
            return false;
        }
        if (gameTime - active.adoptedAt > ADOPT_PROXIMITY_DEADLINE) {
            declareAdoptedGondolaLost(active, "its hanger is " + (int) Math.sqrt(distanceSq) + " blocks away from its cable point");
        }
        return false;
    }

    /**
     * Drops the gondola's joint and tracking, then replaces the body from its checkpoint if one
     * exists.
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
        // Marked lost before removal so isSableOwned and shouldSkipLandenoHoldingLoad treat the id
        // as rebuilt from its checkpoint; the route record goes so no fresh-physics rebuild
        // competes.
        LOST_BODIES.add(id);
        GondolaSavedData.get(level).remove(id);
        ACTIVE_GONDOLAS.remove(id);
        CONVERTING_TO_STATIC_GONDOLAS.add(id);
        try {
            // A removal failure is only logged; the records changed above stay changed.
            container.removeSubLevel(body, SubLevelRemovalReason.REMOVED);
        } catch (Exception exception) {
            LOGGER.warn("[Landeno] Could not remove untrusted gondola body " + id + ": " + exception.getMessage());
        } finally {
            CONVERTING_TO_STATIC_GONDOLAS.remove(id);
        }
        markSableTicketsDirty(level);
    }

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
                    if (userData != null && userData.getBoolean(PERSISTENCE_KEY)) {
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
                // Each gondola without a valid joint gets one line naming the first matching
                // state, checked in the order queued, held, detached, adopted, retrying.
                waiting.append("\n  - ").append(gondola.id).append(": ")
                    .append(gondola.cableBuildQueued ? "held, cable constraint queued"
                        : gondola.holdingInPlace ? "held in place (" + gondola.lastWaitReason + ")"
                        : gondola.detachedForChunkReload ? "detached, waiting for cable"
                        : gondola.needsProximityCheck ? "adopted, waiting for route/proximity" : "no constraint handle yet (retrying)");
            }
        }

        // Levels without any gondola log nothing.
        if (registered == 0 && loadedBodies == 0 && active == 0) {
            return;
        }
        // The signature holds only counts, so a change in wait reasons alone is not logged.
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
     * Runs one driver step for a gondola and sets its next due tick. Order matters: dismantle,
     * removal and detach cases first, then handle rebuild, then the held path, then split, route
     * validity and virtual route fallback, and finally the normal step that moves the joint frame.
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

        // A removed body is taken to be in holding storage; the entry goes and adoption picks the
        // body up again when Sable reloads it.
        if (active.body.isRemoved()) {
            active.handle = null;
            if (!active.detachedForChunkReload) {
                active.detachedForChunkReload = true;
                LOGGER.info("[Landeno] Gondola " + active.id + " was moved into Sable holding storage; waiting for Sable to load it again.");
            }
            ACTIVE_GONDOLAS.remove(active.id, active);
            return;
        }

        long gameTime = active.level.getGameTime();
        // Runs at most once per game tick; a second call in the same tick is pushed to the next
        // one.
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

        // Detached gondolas only try to reattach, every 20 ticks.
        if (active.detachedForChunkReload) {
            if (!tryReattachAfterChunkReload(active)) {
                queueTick(active, REATTACH_RETRY_DELAY);
            }
            return;
        }

        if (active.handle == null || !active.handle.isValid()) {
            // Losing a hold joint is not logged; losing a cable joint is.
            if (active.handle != null && !active.holdingInPlace) {
                LOGGER.info("[Landeno] Gondola " + active.id + " lost its constraint handle; rebuilding.");
            }
            active.handle = null;
            active.holdingInPlace = false;
            // Fresh adoptions are held again first, retried every 2 ticks while physics is not
            // ready.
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
            if (active.anchorRetryPending) {
                // An anchor retry is already pending; check again shortly.
                queueTick(active, 5);
                return;
            }
            // Other gondolas rebuild their cable joint on the known route directly.
            if (!tryReattachToKnownCable(active)) {
                queueTick(active, REATTACH_RETRY_DELAY);
            }
            return;
        }

        // Held path: wait for a queued build, then verification, the client-sync grace, the
        // proximity check and the route batch, in that order, and only then queue the build.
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
                // The wheel chunks are requested during the grace, so the route is likely loaded
                // once it ends.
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
                // passesAdoptionProximityCheck may have reattached the gondola to a nearby cable,
                // which clears holdingInPlace; then nothing more is needed here.
                if (!active.holdingInPlace) {
                    return;
                }
                active.readySince = gameTime;
            }
            if (!isRouteBatchReady(active, gameTime)) {
                logWaitReason(active, "waiting for the other gondolas of its route so all start together");
                queueTick(active, 5);
                return;
            }
            // Joints are built from this queue in onPrePhysicsTick, at most 32 per step.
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
        // Invalid only when both wheel chunks are loaded and no longer link; unloaded wheels fall
        // through to the virtual route handling below.
        if (route == null && isRouteDefinitelyInvalid(active)) {
            // A wheel is missing: after a few ticks of persistence the gondola is released
            // to fall as a free body.
            if (active.routeInvalidSince == Long.MIN_VALUE) {
                active.routeInvalidSince = gameTime;
            }
            // Example: detected at tick 100, ticks 101 to 103 wait and tick 104 releases the
            // gondola.
            if (gameTime - active.routeInvalidSince <= ROUTE_INVALID_DEBOUNCE) {
                queueTick(active, 1);
                return;
            }
            // Released once; afterwards the body is free and tick runs the reattach path.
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
        // A valid route clears the invalid state and its timer.
        if (route != null && (active.routeInvalid || active.routeInvalidSince != Long.MIN_VALUE)) {
            if (active.routeInvalid) {
                LOGGER.info("[Landeno] Gondola " + active.id + ": route is valid again; resuming.");
            }
            active.routeInvalid = false;
            active.routeInvalidSince = Long.MIN_VALUE;
        }
        // Wheels unloaded: the gondola keeps moving on route data remembered while they were
        // loaded.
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
            // Example: ten misses in a row, 20 ticks apart, about 200 ticks in all, before the
            // detach.
            if (active.missingRouteTicks >= MISSING_ROUTE_RETRY_LIMIT) {
                detachForChunkReload(active);
            } else {
                queueTick(active, 20);
            }
            return;
        }
        // Route loaded: leave virtual mode and remember fresh route data for the next unload.
        active.virtualRoute = null;
        active.missingRouteTicks = 0;
        active.rememberedRoute = new VirtualRoute(
            List.copyOf(route.first().getSupportPositions()),
            route.first().getStationLength(),
            route.second().getStationLength(),
            route.first().getSpeed()
        );

        // May switch the gondola onto or off a linked transfer track and rewrite its distances.
        refreshLinkedTrack(active, route);
        // Read again, since the refresh can change the gondola's wheels.
        route = getActiveRoute(active);
        if (route == null) {
            queueTick(active, 20);
            return;
        }

        SeilbahnRadBlockEntity firstWheel = route.first();
        float speed = firstWheel.getSpeed();
        // frameDistance then closes 35% of its gap to distance, so the joint frame follows
        // smoothly.
        active.distance += GondolaTrack.signedMovementPerTick(speed);
        active.frameDistance += (active.distance - active.frameDistance) * FRAME_SMOOTHING;

        // On a linked track, frameDistance is measured along the combined track; locationAt maps
        // it back to a route, side and distance on it.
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
        if (linkedTrackLocation != null && linkedTrackLocation.route() != null) {
            RouteWheels sourceRoute = getRouteWheels(
                active.level,
                linkedTrackLocation.route().first(),
                linkedTrackLocation.route().second()
            );
            // If that route is not loaded, sensors, doors and yaw keep using the gondola's own
            // route while point and tangent still come from the linked track.
            if (sourceRoute != null) {
                trackRoute = sourceRoute;
                trackSide = linkedTrackLocation.side();
                trackDistance = linkedTrackLocation.distance();
            }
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
            // Plain route: all geometry comes from GondolaTrack at frameDistance with the loaded
            // wheels' supports and station lengths.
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
            || gameTime - active.lastCabinCheckpointTick >= CABIN_CHECKPOINT_INTERVAL) {
            // lastCabinCheckpointTick changes only when a checkpoint succeeds, so a refused
            // snapshot is tried again on the next tick.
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
        // wheel() of 0 means the first wheel's station, anything else the second's.
        SeilbahnRadBlockEntity locationWheel =
            stationLocation.wheel() == 0 ? trackRoute.first() : trackRoute.second();
        // Station sections use that wheel's station swing setting, support guides 10 degrees, and
        // open cable the first wheel's route setting; degree settings are converted to radians.
        double swingLimit = inStation
            ? Math.toRadians(locationWheel.getStationSwingAngle())
            : onSupportGuide ? SUPPORT_MAX_SWING_ANGLE : Math.toRadians(trackRoute.first().getRouteSwingAngle());
        // Limits are set only on change; the NaN stored when a joint is removed compares unequal,
        // so a fresh joint gets its limit set.
        if (Double.compare(swingLimit, active.currentSwingLimit) != 0) {
            setSwingLimits(active.handle, swingLimit);
            active.currentSwingLimit = swingLimit;
        }
        updateStationDoors(active, trackRoute.first(), trackRoute.second(), stationLocation, directionSign);

        // Example: tangent (1, 0, 0) on a route longer in X gives atan2(0, -1) = π; the hanger's
        // own facing then adds its offset.
        double yaw = yawForRoute(trackRoute.first().getBlockPos(), trackRoute.second().getBlockPos(), tangent)
            + cabinYawOffset(active, trackRoute.first().getBlockPos(), trackRoute.second().getBlockPos());

        // Wake the physics body when the drive starts or the body needs a wake-up.
        if (hasDriveJustStarted(active, speed) || needsPhysicsWake(active, speed, point, gameTime)) {
            wakeGondolaPhysics(active, directionSign, gameTime);
        }
        // Moving the world frame is what pulls the body along the cable.
        active.handle.setFrame1(
            new Vector3d(point.x, point.y, point.z),
            new Quaterniond().rotateY(yaw)
        );
        syncGondolaSound(active, point, speed, nearSupport, gameTime);
        // Driven gondolas run every tick.
        queueTick(active, 1);
    }

    /**
     * Delay in ticks before a queued data-storage save runs.
     */
    private static final int PERSISTENCE_SAVE_DELAY_TICKS = 20;

    /**
     * Drives a gondola on remembered route data while its wheels are unloaded: same distance step
     * and smoothing as tick, the open-cable swing limit, and no doors, sensors or sound. Does
     * nothing without a valid joint.
     */
    private static void tickVirtualRoute(ActiveGondola active, long gameTime) {
        VirtualRoute route = active.virtualRoute;
        if (route == null || active.handle == null || !active.handle.isValid()) return;

        active.distance += GondolaTrack.signedMovementPerTick(route.speed());
        active.frameDistance += (active.distance - active.frameDistance) * FRAME_SMOOTHING;
        Vec3 cablePoint = GondolaTrack.gondolaPointAt(active.firstWheel, active.secondWheel,
                active.side, active.frameDistance,
                route.supports(), route.firstStationLength(), route.secondStationLength());

        Vec3 tangent = GondolaTrack.tangentAt(active.firstWheel, active.secondWheel, active.side, active.frameDistance,
                route.supports(), route.firstStationLength(), route.secondStationLength());
        active.anchorWorld.set(cablePoint.x, cablePoint.y, cablePoint.z);

        if (Double.compare(NORMAL_MAX_SWING_ANGLE, active.currentSwingLimit) != 0) {
            setSwingLimits(active.handle, NORMAL_MAX_SWING_ANGLE);
            active.currentSwingLimit = NORMAL_MAX_SWING_ANGLE;
        }

        double routeYaw = yawForRoute(active.firstWheel, active.secondWheel, tangent)
                + cabinYawOffset(active, active.firstWheel, active.secondWheel);
        active.handle.setFrame1(new Vector3d(cablePoint.x, cablePoint.y, cablePoint.z),
                new Quaterniond().rotateY(routeYaw));

        // Checkpoints continue so the cabin stays recoverable while its route is unloaded.
        if (active.lastCabinCheckpointTick == Long.MIN_VALUE
                || gameTime - active.lastCabinCheckpointTick >= CABIN_CHECKPOINT_INTERVAL) {
            checkpointActiveCabin(active, false);
        }
    }

    /**
     * Sends position, speed and support state every 5 ticks, or at once when the support state
     * flips, to each player within 96 blocks of the cable point.
     */
    private static void syncGondolaSound(ActiveGondola active, Vec3 cablePoint, float wheelSpeed,
                                         boolean passingSupport, long gameTime) {
        boolean supportChanged = active.lastSoundSupportPass != passingSupport;
        if (!supportChanged && active.lastSoundSyncTick != Long.MIN_VALUE
                && gameTime - active.lastSoundSyncTick < GONDOLA_SOUND_SYNC_INTERVAL) {
            return;
        }

        active.lastSoundSyncTick = gameTime;
        active.lastSoundSupportPass = passingSupport;
        GondolaSoundPayload payload = new GondolaSoundPayload(active.id, cablePoint.x, cablePoint.y, cablePoint.z,
                wheelSpeed, passingSupport);
        for (ServerPlayer player : active.level.players()) {
            if (player.distanceToSqr(cablePoint) <= GONDOLA_SOUND_SYNC_RANGE_SQR) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    /**
     * True on the tick the speed magnitude rises above 0.0001 after being at or below it; it
     * updates lastDriveSpeed, so it must be called once per tick.
     */
    private static boolean hasDriveJustStarted(ActiveGondola active, float speed) {
        boolean movingNow = Math.abs(speed) > 0.0001f;
        boolean wasStopped = Math.abs(active.lastDriveSpeed) <= 0.0001f;
        active.lastDriveSpeed = speed;
        return movingNow && wasStopped;
    }

    /**
     * True while moving, at most every 20 ticks, when the body's real suspension point is more
     * than 0.2 blocks from its cable point.
     */
    private static boolean needsPhysicsWake(ActiveGondola active, float speed, Vec3 cablePoint, long gameTime) {
        if (Math.abs(speed) <= 0.0001f) return false;
        if (active.lastPhysicsWakeTick != Long.MIN_VALUE && gameTime - active.lastPhysicsWakeTick < PHYSICS_WAKE_RETRY_TICKS) {
            return false;
        }
        Vector3d actualAnchor = active.body.logicalPose().transformPosition(active.bodyPoint, new Vector3d());
        return cablePoint.distanceToSqr(actualAnchor.x, actualAnchor.y, actualAnchor.z) > PHYSICS_WAKE_ERROR_SQR;
    }

    /**
     * Nudges the body with a tiny impulse along the travel direction and records the tick.
     * Failures are ignored; because the tick is then not recorded, needsPhysicsWake may ask again
     * on the next tick.
     */
    private static void wakeGondolaPhysics(ActiveGondola active, Vec3 direction, long gameTime) {
        try {
            RigidBodyHandle bodyHandle = RigidBodyHandle.of(active.body);
            if (bodyHandle == null || !bodyHandle.isValid()) return;

            Vector3d wakeImpulse = new Vector3d(direction.x, direction.y, direction.z)
                    .mul(PHYSICS_WAKE_IMPULSE);
            bodyHandle.applyLinearAndAngularImpulse(wakeImpulse, new Vector3d(), true);
            if (active.lastPhysicsWakeTick == Long.MIN_VALUE) {
                LOGGER.info("[Landeno] Woke gondola physics body " + active.id + ".");
            }
            active.lastPhysicsWakeTick = gameTime;
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs after the client-sync delay; the gondola may have been removed or lost its joint by
     * then.
     */
    private static void wakeGondolaAfterInitialClientSync(UUID id, Vec3 direction) {
        ActiveGondola active = ACTIVE_GONDOLAS.get(id);
        if (active == null || active.body.isRemoved() || active.handle == null || !active.handle.isValid()) return;
        wakeGondolaPhysics(active, direction, active.level.getGameTime());
    }

    /**
     * Queues a task on the server's task queue, tagged with the tick count it is due at.
     * Scheduling and running are both skipped while shutting down, so tasks queued before shutdown
     * do nothing.
     */
    private static void schedule(ServerLevel level, int delay, Runnable task) {
        if (shuttingDown) return;

        level.getServer().tell(new TickTask(level.getServer().getTickCount() + delay, () -> {
            if (!shuttingDown) task.run();
        }));
    }

    /** Coalesces rapid changes into one delayed save of the level's data storage. */
    private static void queueGondolaPersistenceFlush(ServerLevel level) {
        // The set entry makes this a once-only guard: within the 20-tick window further requests
        // add nothing and one save covers them all.
        if (level == null) return;
        if (!PERSISTENCE_FLUSHES_QUEUED.add(level)) return;
        schedule(level, PERSISTENCE_SAVE_DELAY_TICKS, () -> {
            try {
                level.getDataStorage().save();
            } catch (Exception exception) {
                LOGGER.warn("[Landeno] Could not batch-save gondola recovery data: " + exception.getMessage());
            } finally {
                PERSISTENCE_FLUSHES_QUEUED.remove(level);
            }
        });
    }

    /**
     * Moves the due tick earlier, never later: at tick 100 with nextRunTick 105, queueTick(active,
     * 1) sets 101, and a later queueTick(active, 20) keeps 101. Delays below 1 become 1.
     */
    private static void queueTick(ActiveGondola active, int delay) {
        if (!READY_SERVERS.contains(active.level.getServer())) return;

        long due = active.level.getGameTime() + Math.max(1, delay);
        active.nextRunTick = Math.min(active.nextRunTick, due);
    }

    public static void restoreGondolas(ServerLevel level) {
        // Starts restoring route-only records 40 ticks later with 8 retries; repair mode restores
        // none of them.
        if (isEmergencyGondolaRecoveryMode(level)) return;

        // Delay the first attempt and allow several retries.
        schedule(level, RESTORE_START_DELAY, () -> restoreGondolas(level, RESTORE_ATTEMPTS));
    }

    /**
     * Queues a single restore attempt on the next tick when parked gondola records exist.
     */
    public static void requestRestoreCheck(ServerLevel level) {
        if (isEmergencyGondolaRecoveryMode(level)) return;
        if (!isStaticGondolaRestoreAllowed(level)) return;

        // One attempt without retries, and only when records exist.
        if (!GondolaSavedData.get(level).entries().isEmpty()) {
            schedule(level, 1, () -> restoreGondolas(level, 1));
        }
    }

    /** Restores virtual gondolas and, when allowed, known parked gondolas near players. */
    public static void requestNearbyStaticGondolaRestoreCheck(ServerLevel level) {
        // Repair mode still restores virtual cabins as blocks, skipping the timing checks below.
        if (isEmergencyGondolaRecoveryMode(level)) {
            requestVirtualGondolaRestoreCheck(level);
            return;
        }
        if (!isStaticGondolaRestoreAllowed(level) || !isDistantStreamingAllowed(level)) return;
        requestVirtualGondolaRestoreCheck(level);
        requestKnownStaticGondolaRestores(level);
    }

    private static void rememberStaticGondola(ServerLevel level, BlockPos pos) {
        // Records an attached hanger so static counting and static restores can find it.
        if (level == null || pos == null) return;
        KNOWN_STATIC_GONDOLA_POSITIONS.computeIfAbsent(level, ignored -> ConcurrentHashMap.newKeySet())
                .add(pos.asLong());
    }

    private static void forgetStaticGondola(ServerLevel level, BlockPos pos) {
        Set<Long> positions = KNOWN_STATIC_GONDOLA_POSITIONS.get(level);
        if (positions == null || pos == null) return;
        positions.remove(pos.asLong());
        // Removes the level's set once it is empty.
        if (positions.isEmpty()) KNOWN_STATIC_GONDOLA_POSITIONS.remove(level, positions);
    }

    /**
     * Queues assembly of known parked gondolas in loaded chunks that are within return range and whose drive
     * is moving. Positions that no longer hold an attached, unassembled gondola are forgotten.
     */
    private static void requestKnownStaticGondolaRestores(ServerLevel level) {
        Set<Long> positions = KNOWN_STATIC_GONDOLA_POSITIONS.get(level);
        if (positions == null || positions.isEmpty()) return;

        for (long packedPos : List.copyOf(positions)) {
            BlockPos pos = BlockPos.of(packedPos);
            // Positions in unloaded chunks are kept for later.
            if (!isBlockChunkLoaded(level, pos)) continue;
            if (!(level.getBlockEntity(pos) instanceof GondolaBlockEntity gondola)
                    || !gondola.isAttached() || gondola.isPhysicsAssembled()) {
                // Hangers that are gone, detached or assembled are forgotten.
                forgetStaticGondola(level, pos);
                continue;
            }

            RouteWheels route = getRouteWheels(level, gondola.getFirstWheel(), gondola.getSecondWheel());
            // Assembly needs the hanger within return range of a player and its route moving;
            // otherwise it stays static and known.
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
        // Places saved cabins back as static blocks where they would be now on their cable: parked
        // virtual cabins first, then checkpoints of gondolas that no longer exist. Each rebuilt
        // cabin is queued for physics assembly unless in repair mode.
        if (level.players().isEmpty()) return;

        long gameTime = level.getGameTime();
        Long previousCheck = LAST_VIRTUAL_GONDOLA_CHECK.put(level, gameTime);
        // put returns the previous tick; an equal value means this tick already ran a check.
        if (previousCheck != null && previousCheck == gameTime) return;

        VirtualGondolaSavedData savedData = VirtualGondolaSavedData.get(level);
        // Duplicates go first so one slot is not rebuilt twice.
        pruneDuplicateVirtualGondolas(level, savedData);
        for (Map.Entry<UUID, VirtualGondolaSavedData.VirtualGondolaData> entry : savedData.entries().entrySet()) {
            UUID id = entry.getKey();
            VirtualGondolaSavedData.VirtualGondolaData gondola = entry.getValue();
            RouteWheels loadedRoute = getRouteWheels(level, gondola.firstWheel(), gondola.secondWheel());
            // With the route loaded, the record is rebased to the current wheel speed and stored,
            // so distanceAt extrapolates from now at the real speed.
            if (loadedRoute != null) {
                gondola = gondola.atTimeWithSpeed(gameTime, loadedRoute.first().getSpeed());
                savedData.put(id, gondola);
            }

            double distance = gondola.distanceAt(gameTime);
            Vec3 cablePoint = GondolaTrack.gondolaPointAt(gondola.firstWheel(), gondola.secondWheel(),
                    gondola.side(), distance, gondola.supports(),
                    gondola.firstStationLength(), gondola.secondStationLength());
            // The block containing the cable point becomes the hanger position; cabin offsets are
            // applied from it.
            BlockPos target = BlockPos.containing(cablePoint.x, cablePoint.y, cablePoint.z);
            // Skips cabins outside range, in unloaded chunks, or whose target blocks are not all
            // air.
            if ((onlyWithinActivePlayerRange && !isWithinActivePlayerRange(level, target))
                    || !isVirtualGondolaReturnUseful(level, target)
                    || !canPlaceVirtualGondola(level, target, gondola.cabin())) {
                continue;
            }

            // A restored parked cabin loses both its parked and checkpoint records.
            if (restoreVirtualGondola(level, id, gondola, distance, cablePoint, target)) {
                savedData.remove(id);
                savedData.removeCheckpoint(id);
            }
        }

        for (Map.Entry<UUID, VirtualGondolaSavedData.VirtualGondolaData> entry : savedData.checkpointEntries().entrySet()) {
            UUID id = entry.getKey();
            VirtualGondolaSavedData.VirtualGondolaData gondola = entry.getValue();
            // Checkpoints of gondolas still alive, by id or by slot within 2 blocks, or owned by a
            // preserved Sable body, are not restored.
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
        // Candidates merge parked records and checkpoints; for an id in both, the version with
        // more cabin blocks is compared.
        Map<UUID, VirtualGondolaSavedData.VirtualGondolaData> candidates = new HashMap<>(savedData.entries());
        // normalEntries remembers which ids had a parked record, for the tie-break.
        Set<UUID> normalEntries = new HashSet<>(candidates.keySet());
        for (Map.Entry<UUID, VirtualGondolaSavedData.VirtualGondolaData> checkpoint : savedData.checkpointEntries().entrySet()) {
            candidates.merge(checkpoint.getKey(), checkpoint.getValue(),
                    (first, second) -> first.cabin().size() >= second.cabin().size() ? first : second);
        }

        List<Map.Entry<UUID, VirtualGondolaSavedData.VirtualGondolaData>> entries = new ArrayList<>(candidates.entrySet());
        Set<UUID> obsolete = new HashSet<>();
        // Pairwise comparison, quadratic in the record count; an id already marked obsolete is not
        // compared again.
        for (int first = 0; first < entries.size(); first++) {
            Map.Entry<UUID, VirtualGondolaSavedData.VirtualGondolaData> left = entries.get(first);
            if (obsolete.contains(left.getKey())) continue;
            for (int second = first + 1; second < entries.size(); second++) {
                Map.Entry<UUID, VirtualGondolaSavedData.VirtualGondolaData> right = entries.get(second);
                if (obsolete.contains(right.getKey())
                        || !isSameVirtualGondolaSlot(left.getValue(), right.getValue())) continue;

                UUID retained = preferredVirtualGondolaId(left, right, normalEntries);
                obsolete.add(retained.equals(left.getKey()) ? right.getKey() : left.getKey());
            }
        }

        if (obsolete.isEmpty()) return;
        // Both the parked and checkpoint record of each obsolete id go.
        for (UUID id : obsolete) {
            savedData.remove(id);
            savedData.removeCheckpoint(id);
        }
        LOGGER.info("[Landeno] Removed " + obsolete.size() + " obsolete duplicate virtual gondola record(s).");
    }

    /**
     * Example: 12 blocks beats 10; at equal sizes a parked record beats a checkpoint-only one;
     * otherwise the id whose string sorts first is kept.
     */
    private static UUID preferredVirtualGondolaId(Map.Entry<UUID, VirtualGondolaSavedData.VirtualGondolaData> first,
                                                  Map.Entry<UUID, VirtualGondolaSavedData.VirtualGondolaData> second,
                                                  Set<UUID> normalEntries) {
        int firstBlocks = first.getValue().cabin().size();
        int secondBlocks = second.getValue().cabin().size();
        if (firstBlocks != secondBlocks) return firstBlocks > secondBlocks ? first.getKey() : second.getKey();

        boolean firstParked = normalEntries.contains(first.getKey());
        boolean secondParked = normalEntries.contains(second.getKey());
        if (firstParked != secondParked) return firstParked ? first.getKey() : second.getKey();
        return first.getKey().toString().compareTo(second.getKey().toString()) <= 0 ? first.getKey() : second.getKey();
    }

    private static boolean isSameVirtualGondolaSlot(VirtualGondolaSavedData.VirtualGondolaData first,
                                                    VirtualGondolaSavedData.VirtualGondolaData second) {
        // Compares the stored distances, not the extrapolated ones: same wheels in order, same
        // side, within 0.5 blocks.
        return first.firstWheel().equals(second.firstWheel())
                && first.secondWheel().equals(second.secondWheel())
                && first.side() == second.side()
                && Math.abs(first.distance() - second.distance()) < 0.5;
    }

    /**
     * Removes every other id's parked or checkpoint record in the same slot as freshData, so only
     * retainedId describes that cabin.
     */
    private static void removeVirtualRecoveryConflicts(VirtualGondolaSavedData savedData, UUID retainedId,
                                                       VirtualGondolaSavedData.VirtualGondolaData freshData) {
        Set<UUID> obsolete = new HashSet<>();
        for (Map.Entry<UUID, VirtualGondolaSavedData.VirtualGondolaData> entry : savedData.entries().entrySet()) {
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
        // Matches a live gondola by id, or by the same wheels and side with a distance within 2
        // blocks of where the checkpoint extrapolates to now.
        if (ACTIVE_GONDOLAS.containsKey(id)) return true;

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
        // The target chunk must be loaded and within return range of some player.
        if (!isBlockChunkLoaded(level, target)) return false;
        return isWithinStaticGondolaReturnRange(level, target);
    }

    private static boolean playerLooksTowards(ServerPlayer player, BlockPos target) {
        // True when the target lies within 90 degrees of the horizontal look direction; a target
        // less than 0.001 blocks away horizontally counts as in front.
        Vec3 look = player.getLookAngle();
        Vec3 toTarget = Vec3.atCenterOf(target).subtract(player.position());
        double horizontalLength = Math.sqrt(toTarget.x * toTarget.x + toTarget.z * toTarget.z);
        if (horizontalLength < 0.001) return true;

        // Only the sign of the horizontal dot product decides; dividing by the length does not
        // change it.
        return (look.x * toTarget.x + look.z * toTarget.z) / horizontalLength >= 0.0;
    }

    private static boolean canPlaceVirtualGondola(ServerLevel level, BlockPos anchor,
                                                  List<VirtualGondolaSavedData.CabinBlock> cabin) {
        // Every cabin block must land in a loaded chunk on air; one occupied or unloaded target
        // cancels the restore.
        for (VirtualGondolaSavedData.CabinBlock block : cabin) {
            BlockPos target = applyOffset(anchor, block.offset());
            if (!isBlockChunkLoaded(level, target) || !level.getBlockState(target).isAir()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Places a saved cabin at anchor, loads its block entity data, attaches and configures the
     * hanger and queues physics assembly. On any failure every block placed so far is removed and
     * false is returned.
     */
    private static boolean restoreVirtualGondola(ServerLevel level, UUID id, VirtualGondolaSavedData.VirtualGondolaData gondola, double distance, Vec3 cablePoint, BlockPos anchor) {
        List<BlockPos> placedBlocks = new ArrayList<>();
        try {
            for (VirtualGondolaSavedData.CabinBlock block : gondola.cabin()) {
                BlockPos target = applyOffset(anchor, block.offset());
                // Each state is decoded from NBT with the level's block registry; a placement that
                // returns false throws and triggers the rollback.
                BlockState state = NbtUtils.readBlockState(level.registryAccess().lookupOrThrow(Registries.BLOCK), block.state());
                if (!level.setBlock(target, state, Block.UPDATE_ALL)) {
                    throw new IllegalStateException("Could not place virtual cabin block at " + target);
                }
                placedBlocks.add(target);
            }
            // A second pass, after every block is placed, loads saved block entity data; blocks
            // without a saved tag or without a block entity are left as placed.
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
            // Offset zero must hold the hanger; otherwise the whole restore is rolled back.
            if (!(level.getBlockEntity(anchor) instanceof GondolaBlockEntity hanger)) {
                throw new IllegalStateException("Virtual cabin has no gondola hanger at " + anchor);
            }
            hanger.attach(gondola.firstWheel(), gondola.secondWheel(), gondola.side(), distance);
            hanger.clearVirtualMotion();
            // The offsets are stored so a later assembly takes exactly these blocks instead of a
            // flood fill.
            hanger.setAssemblyOffsets(gondola.cabin().stream().map(VirtualGondolaSavedData.CabinBlock::offset).toList());
            hanger.sendData();
            level.sendBlockUpdated(anchor, hanger.getBlockState(), hanger.getBlockState(), Block.UPDATE_ALL);
            rememberStaticGondola(level, anchor);
            if (!isEmergencyGondolaRecoveryMode(level)) {
                queueStaticGondolaAssembly(level, anchor);
            }
            LOGGER.info("[Landeno] Restored virtual gondola " + id + " as a static cabin at " + anchor + (isEmergencyGondolaRecoveryMode(level) ? "; repair mode keeps it static." : "; physics will assemble after terrain streaming settles."));
            return true;
        } catch (Exception exception) {
            // The rollback removes only blocks this call placed.
            for (BlockPos placed : placedBlocks) {
                level.removeBlock(placed, false);
            }
            LOGGER.warn("[Landeno] Could not restore virtual gondola " + id + ": " + exception.getMessage());
            return false;
        }
    }

    /**
     * For each loaded chunk, remembers attached unassembled hangers and, when allowed, requests
     * static restores. In repair mode every attached hanger in the chunk is reset to unassembled
     * and static first.
     */
    public static void onChunkLoaded(ServerLevel level, ChunkAccess chunk) {
        if (shuttingDown) {
            return;
        }
        if (chunk instanceof LevelChunk levelChunk) {
            boolean emergencyRepair = isEmergencyGondolaRecoveryMode(level);
            for (BlockEntity blockEntity : levelChunk.getBlockEntities().values()) {
                if (blockEntity instanceof GondolaBlockEntity gondola && gondola.isAttached()) {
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
            if (emergencyRepair) {
                return;
            }
            // Both the world-join restore deadline and the distant-streaming deadline must have
            // passed.
            if (isDistantStreamingAllowed(level) && isStaticGondolaRestoreAllowed(level)) {
                requestKnownStaticGondolaRestores(level);
            }
        }
    }

    /**
     * Before a world save, refreshes route records of this level's live gondolas and writes a
     * checkpoint for any whose last one is 1200 or more ticks old or missing. Failures are logged,
     * not thrown.
     */
    public static void prepareGondolasForWorldSave(ServerLevel level) {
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
            for (ActiveGondola active : List.copyOf(ACTIVE_GONDOLAS.values())) {
                if (active.level != level || active.body.isRemoved()) {
                    continue;
                }
                saveActiveGondolaData(active);
                if (active.lastCabinCheckpointTick != Long.MIN_VALUE
                        && level.getGameTime() - active.lastCabinCheckpointTick
                        < CABIN_CHECKPOINT_INTERVAL) {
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

    /**
     * On world exit, refreshes records and forces a new checkpoint for each live gondola of the
     * level, counting the ones written. Bodies stay where they are.
     */
    public static void convertGondolasToStaticForWorldExit(ServerLevel level) {
        int total = 0;
        int written = 0;
        for (ActiveGondola active : List.copyOf(ACTIVE_GONDOLAS.values())) {
            if (active.level != level || active.body.isRemoved()) {
                continue;
            }
            total++;
            saveActiveGondolaData(active);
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

    /**
     * After a client chunk reset, drops invalid joint handles of the player's level so tick
     * rebuilds them.
     */
    public static void refreshGondolasAfterClientChunkReset(ServerPlayer player) {
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        for (ActiveGondola active : ACTIVE_GONDOLAS.values()) {
            if (active.level != level || active.body.isRemoved()) {
                continue;
            }
            if (active.handle != null && !active.handle.isValid()) {
                active.handle = null;
            }
        }
    }

    private static void convertActiveGondolaToStaticBlock(ServerLevel level, ServerSubLevelContainer container, ActiveGondola active, boolean simulateWhileParked) {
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
        double restoreDistance = Double.isFinite(active.frameDistance) ? active.frameDistance : active.distance;
        BlockPos restorePos = GondolaTrack.gondolaPosition(active.firstWheel, active.secondWheel, active.side, restoreDistance,
                supports, firstStationLength, secondStationLength);
        if (!isBlockChunkLoaded(level, restorePos)) {
            saveGondolaData(level, active.body, active.firstWheel, active.secondWheel, active.side, active.distance, active.bodyPoint);
            return;
        }

        Set<BlockPos> bodyBlocks = collectActiveBodyBlocks(active);
        if (bodyBlocks.isEmpty() || bodyBlocks.size() > CABIN_RESTORE_MAX_BLOCKS) {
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
        if (!canRestoreBodyBlocks(level, bodyBlocks, sourceAnchor, restorePos)) {
            saveGondolaData(level, active.body, active.firstWheel, active.secondWheel, active.side, active.distance, active.bodyPoint);
            return;
        }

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
        if (!gondolaState.is(ModBlocks.GONDOLA.get())) {
            gondolaState = ModBlocks.GONDOLA.get().defaultBlockState();
            level.setBlock(restorePos, gondolaState, Block.UPDATE_ALL);
        }
        if (gondolaState.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            gondolaState = gondolaState.setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
            level.setBlock(restorePos, gondolaState, Block.UPDATE_ALL);
        }
        if (level.getBlockEntity(restorePos) instanceof GondolaBlockEntity gondola) {
            gondola.attach(active.firstWheel, active.secondWheel, active.side, restoreDistance);
            if (simulateWhileParked) {
                gondola.beginVirtualMotion(first.getSpeed(), level.getGameTime());
            }
            gondola.clearPhysicsAssembled();
            gondola.setAssemblyOffsets(assemblyOffsets);
            gondola.sendData();
            level.sendBlockUpdated(restorePos, gondolaState, gondolaState, Block.UPDATE_ALL);
        } else {
            saveGondolaData(level, active.body, active.firstWheel, active.secondWheel, active.side, active.distance, active.bodyPoint);
            return;
        }
        rememberStaticGondola(level, restorePos);

        dropLegacyCommandForceLoadTicket(level, container, active.body);
        CONVERTING_TO_STATIC_GONDOLAS.add(active.id);
        try {
            container.removeSubLevel(active.body, SubLevelRemovalReason.REMOVED);
        } catch (Exception exception) {
            LOGGER.warn("[Landeno] Could not remove Sable body after static gondola conversion for " + active.id + ": " + exception.getMessage());
        } finally {
            CONVERTING_TO_STATIC_GONDOLAS.remove(active.id);
        }
        active.handle = null;
        ACTIVE_GONDOLAS.remove(active.id, active);
        GondolaSavedData.get(level).remove(active.id);
        PENDING_RESTORES.remove(active.id);
        REPORTED_STALE_POINTERS.remove(active.id);
        markSableTicketsDirty(level);
        LOGGER.info("[Landeno] Converted active gondola " + active.id + " to a normal block for world save; physics will assemble after the next join.");
    }

    /**
     * Collects every non-air block in the body's loaded plot chunks, in plot coordinates; unloaded
     * plot chunks add nothing.
     */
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

    /**
     * Prefers the plot's center block when it is a gondola block, else the first gondola block in
     * iteration order.
     */
    private static BlockPos findBodyGondolaAnchor(ActiveGondola active, Set<BlockPos> bodyBlocks) {
        BlockPos center = active.body.getPlot().getCenterBlock();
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
        return restorePos.offset(bodyBlock.getX() - sourceAnchor.getX(), bodyBlock.getY() - sourceAnchor.getY(), bodyBlock.getZ() - sourceAnchor.getZ());
    }

    /**
     * Before Sable loads its tickets, removes entries for saved gondolas that do not keep their
     * body, and entries whose stored pointer no longer holds that body. Preserved gondolas and
     * entries without info are left.
     */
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
            if (savedData != null && savedData.preserveSableBody()) {
                // Saved gondolas that keep their Sable body also keep their ticket.
                continue;
            }
            boolean stalePointer = hasBrokenStoredPointer(container, entry.getKey(), info);
            if (!savedGondola && !stalePointer) {
                continue;
            }
            changed = true;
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

    /**
     * True when the pointer does not lead to stored data for bodyId, so the caller skips that
     * preload. Null input or an exception while reading gives false, leaving the decision to
     * Sable.
     */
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
        String reportKey = bodyId + "@" + pointer;
        if (REPORTED_BROKEN_SABLE_SNATCHES.add(reportKey)) {
            LOGGER.info("[Landeno] Skipped broken Sable sub-level preload for " + bodyId + " at " + pointer + "; the stored body is missing at that pointer.");
        }
        return true;
    }

    /**
     * True for a saved gondola body that the loaded holding chunk no longer lists; bodies without
     * a GondolaSavedData record always get false.
     */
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

    /**
     * Decides whether Sable should skip loading a body from holding storage. Preserved, unlost
     * gondolas load; bodies with a checkpoint are skipped and rebuilt from it; other gondola
     * bodies are skipped and queued for a fresh-physics rebuild from saved or tagged route data.
     */
    public static boolean shouldSkipLandenoHoldingLoad(
            ServerSubLevelContainer container,
            HoldingSubLevel holdingSub
    ) {
        if (container == null || holdingSub == null || holdingSub.data() == null) {
            return false;
        }

        UUID bodyId = holdingSub.data().uuid();
        if (bodyId == null) {
            return false;
        }
        if (isEmergencyGondolaRecoveryMode(container.getLevel()) && isLandenoHoldingSubLevel(holdingSub)) {
            LOGGER.info("[Landeno] Skipped old gondola physics body " + bodyId + " because this world is in emergency-repair mode.");
            return true;
        }

        GondolaSavedData.GondolaData data = GondolaSavedData.get(container.getLevel()).get(bodyId);
        if (data != null && data.preserveSableBody() && !LOST_BODIES.contains(bodyId)) {
            return false;
        }

        // A checkpoint wins over the stored body; the virtual restore check rebuilds the cabin.
        if (VirtualGondolaSavedData.get(container.getLevel()).checkpointEntries().containsKey(bodyId)) {
            return true;
        }
        if (ACTIVE_GONDOLAS.containsKey(bodyId)) {
            return false;
        }

        // A preserved record here means the id is marked lost without a checkpoint, so the body
        // still loads.
        data = GondolaSavedData.get(container.getLevel()).get(bodyId);
        if (data != null && data.preserveSableBody()) {
            return false;
        }
        boolean landenoHolding = isLandenoHoldingSubLevel(holdingSub);
        if (!landenoHolding && data == null) {
            return false;
        }

        // Without a saved record, route data is read from the stored body's user data.
        GondolaSavedData.GondolaData effectiveData = data != null ? data : readGondolaDataFromHoldingSubLevel(holdingSub);
        if (effectiveData != null) {
            // A tag-only body in an occupied slot is skipped without a rebuild.
            if (data == null && hasOtherSavedOrActiveGondolaAtSameRoute(container.getLevel(), bodyId, effectiveData)) {
                // Another saved or active gondola already occupies this route slot; skip the duplicate.
                return true;
            }
            if (data == null) {
                rememberSavedGondolaData(container.getLevel(), bodyId, effectiveData);
            }
            // The rebuild runs 40 ticks later with 8 retries.
            queueSavedGondolaReplacement(container.getLevel(), bodyId, effectiveData, RESTORE_START_DELAY, RESTORE_ATTEMPTS);
        } else if (data != null) {
            // A saved record with no usable route data is dropped.
            GondolaSavedData.get(container.getLevel()).remove(bodyId);
        }

        REPORTED_STALE_POINTERS.remove(bodyId);
        markSableTicketsDirty(container.getLevel());
        String reportKey = bodyId + "@holding";
        if (REPORTED_COLLIDING_HOLDING_LOADS.add(reportKey)) {
            LOGGER.info("[Landeno] Skipped saved Landeno Sable gondola " + bodyId + " during chunk load so normal chunks can finish loading; Landeno will rebuild it as fresh physics after the world settles.");
        }
        return true;
    }

    private static GondolaSavedData.GondolaData flattenSavedGondolaForSafeRestore(
            ServerLevel level,
            UUID oldBodyId,
            GondolaSavedData.GondolaData data
    ) {
        if (data == null || !data.preserveSableBody()) {
            return data;
        }

        GondolaSavedData saved = GondolaSavedData.get(level);
        saved.put(oldBodyId, data.firstWheel(), data.secondWheel(), data.side(), data.distance(), data.bodyPointX(), data.bodyPointY(), data.bodyPointZ(), null, false);
        return saved.get(oldBodyId);
    }

    private static GondolaSavedData.GondolaData readGondolaDataFromHoldingSubLevel(HoldingSubLevel holdingSub) {
        // Reads route data from the stored body's user_data compound; null unless it carries the
        // gondola flag and both wheels. The pointer is kept and preserveSableBody is false.
        if (holdingSub == null || holdingSub.data() == null) {
            return null;
        }

        CompoundTag fullTag = holdingSub.data().fullTag();
        if (fullTag == null || !fullTag.contains("user_data")) {
            return null;
        }
        CompoundTag userData = fullTag.getCompound("user_data");
        if (!userData.getBoolean(PERSISTENCE_KEY) || !userData.contains("FirstWheel") || !userData.contains("SecondWheel")) {
            return null;
        }

        return new GondolaSavedData.GondolaData(
                BlockPos.of(userData.getLong("FirstWheel")),
                BlockPos.of(userData.getLong("SecondWheel")),
                userData.getInt("Side"),
                userData.getDouble("Distance"),
                userData.getDouble("BodyPointX"),
                userData.getDouble("BodyPointY"),
                userData.getDouble("BodyPointZ"),
                holdingSub.pointer(),
                false
        );
    }

    private static void rememberSavedGondolaData(ServerLevel level, UUID bodyId, GondolaSavedData.GondolaData data) {
        // Copies a record into GondolaSavedData under bodyId, keeping its pointer and preserve
        // flag.
        GondolaSavedData saved = GondolaSavedData.get(level);
        saved.put(bodyId, data.firstWheel(), data.secondWheel(), data.side(), data.distance(), data.bodyPointX(), data.bodyPointY(), data.bodyPointZ(), data.holdingPointer(), data.preserveSableBody());
    }

    private static boolean hasOtherSavedOrActiveGondolaAtSameRoute(ServerLevel level, UUID exceptBodyId, GondolaSavedData.GondolaData replacementData) {
        // True when another saved record, or a tracked gondola of this level, has the same wheels
        // in order, the same side and a distance within 0.5 blocks.
        for (Map.Entry<UUID, GondolaSavedData.GondolaData> entry : GondolaSavedData.get(level).entries().entrySet()) {
            if (entry.getKey().equals(exceptBodyId)) {
                continue;
            }
            if (isSameGondolaSlot(entry.getValue(), replacementData)) {
                return true;
            }
        }

        for (ActiveGondola active : ACTIVE_GONDOLAS.values()) {
            if (active.level != level) {
                continue;
            }
            if (active.firstWheel.equals(replacementData.firstWheel())
                    && active.secondWheel.equals(replacementData.secondWheel())
                    && active.side == replacementData.side()
                    && Math.abs(active.distance - replacementData.distance()) < 0.5D) {
                return true;
            }
        }

        return false;
    }

    private static boolean isSameGondolaSlot(
            GondolaSavedData.GondolaData first,
            GondolaSavedData.GondolaData second
    ) {
        return first.firstWheel().equals(second.firstWheel())
                && first.secondWheel().equals(second.secondWheel())
                && first.side() == second.side()
                && Math.abs(first.distance() - second.distance()) < 0.5D;
    }

    private static boolean isSameGondolaSlot(
            VirtualGondolaSavedData.VirtualGondolaData data,
            BlockPos firstWheel,
            BlockPos secondWheel,
            int side,
            double distance
    ) {
        return data.firstWheel().equals(firstWheel)
                && data.secondWheel().equals(secondWheel)
                && data.side() == side
                && Math.abs(data.distance() - distance) < 0.5D;
    }

    private static boolean isSameGondolaSlot(
            GondolaSavedData.GondolaData data,
            BlockPos firstWheel,
            BlockPos secondWheel,
            int side,
            double distance
    ) {
        return data.firstWheel().equals(firstWheel)
                && data.secondWheel().equals(secondWheel)
                && data.side() == side
                && Math.abs(data.distance() - distance) < 0.5D;
    }

    public static boolean shouldSkipCollidingSableHoldingLoad(
            ServerSubLevelContainer container,
            HoldingSubLevel holdingSub
    ) {
        // True when the stored body's plot coordinates are already taken by a loaded sub-level,
        // whichever body that is, since loading it there would collide. Bodies without a plot tag
        // are left to Sable.
        if (container == null || holdingSub == null || holdingSub.data() == null) {
            return false;
        }

        UUID bodyId = holdingSub.data().uuid();
        CompoundTag fullTag = holdingSub.data().fullTag();
        if (bodyId == null || fullTag == null || !fullTag.contains("plot")) {
            return false;
        }

        CompoundTag plotTag = fullTag.getCompound("plot");
        int plotX = plotTag.getInt("plot_x");
        int plotZ = plotTag.getInt("plot_z");
        SubLevel occupying = container.getSubLevel(plotX, plotZ);
        if (occupying == null) {
            return false;
        }

        String reportKey = bodyId + "@plot:" + plotX + "," + plotZ;
        if (REPORTED_COLLIDING_HOLDING_LOADS.add(reportKey)) {
            LOGGER.info(
                    "[Landeno] Skipped duplicate Sable holding sub-level "
                            + bodyId
                            + " at plot "
                            + plotX
                            + ", "
                            + plotZ
                            + " because that plot is already occupied by "
                            + occupying.getUniqueId()
                            + "; this prevents Sable from blocking chunk loading with 'Plot already exists'."
            );
        }
        return true;
    }

    public static void onSableHoldingSubLevelLoaded(
            ServerSubLevelContainer container,
            HoldingSubLevel holdingSub
    ) {
        // After Sable loads a body from holding storage, drops any stale tracking entry and adopts
        // a preserved, unlost gondola at once; if its body cannot be found yet, an adoption pass
        // is requested.
        if (container == null || holdingSub == null || holdingSub.data() == null) {
            return;
        }
        if (isEmergencyGondolaRecoveryMode(container.getLevel())) {
            return;
        }
        UUID bodyId = holdingSub.data().uuid();
        if (bodyId == null) {
            return;
        }
        ActiveGondola staleActive = ACTIVE_GONDOLAS.get(bodyId);
        if (staleActive != null) {
            staleActive.handle = null;
            ACTIVE_GONDOLAS.remove(bodyId, staleActive);
        }
        GondolaSavedData.GondolaData data = GondolaSavedData.get(container.getLevel()).get(bodyId);
        if (data == null || !data.preserveSableBody() || LOST_BODIES.contains(bodyId)) {
            return;
        }
        ServerSubLevel body = findLoadedSubLevel(container, holdingSub, bodyId);
        if (body != null && !body.isRemoved()) {
            LOGGER.info("[Landeno] Sable loaded gondola body " + bodyId + " from holding storage; adopting and holding it in place right away.");
            adoptAndHoldAtLoad(container.getLevel(), body, data);
        } else {
            ADOPT_REQUESTED.add(container.getLevel());
        }
    }

    private static ServerSubLevel findLoadedSubLevel(ServerSubLevelContainer container, HoldingSubLevel holdingSub, UUID bodyId) {
        // Looks up the body first by its stored plot coordinates, then by scanning every sub-level
        // for its id.
        CompoundTag fullTag = holdingSub.data().fullTag();
        if (fullTag != null && fullTag.contains("plot")) {
            CompoundTag plotTag = fullTag.getCompound("plot");
            SubLevel plotSubLevel = container.getSubLevel(plotTag.getInt("plot_x"), plotTag.getInt("plot_z"));
            if (plotSubLevel instanceof ServerSubLevel body && bodyId.equals(body.getUniqueId())) {
                return body;
            }
        }
        for (SubLevel sub : container.getAllSubLevels()) {
            if (sub instanceof ServerSubLevel body && bodyId.equals(body.getUniqueId())) {
                return body;
            }
        }
        return null;
    }

    public static void removeHoldingPointerFromStorage(SubLevelHoldingChunkMap holdingChunkMap, GlobalSavedSubLevelPointer pointer) {
        // Removes one pointer from its holding chunk, deleting the chunk when that empties it and
        // saving it otherwise. Failures are logged only.
        if (holdingChunkMap == null || pointer == null) {
            return;
        }

        try {
            SubLevelStorage storage = holdingChunkMap.getStorage();
            SubLevelHoldingChunk holdingChunk = storage.attemptLoadHoldingChunk(pointer.chunkPos());
            if (holdingChunk == null || !holdingChunk.getSubLevelPointers().remove(pointer.local())) {
                return;
            }

            if (holdingChunk.isEmpty()) {
                storage.attemptRemoveHoldingChunk(pointer.chunkPos());
            } else {
                storage.attemptSaveHoldingChunk(pointer.chunkPos(), holdingChunk);
            }
        } catch (Exception ex) {
            LOGGER.warn("[Landeno] Could not remove stale Sable holding pointer " + pointer + ": " + ex.getMessage());
        }
    }

    private static boolean isLandenoHoldingSubLevel(HoldingSubLevel holdingSub) {
        // True when the stored user data carries the gondola flag.
        CompoundTag fullTag = holdingSub.data().fullTag();
        if (fullTag != null && fullTag.contains("user_data")) {
            CompoundTag userData = fullTag.getCompound("user_data");
            if (userData.getBoolean(PERSISTENCE_KEY)) {
                return true;
            }
        }

        return false;
    }

    private static void markSableTicketsDirty(ServerLevel level) {
        // Exceptions are swallowed; this only marks Sable's ticket data for saving.
        try {
            SubLevelTicketsSavedData.getOrLoad(level).setDirty();
        } catch (Exception ignored) {
        }
    }

    private static boolean isEmergencyGondolaRecoveryMode(ServerLevel level) {
        // Null levels or levels without a server are never in repair mode.
        if (level == null || level.getServer() == null) {
            return false;
        }
        return EMERGENCY_RECOVERY_MODES.computeIfAbsent(level, GondolaConstraintManager::readEmergencyGondolaRecoveryMarker);
    }

    private static boolean readEmergencyGondolaRecoveryMarker(ServerLevel level) {
        try {
            return Files.isRegularFile(level.getServer().getWorldPath(LevelResource.ROOT).resolve(EMERGENCY_REPAIR_MARKER));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean hasBrokenStoredPointer(
            ServerSubLevelContainer container,
            UUID bodyId,
            SubLevelTicketInfo ticketInfo
    ) {
        // A missing pointer or holding map counts as not broken; read errors are logged and also
        // count as not broken.
        GlobalSavedSubLevelPointer pointer = ticketInfo.getPointer();
        if (pointer == null) {
            return false;
        }
        try {
            if (container.getHoldingChunkMap() == null) {
                return false;
            }
            return !isStoredPointerForBody(container.getHoldingChunkMap().getStorage(), pointer, bodyId);
        } catch (Exception ex) {
            LOGGER.warn("[Landeno] Could not check Sable holding chunk pointer " + pointer + ": " + ex.getMessage());
            return false;
        }
    }

    public static void repairStaleSablePointersBeforeSave(ServerSubLevelContainer container) {
        // Before saving, clears the last serialization pointer of each body whose pointer does not
        // lead to stored data carrying that body's id.
        if (container == null || container.getHoldingChunkMap() == null) {
            return;
        }

        SubLevelStorage storage = container.getHoldingChunkMap().getStorage();
        int repaired = 0;
        for (SubLevel subLevel : List.copyOf(container.getAllSubLevels())) {
            if (!(subLevel instanceof ServerSubLevel serverSubLevel)) {
                continue;
            }

            GlobalSavedSubLevelPointer pointer = serverSubLevel.getLastSerializationPointer();
            if (pointer == null) {
                continue;
            }

            if (!isStoredPointerForBody(storage, pointer, serverSubLevel.getUniqueId())) {
                serverSubLevel.setLastSerializationPointer(null);
                repaired++;
            }
        }

        if (repaired > 0) {
            LOGGER.info("[Landeno] Repaired " + repaired + " stale Sable sub-level save pointer(s) before saving.");
        }
    }

    private static boolean isStoredPointerForBody(SubLevelStorage storage, GlobalSavedSubLevelPointer pointer, UUID bodyId) {
        // A pointer is valid only when its holding chunk loads, lists the local pointer, and the
        // stored sub-level there has this id.
        if (storage == null || pointer == null || bodyId == null) {
            return false;
        }

        SubLevelHoldingChunk chunk = storage.attemptLoadHoldingChunk(pointer.chunkPos());
        if (chunk == null || !chunk.getSubLevelPointers().contains(pointer.local())) {
            return false;
        }

        SubLevelData data = storage.attemptLoadSubLevel(pointer.chunkPos(), pointer.local());
        return data != null && bodyId.equals(data.uuid());
    }

    private static void restoreGondolas(ServerLevel level, int retriesLeft) {
        // Waits until RESTORE_NOT_BEFORE by rescheduling for exactly the remaining ticks, retries
        // every 40 ticks while the container is missing, then queues a fresh-physics rebuild for
        // each route-only record.
        long notBefore = RESTORE_NOT_BEFORE.getOrDefault(level, Long.MIN_VALUE);
        if (level.getGameTime() < notBefore) {
            // Capped before the cast so a very distant deadline cannot overflow int.
            schedule(level, (int) Math.min(Integer.MAX_VALUE, notBefore - level.getGameTime()), () -> restoreGondolas(level, retriesLeft));
            return;
        }

        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            if (retriesLeft > 0) {
                schedule(level, RESTORE_RETRY_DELAY, () -> restoreGondolas(level, retriesLeft - 1));
            }
            return;
        }

        registerRemovalObserver(level, container);
        requestKnownStaticGondolaRestores(level);
        VirtualGondolaSavedData completeCabins = VirtualGondolaSavedData.get(level);
        for (Map.Entry<UUID, GondolaSavedData.GondolaData> entry : GondolaSavedData.get(level).entries().entrySet()) {
            if (ACTIVE_GONDOLAS.containsKey(entry.getKey())) {
                continue;
            }
            // Virtual cabins, checkpoints and preserved Sable bodies are restored elsewhere.
            if (completeCabins.entries().containsKey(entry.getKey()) || completeCabins.checkpointEntries().containsKey(entry.getKey())
                    || entry.getValue().preserveSableBody()) {
                continue;
            }

            // Each queued rebuild runs 1 tick later and keeps the retries left.
            queueSavedGondolaReplacement(level, entry.getKey(), entry.getValue(), 1, retriesLeft);
        }
    }

    private static void queueSavedGondolaReplacement(ServerLevel level, UUID oldBodyId, GondolaSavedData.GondolaData data, int delayTicks, int retriesLeft) {
        // Drops null input and ids already queued.
        if (level == null || oldBodyId == null || data == null || !PENDING_RESTORES.add(oldBodyId)) {
            return;
        }
        schedule(level, Math.max(1, delayTicks), () -> {
            PENDING_RESTORES.remove(oldBodyId);
            restoreSavedGondolaAsFreshPhysics(level, oldBodyId, data, retriesLeft);
        });
    }

    private static void restoreSavedGondolaAsFreshPhysics(ServerLevel level, UUID oldBodyId, GondolaSavedData.GondolaData savedData, int attemptsRemaining) {
        // Rebuilds a saved gondola as a hanger block at its saved distance and schedules assembly
        // 40 ticks later. Unloaded wheels or positions retry; missing wheels or a blocked position
        // drop the record.
        GondolaSavedData store = GondolaSavedData.get(level);
        // Skips records already removed and gondolas already tracked.
        if (store.get(oldBodyId) == null || ACTIVE_GONDOLAS.containsKey(oldBodyId)) {
            return;
        }

        boolean wheelChunksLoaded = isBlockChunkLoaded(level, savedData.firstWheel()) && isBlockChunkLoaded(level, savedData.secondWheel());
        if (!wheelChunksLoaded) {
            retrySavedGondolaReplacement(level, oldBodyId, savedData, attemptsRemaining);
            return;
        }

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
        // Air or an existing gondola block is accepted; anything else blocks the rebuild.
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

        // An existing gondola block is kept as it stands, facing included; only air gets a new
        // block.
        if (currentState.isAir()) {
            level.setBlock(restorePos, gondolaState, Block.UPDATE_ALL);
        }

        if (!(level.getBlockEntity(restorePos) instanceof GondolaBlockEntity gondola)) {
            retrySavedGondolaReplacement(level, oldBodyId, savedData, attemptsRemaining);
            return;
        }

        gondola.attach(savedData.firstWheel(), savedData.secondWheel(), savedData.side(), savedData.distance());
        gondola.clearPhysicsAssembled();
        gondola.sendData();
        level.sendBlockUpdated(restorePos, gondolaState, gondolaState, Block.UPDATE_ALL);

        // The record goes once the block exists; from here on the static hanger carries the cabin.
        store.remove(oldBodyId);
        PENDING_RESTORES.remove(oldBodyId);
        markSableTicketsDirty(level);
        rememberStaticGondola(level, restorePos);
        schedule(level, RESTORE_ASSEMBLE_DELAY, () -> assembleRestoredGondola(level, restorePos, savedData.firstWheel(), savedData.secondWheel(), savedData.side(), savedData.distance()));
        LOGGER.info("[Landeno] Rebuilt saved gondola " + oldBodyId + " as a fresh gondola block at " + restorePos + "; assembling physics after world load.");
    }

    private static boolean isStaticGondolaRestoreAllowed(ServerLevel level) {
        return level != null && level.getGameTime() >= RESTORE_NOT_BEFORE.getOrDefault(level, Long.MIN_VALUE);
    }

    private static boolean isDistantStreamingAllowed(ServerLevel level) {
        // Needs a player in the level and the deadline set by beginWorldJoinRestore; without that
        // deadline it is false.
        return level != null && !level.players().isEmpty()
            && level.getGameTime() >= DISTANT_STREAMING_NOT_BEFORE.getOrDefault(level, Long.MAX_VALUE);
    }

    private static void queueStaticGondolaAssembly(ServerLevel level, BlockPos pos) {
        // Assembles one static hanger 40 ticks later; the key blocks duplicate queueing until the
        // task runs.
        String key = staticAssemblyKey(level, pos);
        if (!PENDING_STATIC_ASSEMBLIES.add(key)) {
            return;
        }
        schedule(level, 40, () -> {
            PENDING_STATIC_ASSEMBLIES.remove(key);
            assembleStaticGondolaIfReady(level, pos);
        });
    }

    private static String staticAssemblyKey(ServerLevel level, BlockPos pos) {
        return level.dimension().location() + "@" + pos.asLong();
    }

    private static void assembleStaticGondolaIfReady(ServerLevel level, BlockPos pos) {
        // Assembles a static hanger if restores are allowed, it is still attached and unassembled,
        // and its route moves. Requeues while the route is unloaded or assembly fails, but only
        // while a player is in range.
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
            if (isWithinStaticGondolaReturnRange(level, pos)) {
                queueStaticGondolaAssembly(level, pos);
            }
            return;
        }
        if (!isStaticGondolaDriveMoving(route)) {
            return;
        }

        // advanceVirtualMotion gives the distance the cabin would have reached while static, so it
        // joins the cable where it would be by now.
        double distance = gondola.advanceVirtualMotion(level.getGameTime());
        Vec3 anchorWorld = GondolaTrack.gondolaPointAt(firstWheel, secondWheel, side, distance,
            route.first().getSupportPositions(), route.first().getStationLength(), route.second().getStationLength());
        UUID bodyId = assembleGondola(level, pos, anchorWorld, firstWheel, secondWheel, side, distance, null);
        if (bodyId == null && isWithinStaticGondolaReturnRange(level, pos)) {
            queueStaticGondolaAssembly(level, pos);
        }
    }

    private static void retrySavedGondolaReplacement(ServerLevel level, UUID oldBodyId, GondolaSavedData.GondolaData savedData, int attemptsRemaining) {
        // Each retry uses one attempt; at zero the record stays saved without further retries.
        if (attemptsRemaining > 0) {
            queueSavedGondolaReplacement(level, oldBodyId, savedData, RESTORE_RETRY_DELAY, attemptsRemaining - 1);
        }
    }

    private static void assembleRestoredGondola(ServerLevel level, BlockPos restorePos, BlockPos firstWheel, BlockPos secondWheel, int side, double distance) {
        // Assembles a rebuilt hanger; an unloaded route falls back to the static assembly queue, a
        // stopped route keeps the hanger static and known.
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
        // Routes longer in X get SOUTH, others WEST; equal spans get SOUTH.
        return Math.abs(secondWheel.getX() - firstWheel.getX()) >= Math.abs(secondWheel.getZ() - firstWheel.getZ()) ? Direction.SOUTH : Direction.WEST;
    }

    private static void dropLegacyCommandForceLoadTicket(ServerLevel level, ServerSubLevelContainer container, ServerSubLevel body) {
        // Removes a COMMAND_FORCED ticket Sable may hold for the body; failures are logged only.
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
        // Writes route data into a copy of the body's user data, removing the free flag, and
        // mirrors it in GondolaSavedData with a null pointer. The record keeps its Sable body
        // unless the id is marked lost.
        CompoundTag existingData = body.getUserDataTag();
        CompoundTag data = existingData == null ? new CompoundTag() : existingData.copy();
        data.putBoolean(PERSISTENCE_KEY, true);
        data.remove(FREE_KEY);
        data.putLong("FirstWheel", firstWheel.asLong());
        data.putLong("SecondWheel", secondWheel.asLong());
        data.putInt("Side", side);
        data.putDouble("Distance", distance);
        data.putDouble("BodyPointX", bodyPoint.x);
        data.putDouble("BodyPointY", bodyPoint.y);
        data.putDouble("BodyPointZ", bodyPoint.z);
        body.setUserDataTag(data);
        GondolaSavedData.get(level).put(body.getUniqueId(), firstWheel, secondWheel, side, distance, bodyPoint.x, bodyPoint.y, bodyPoint.z, null, !LOST_BODIES.contains(body.getUniqueId()));
        if (flushNow) level.getDataStorage().save();
    }

    private static void snapBodyToCable(ActiveGondola active) {
        // Chooses geometry in order: virtual route, linked track, loaded route; with none of these
        // nothing moves.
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
        // Places the body so bodyPoint lands on cablePoint with the route yaw: the offset from the
        // rotation point, scaled and rotated, is subtracted from cablePoint. Velocities are
        // zeroed, the handle teleported, and last pose and bounds refreshed.
        double yaw = yawForRoute(active.firstWheel, active.secondWheel, tangent) + cabinYawOffset(active, active.firstWheel, active.secondWheel);
        Quaterniond orientation = new Quaterniond().rotateY(yaw);
        active.snapOrientation = new Quaterniond(orientation);
        Pose3d pose = active.body.logicalPose();
        Vector3d localOffset = new Vector3d(active.bodyPoint).sub(pose.rotationPoint()).mul(pose.scale());
        orientation.transform(localOffset);
        Vector3d bodyPosition = new Vector3d(cablePoint.x, cablePoint.y, cablePoint.z).sub(localOffset);

        pose.position().set(bodyPosition);
        pose.orientation().set(orientation);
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
        active.body.updateLastPose();
        active.body.forceUpdateGlobalBounds();
    }

    private static boolean tryReattachIfNearCable(ActiveGondola active) {
        // Attaches the gondola to whatever cable passes within 1 block of its suspension point,
        // possibly another route; a bridge hit clears the linked track so refreshLinkedTrack
        // rebuilds it at the bridge distance.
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
        active.frameDistance = nearbyRoute.distance();
        active.anchorWorld.set(nearbyRoute.cablePoint.x, nearbyRoute.cablePoint.y, nearbyRoute.cablePoint.z);
        active.pendingBridgeDistance = nearbyRoute.bridgeDistance();
        if (!Double.isNaN(nearbyRoute.bridgeDistance())) {
            active.linkedTrack = null;
            active.linkedFirstTransfer = null;
            active.linkedSecondTransfer = null;
        }
        return tryReattachToKnownCable(active);
    }

    private static boolean tryReattachToKnownCable(ActiveGondola active) {
        // Rebuilds the cable joint on the current route. Returns false only when neither a virtual
        // nor a loaded route exists; true means the build was started and may still be retrying.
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
        // Finds the nearest cable point within 1 block, testing both sides of each loaded route in
        // range; a bridge mount at least as close replaces the result.
        int centerChunkX = (int) Math.floor(point.x) >> 4;
        int centerChunkZ = (int) Math.floor(point.z) >> 4;
        // Starting at 1.0 squared limits matches to 1 block; equal distances go to the route found
        // later.
        double nearestDistanceSq = 1.0;
        RouteCandidate nearest = null;
        Set<RouteKey> checkedRoutes = new HashSet<>();

        for (int chunkX = centerChunkX - CABLE_SEARCH_CHUNK_RADIUS; chunkX <= centerChunkX + CABLE_SEARCH_CHUNK_RADIUS; chunkX++) {
            for (int chunkZ = centerChunkZ - CABLE_SEARCH_CHUNK_RADIUS; chunkZ <= centerChunkZ + CABLE_SEARCH_CHUNK_RADIUS; chunkZ++) {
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
                    if (connectedPos == null || !checkedRoutes.add(RouteKey.of(wheelPos, connectedPos))) {
                        continue;
                    }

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
                        if (distanceSq <= nearestDistanceSq) {
                            nearestDistanceSq = distanceSq;
                            nearest = new RouteCandidate(firstPos, secondPos, side, distance, cablePoint, List.copyOf(supports), Double.NaN);
                        }
                    }
                }
            }
        }
        // The bridge search is limited by the best cable distance, so a bridge wins only when at
        // least as close.
        BridgeMount bridge = findBridgeMount(level, point, Math.sqrt(nearestDistanceSq));
        if (bridge != null) {
            nearest = new RouteCandidate(bridge.firstWheel, bridge.secondWheel, bridge.side, bridge.routeDistance, bridge.cablePoint, level.getBlockEntity(bridge.firstWheel) instanceof SeilbahnRadBlockEntity w ? List.copyOf(w.getSupportPositions()) : List.of(), bridge.bridgeDistance);
        }

        return nearest;
    }

    public static BridgeMount findBridgeMount(ServerLevel level, Vec3 point, double maxDistance) {
        // Returns the bridge point with the lowest score not above maxDistance squared; equal
        // scores go to the bridge found later.
        BridgeMount best = null;
        double bestScore = maxDistance * maxDistance;
        for (LinkedBridge bridge : collectLinkedBridges(level, point, CABLE_SEARCH_CHUNK_RADIUS)) {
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
        // Same search along the camera ray; a hit must score strictly below the current best.
        BridgeMount best = null;
        double bestScore = maxRayDistance; // score must be below this
        for (LinkedBridge bridge : collectLinkedBridges(level, eye, CABLE_SEARCH_CHUNK_RADIUS)) {
            LinkedCablewayTrack.BridgeHit hit = bridge.track().nearestBridgePointToRay(eye, look, bestScore);
            if (hit != null && hit.score() < bestScore) {
                bestScore = hit.score();
                best = bridgeMount(bridge, hit);
            }
        }
        return best;
    }

    private record RouteKey(BlockPos first, BlockPos second) {
        /**
         * Route key independent of wheel order: the smaller packed position comes first.
         */
        private static RouteKey of(BlockPos a, BlockPos b) {
            return a.asLong() <= b.asLong() ? new RouteKey(a, b) : new RouteKey(b, a);
        }
    }

    private record RouteCandidate(BlockPos firstWheel, BlockPos secondWheel, int side, double distance,
            Vec3 cablePoint, List<BlockPos> supports, double bridgeDistance) {
    }

    public record BridgeMount(BlockPos firstWheel, BlockPos secondWheel, int side, double routeDistance,
                              Vec3 cablePoint, Vec3 tangent, double bridgeDistance, double score) {
    }

    private record LinkedBridge(RouteWheels route, LinkedCablewayTrack track) {
    }

    /**
     * 24 blocks squared; a detached gondola rebinds to its own cable point within this range.
     */
    private static final double CHUNK_REATTACH_DISTANCE_SQR = 24.0 * 24.0;
    private static final int MAX_WHEEL_TICKETS_PER_LEVEL = 6;

    /**
     * Axes locked by the anchor joint: all linear axes and the yaw axis.
     * Angular X/Z stay free as swing axes and are bounded by the swing limits.
     */
    private static final Set<ConstraintJointAxis> ANCHOR_LOCKED_AXES = Set.of(
            ConstraintJointAxis.LINEAR_X,
            ConstraintJointAxis.LINEAR_Y,
            ConstraintJointAxis.LINEAR_Z,
            ConstraintJointAxis.ANGULAR_Y);

    private static BridgeMount bridgeMount(LinkedBridge bridge, LinkedCablewayTrack.BridgeHit hit) {
        // Bridge mounts always use side 1, the side collectLinkedBridges builds its tracks with.
        return new BridgeMount(bridge.route().first().getBlockPos(), bridge.route().second().getBlockPos(), 1,
                bridge.track().firstRouteDistanceNear(hit.distance()), hit.point(),
                bridge.track().tangentAt(hit.distance()), hit.distance(), hit.score());
    }

    private static List<LinkedBridge> collectLinkedBridges(ServerLevel level, Vec3 center, int chunkRadius) {
        // Builds one linked track per loaded route in range whose first or second wheel has an
        // enabled, reciprocal transfer link to another connected route.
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
                    if (!checkedRoutes.add(RouteKey.of(wheelPos, connectedPos))) continue;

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
                        // Stops after the first wheel that got as far as creating a track, even
                        // when create returned null.
                        break;
                    }
                }
            }
        }
        return bridges;
    }

    private static boolean isRouteOwner(BlockPos first, BlockPos second) {
        // Orders positions by X, then Y, then Z; the smaller one owns the route and is its first
        // wheel.
        int x = Integer.compare(first.getX(), second.getX());
        if (x != 0) return x < 0;
        int y = Integer.compare(first.getY(), second.getY());
        return y != 0 ? y < 0 : first.getZ() < second.getZ();
    }

    private static double facingAngle(Direction facing) {
        // Yaw for each horizontal facing, with SOUTH as zero; other values give zero.
        return switch (facing) {
            case EAST -> 3.0 * Math.PI / 2.0;
            case WEST -> Math.PI / 2.0;
            case SOUTH -> 0.0;
            case NORTH -> Math.PI;
            default -> 0.0;
        };
    }

    private static double cabinYawOffset(ActiveGondola active, BlockPos firstWheel, BlockPos secondWheel) {
        // Yaw difference between the hanger's facing and the facing facingForRoute gives. Example:
        // a hanger facing EAST on a route longer in X (SOUTH) gives 3π/2. Cached per wheel pair
        // and body object through a key mixing both packed positions and the body's identity hash.
        long key = firstWheel.asLong() * 31L + secondWheel.asLong() + System.identityHashCode(active.body);
        if (active.yawOffsetKey == key) return active.yawOffset;

        double offset = 0.0;
        BlockPos hanger = findGondolaAnchor(active.level, active.body);
        if (hanger != null) {
            BlockState state = active.level.getBlockState(hanger);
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
        // Example: tangent (0, 0, 1) on a route longer in Z gives atan2(1, -0) = π/2, plus π/2 for
        // the route direction, so π.
        double yaw = Math.atan2(tangent.z, -tangent.x);
        if (Math.abs(secondWheel.getZ() - firstWheel.getZ())
                > Math.abs(secondWheel.getX() - firstWheel.getX())) yaw += Math.PI / 2.0;
        return yaw;
    }

    private static void setSwingLimits(GenericConstraintHandle handle, double maximumAngle) {
        // Symmetric limits on both swing axes.
        handle.setLimit(ConstraintJointAxis.ANGULAR_X, -maximumAngle, maximumAngle);
        handle.setLimit(ConstraintJointAxis.ANGULAR_Z, -maximumAngle, maximumAngle);
    }

    private static GenericConstraintHandle createAnchorConstraint(ActiveGondola active,
                                                                  double maximumAngle) {
        // A joint between the world (null) and the body, from anchorWorld to bodyPoint; linear
        // axes and yaw are locked and swing is limited to maximumAngle.
        SubLevelPhysicsSystem physicsSystem = SubLevelPhysicsSystem.get(active.level);
        if (physicsSystem == null) throw new IllegalStateException("Sable physics system is unavailable");

        GenericConstraintHandle handle = physicsSystem.getPipeline().addConstraint(null, active.body,
                new GenericConstraintConfiguration(active.anchorWorld, active.bodyPoint,
                        new Quaterniond(), new Quaterniond(), ANCHOR_LOCKED_AXES));
        setSwingLimits(handle, maximumAngle);
        return handle;
    }

    private static void setGondolaDoors(ActiveGondola active,
                                        SeilbahnRadBlockEntity.StationDoorMode mode,
                                        Vec3 tangent) {
        // doorsOpen records whether this station's mode opens any doors, for the closing logic.
        updateGondolaDoors(active, state -> doorMatchesMode(active, state, mode, tangent));
        active.doorsOpen = mode != SeilbahnRadBlockEntity.StationDoorMode.NONE;
    }

    private static void closeGondolaDoors(ActiveGondola active) {
        updateGondolaDoors(active, state -> false);
        active.doorsOpen = false;
    }

    private static void updateGondolaDoors(ActiveGondola active, Predicate<BlockState> shouldBeOpen) {
        // Walks every block of the body's loaded plot chunks and sets each door's open state to
        // the predicate's answer. Sliding doors change through their lower half; other doors get
        // OPEN set directly.
        for (PlotChunkHolder holder : active.body.getPlot().getLoadedChunks()) {
            LevelChunk chunk = holder.getChunk();
            BoundingBox3ic bounds = holder.getBoundingBox();
            if (bounds == null) continue;

            int chunkMinX = chunk.getPos().getMinBlockX();
            int chunkMinZ = chunk.getPos().getMinBlockZ();
            for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
                for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                    for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                        BlockPos pos = new BlockPos(chunkMinX + x, y, chunkMinZ + z);
                        BlockState state = active.level.getBlockState(pos);
                        boolean open = shouldBeOpen.test(state);
                        if (!(state.getBlock() instanceof DoorBlock)
                                || !state.hasProperty(BlockStateProperties.OPEN)
                                || state.getValue(BlockStateProperties.OPEN) == open) continue;

                        if (state.getBlock() instanceof SlidingDoorBlock slidingDoor) {
                            if (state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER) {
                                slidingDoor.setOpen(null, active.level, state, pos, open);
                            }
                        } else {
                            active.level.setBlock(pos, state.setValue(BlockStateProperties.OPEN, open),
                                    Block.UPDATE_ALL, 512);
                        }
                    }
                }
            }
        }
    }

    private static boolean doorMatchesMode(ActiveGondola active, BlockState state,
                                           SeilbahnRadBlockEntity.StationDoorMode mode,
                                           Vec3 tangent) {
        // BOTH opens every door; the side modes compare the door's world normal with the
        // right-hand side of travel. Example: travel +X gives right (0, 0, 1); a door facing +Z
        // after rotation scores 1 and opens in RIGHT mode. Within 60 degrees counts.
        if (mode == SeilbahnRadBlockEntity.StationDoorMode.NONE
                || !(state.getBlock() instanceof DoorBlock)) return false;
        if (mode == SeilbahnRadBlockEntity.StationDoorMode.BOTH) return true;
        if (!state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return false;

        Direction localFacing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        Vector3d normal = new Vector3d(localFacing.getStepX(), 0.0, localFacing.getStepZ());
        active.body.logicalPose().orientation().transform(normal);
        double normalLength = Math.sqrt(normal.x * normal.x + normal.z * normal.z);
        double tangentLength = Math.sqrt(tangent.x * tangent.x + tangent.z * tangent.z);
        if (normalLength < 1.0e-6 || tangentLength < 1.0e-6) return false;

        double rightX = -tangent.z / tangentLength;
        double rightZ = tangent.x / tangentLength;
        double side = normal.x / normalLength * rightX + normal.z / normalLength * rightZ;
        return mode == SeilbahnRadBlockEntity.StationDoorMode.RIGHT ? side > 0.5 : side < -0.5;
    }

    private static void updateStationDoors(ActiveGondola active, SeilbahnRadBlockEntity first,
                                           SeilbahnRadBlockEntity second,
                                           GondolaTrack.StationLocation location, Vec3 tangent) {
        // Door logic per station visit: on entry doors open per the wheel's mode for that cable
        // side; if the wheel closes doors after its curve, they close once the cabin has passed
        // the curve; leaving the station closes them.
        if (!location.inStation()) {
            if (active.inStation) closeGondolaDoors(active);
            active.inStation = false;
            active.stationWheel = -1;
            active.stationCableSide = -1;
            active.passedStationWheel = false;
            return;
        }

        if (active.inStation && active.stationWheel == location.wheel()
                && active.stationCableSide == location.cableSide()) {
            if (location.onWheelCurve()) {
                active.passedStationWheel = true;
            } else if (active.passedStationWheel && active.closeDoorsAfterWheel && active.doorsOpen) {
                closeGondolaDoors(active);
            }
            return;
        }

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
        // A virtual route counts as ready even with unloaded wheels.
        if (active.virtualRoute != null) return true;
        return getActiveRoute(active) != null;
    }

    private static void refreshLinkedTrack(ActiveGondola active, RouteWheels route) {
        // Switches the gondola onto a linked transfer track when a wheel of its route has an
        // enabled, reciprocal link, converting distances into track coordinates; with no link it
        // converts back and drops the track. A link whose target chunk is unloaded keeps the
        // current track.
        if (route == null) return;

        SeilbahnRadBlockEntity linkedFrom = null;
        BlockPos linkedTo = null;
        for (SeilbahnRadBlockEntity candidate : List.of(route.first(), route.second())) {
            BlockPos transferPos = candidate.getTransferWheel();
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
        // distanceFor maps a position on the base route into the combined track's coordinate.
        active.distance = nextTrack.distanceFor(firstSpec, active.side, active.distance);
        active.frameDistance = nextTrack.distanceFor(firstSpec, active.side, active.frameDistance);
        // A pending bridge distance from a mount overrides the converted value once.
        if (!Double.isNaN(active.pendingBridgeDistance)) {
            active.distance = active.pendingBridgeDistance;
            active.frameDistance = active.pendingBridgeDistance;
            active.pendingBridgeDistance = Double.NaN;
        }
        active.linkedTrack = nextTrack;
        active.linkedFirstTransfer = linkedFrom.getBlockPos().immutable();
        active.linkedSecondTransfer = linkedTo.immutable();
    }

    private static LinkedCablewayTrack.Route linkedTrackRoute(RouteWheels route) {
        // Packs a route's wheels, supports, station lengths and total length for
        // LinkedCablewayTrack.
        List<BlockPos> supports = route.first().getSupportPositions();
        double firstLength = route.first().getStationLength();
        double secondLength = route.second().getStationLength();
        return new LinkedCablewayTrack.Route(route.first().getBlockPos(), route.second().getBlockPos(),
                supports, firstLength, secondLength, GondolaTrack.totalLength(
                        route.first().getBlockPos(), route.second().getBlockPos(), supports, firstLength, secondLength));
    }

    private static void saveActiveGondolaData(ActiveGondola active) {
        // Saves route data; on a linked track it is saved in base route terms from distance, not
        // frameDistance. Dismantled and free gondolas are not saved.
        if (active == null || active.manuallyDismantled || active.releasedFree) return;
        if (active.linkedTrack != null) {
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
        // A route exists only when both wheel chunks are loaded, both hold wheel block entities
        // and each names the other as connected.
        if (firstWheel == null || secondWheel == null
                || !isBlockChunkLoaded(level, firstWheel) || !isBlockChunkLoaded(level, secondWheel)) return null;

        if (level.getBlockEntity(firstWheel) instanceof SeilbahnRadBlockEntity first
                && level.getBlockEntity(secondWheel) instanceof SeilbahnRadBlockEntity second
                && secondWheel.equals(first.getConnectedRad())
                && firstWheel.equals(second.getConnectedRad())) {
            return new RouteWheels(first, second);
        }
        return null;
    }

    private static boolean isStaticGondolaDriveMoving(RouteWheels route) {
        return route != null && Math.abs(route.first().getSpeed()) > STATIC_ASSEMBLY_MIN_DRIVE_SPEED;
    }

    private static void requestWheelChunks(ActiveGondola active, long gameTime) {
        // Keeps region tickets on unloaded wheel chunks while players are present: loaded wheels
        // drop their entry, unloaded ones get a distance-1 ticket every 40 ticks, at most 6 chunks
        // per level. Stale entries are pruned first.
        if (shuttingDown || active.level.players().isEmpty()) return;

        Map<Long, Long> tickets = WHEEL_TICKETS.computeIfAbsent(active.level, ignored -> new ConcurrentHashMap<>());
        tickets.values().removeIf(expiry -> expiry < gameTime - 200L);
        ServerChunkCache cache = active.level.getChunkSource();
        for (BlockPos wheel : new BlockPos[]{active.firstWheel, active.secondWheel}) {
            if (wheel == null) continue;
            ChunkPos chunk = new ChunkPos(wheel);
            if (isBlockChunkLoaded(active.level, wheel)) {
                tickets.remove(chunk.toLong());
                continue;
            }

            Long next = tickets.get(chunk.toLong());
            // A new chunk is refused while 6 are tracked; a tracked one waits for its renewal
            // tick.
            if (next == null && tickets.size() >= MAX_WHEEL_TICKETS_PER_LEVEL) continue;
            if (next != null && gameTime < next) continue;

            cache.addRegionTicket(GONDOLA_WHEEL_TICKET, chunk, 1, chunk);
            tickets.put(chunk.toLong(), gameTime + WHEEL_TICKET_RENEW);
        }
    }

    private static boolean isBlockChunkLoaded(ServerLevel level, BlockPos pos) {
        return level.isLoaded(pos);
    }

    private static boolean tryReattachAfterChunkReload(ActiveGondola active) {
        // Order: a free gondola only attaches within 1 block of a cable; a virtual route rebinds
        // at once; otherwise any cable within 1 block, then its own cable point within 24 blocks.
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
            if (cablePoint.distanceToSqr(suspension.x, suspension.y, suspension.z)
                    <= CHUNK_REATTACH_DISTANCE_SQR) {
                LOGGER.info("[Landeno] Rebinding detached gondola " + active.id + " to its known cable point.");
                return tryReattachToKnownCable(active);
            }
        }
        return false;
    }

    private static void detachForChunkReload(ActiveGondola active) {
        // Closes doors, drops the joint, saves the route and marks the gondola detached; tick
        // tries to reattach from 40 ticks on.
        closeGondolaDoors(active);
        removeConstraint(active);

        saveGondolaData(active.level, active.body, active.firstWheel, active.secondWheel,
                active.side, active.distance, active.bodyPoint);

        active.detachedForChunkReload = true;
        active.missingRouteTicks = 0;

        LOGGER.info("[Landeno] Temporarily detached gondola " + active.id
                + " because its cable route, chunks or physics anchor stopped matching; hold it near a loaded cable to attach it again.");
        queueTick(active, CHUNK_REATTACH_DELAY);
    }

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
        // Builds a cabin snapshot: block states and block entity data as offsets from the hanger,
        // plus route data from the loaded wheels or remembered route. A linked-track position is
        // first converted back to its base route, changing the gondola itself. Returns null when
        // anything needed is missing.
        if (active == null || active.body == null || active.body.isRemoved()) {
            return null;
        }
        refreshLinkedTrack(active, getActiveRoute(active));
        LinkedCablewayTrack.Location location = active.linkedTrack == null
                ? null
                : active.linkedTrack.locationAt(active.frameDistance);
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
        VirtualRoute rememberedRoute = active.virtualRoute != null ? active.virtualRoute : active.rememberedRoute;
        if (route == null && rememberedRoute == null) {
            return null;
        }
        Set<BlockPos> blocks = collectActiveBodyBlocks(active);
        BlockPos anchor = findBodyGondolaAnchor(active, blocks);
        if (blocks.isEmpty() || blocks.size() > CABIN_RESTORE_MAX_BLOCKS || anchor == null) {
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
                // Full metadata keeps the block entity's type and position with its data, so it
                // can be loaded back.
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
        // The hanger must be at offset zero and every collected block must have been captured.
        boolean hasMountBlock = cabin.stream().anyMatch(block -> block.offset().equals(BlockPos.ZERO));
        if (cabin.size() != blocks.size() || !hasMountBlock) {
            LOGGER.warn("[Landeno] Refused to checkpoint gondola " + active.id + " because its cabin snapshot is incomplete.");
            return null;
        }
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
        // Writes a checkpoint unless the gondola is dismantled, free or cannot be snapshotted;
        // records of other ids in the same slot are removed first. With flushNow a delayed save is
        // queued.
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
            virtualData.put(active.id, virtualGondola);
            queueGondolaPersistenceFlush(active.level);
        } catch (Exception exception) {
            virtualData.remove(active.id);
            LOGGER.warn("[Landeno] Refused to retire gondola " + active.id
                    + " because its cabin backup could not be written: " + exception.getMessage());
            return false;
        }

        removeConstraint(active);
        dropLegacyCommandForceLoadTicket(active.level, container, active.body);
        CONVERTING_TO_STATIC_GONDOLAS.add(active.id);
        try {
            container.removeSubLevel(active.body, SubLevelRemovalReason.REMOVED);
        } catch (Exception exception) {
            virtualData.remove(active.id);
            queueGondolaPersistenceFlush(active.level);
            LOGGER.warn("[Landeno] Could not virtualize gondola " + active.id + ": " + exception.getMessage());
            queueTick(active, 20);
            return false;
        } finally {
            CONVERTING_TO_STATIC_GONDOLAS.remove(active.id);
        }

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
        savedData.put(active.id, current.firstWheel(), current.secondWheel(), current.side(), current.distance(),
                current.bodyPointX(), current.bodyPointY(), current.bodyPointZ(), current.holdingPointer(), true);
        queueGondolaPersistenceFlush(active.level);
        LOGGER.warn("[Landeno] Kept Sable body for gondola " + active.id + " because a complete cabin backup was unavailable.");
    }

    private static boolean isWithinActivePlayerRange(ServerLevel level, BlockPos gondolaPos) {
        // True when any player is within activeGondolaViewDistance chunks of the position.
        for (ServerPlayer player : level.players()) {
            int distance = activeGondolaViewDistance(level, player);
            if (isWithinChunkDistance(gondolaPos, player.blockPosition(), distance)) {
                return true;
            }
        }
        return false;
    }

    private static boolean shouldKeepGondolaPhysicsActive(ActiveGondola active, BlockPos gondolaPos) {
        ServerLevel level = active.level;
        if (isWithinActivePlayerRange(level, gondolaPos)) {
            return true;
        }
        for (ServerPlayer player : level.players()) {
            int lookingDistance = Math.min(visibleRouteGondolaDistance(level, player),
                    activeGondolaViewDistance(level, player) + LOOKING_GONDOLA_CHUNK_ALLOWANCE);
            if (playerLooksTowards(player, gondolaPos)
                    && isWithinChunkDistance(gondolaPos, player.blockPosition(), lookingDistance)) {
                return true;
            }
            boolean nearStation = isWithinChunkDistance(player.blockPosition(), active.firstWheel, ROUTE_STATION_KEEP_ALIVE_RADIUS)
                    || isWithinChunkDistance(player.blockPosition(), active.secondWheel, ROUTE_STATION_KEEP_ALIVE_RADIUS);
            if (nearStation && isWithinChunkDistance(gondolaPos, player.blockPosition(), visibleRouteGondolaDistance(level, player))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isWithinChunkDistance(BlockPos first, BlockPos second, int distance) {
        // Chebyshev distance between chunk coordinates. Example: blocks at x/z (0, 0) and (40,
        // -20) lie in chunks (0, 0) and (2, -2), distance 2.
        int firstChunkX = first.getX() >> 4;
        int firstChunkZ = first.getZ() >> 4;
        int secondChunkX = second.getX() >> 4;
        int secondChunkZ = second.getZ() >> 4;
        return Math.max(Math.abs(firstChunkX - secondChunkX), Math.abs(firstChunkZ - secondChunkZ)) <= distance;
    }

    private static int activeGondolaViewDistance(ServerLevel level, ServerPlayer player) {
        // Example: usable distance 12 gives margin min(15, max(3, ceil(5.4))) = 6 and a radius of
        // 6; usable 4 gives margin 3 and the floor of 2.
        int visibleDistance = usableGondolaChunkDistance(level, player);
        int margin = Math.min(ACTIVE_GONDOLA_CHUNK_SAFETY_MARGIN, Math.max(3, (int) Math.ceil(visibleDistance * 0.45)));
        return Math.max(MIN_ACTIVE_GONDOLA_CHUNK_RADIUS, visibleDistance - margin);
    }

    private static int visibleRouteGondolaDistance(ServerLevel level, ServerPlayer player) {
        // Usable distance minus 1, never below 2.
        return Math.max(2, usableGondolaChunkDistance(level, player) - ROUTE_VISIBLE_CHUNK_SAFETY_MARGIN);
    }

    private static int staticGondolaReturnDistance(ServerLevel level, ServerPlayer player) {
        return Math.min(
                visibleRouteGondolaDistance(level, player),
                activeGondolaViewDistance(level, player) + LOOKING_GONDOLA_CHUNK_ALLOWANCE + STATIC_GONDOLA_RETURN_CHUNK_ALLOWANCE
        );
    }

    private static boolean isWithinStaticGondolaReturnRange(ServerLevel level, BlockPos gondolaPos) {
        // True when a player is within min(visible, active + 2) chunks, or 2 more while looking
        // towards the position. Example with usable distance 12: 8 chunks, or 10 when looking.
        for (ServerPlayer player : level.players()) {
            int radius = Math.min(
                    visibleRouteGondolaDistance(level, player),
                    activeGondolaViewDistance(level, player) + STATIC_GONDOLA_RETURN_CHUNK_ALLOWANCE
            );
            if (isWithinChunkDistance(gondolaPos, player.blockPosition(), radius)) {
                return true;
            }
            int lookingRadius = Math.min(visibleRouteGondolaDistance(level, player), radius + LOOKING_GONDOLA_CHUNK_ALLOWANCE);
            if (playerLooksTowards(player, gondolaPos)
                    && isWithinChunkDistance(gondolaPos, player.blockPosition(), lookingRadius)) {
                return true;
            }
        }
        return false;
    }

    private static int usableGondolaChunkDistance(ServerLevel level, ServerPlayer player) {
        // Example: server view 12, client 10, simulation 8 gives 8; each value is first raised to
        // at least 2.
        PlayerList playerList = level.getServer().getPlayerList();
        int serverView = Math.max(2, playerList.getViewDistance());
        int clientView = Math.max(2, player.requestedViewDistance());
        int simulationView = Math.max(2, playerList.getSimulationDistance());

        // Use the smallest of the server view, client view and simulation distances.
        return Math.max(2, Math.min(serverView, Math.min(clientView, simulationView)));
    }

    private static void removeConstraint(ActiveGondola active) {
        // Removes a valid joint and resets station state; NaN forces the next swing limit to be
        // set.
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

    private record GondolaSlot(BlockPos first, BlockPos second, int side, long quarterDistance) {
        private static GondolaSlot of(BlockPos first, BlockPos second, int side, double distance) {
            return new GondolaSlot(first.immutable(), second.immutable(), side, Math.round(distance * 4.0D));
        }
    }

    /**
     * Mutable runtime state of one gondola, shared by tick, the queues and deferred tasks.
     */
    private static final class ActiveGondola {
        /**
         * Changes when the gondola is rebound to a split or merged body.
         */
        private UUID id;
        private final ServerLevel level;
        private ServerSubLevel body;
        private BlockPos firstWheel;
        private BlockPos secondWheel;
        private int side;
        private double distance;
        /**
         * Suspension point in body coordinates, 2 blocks above the hanger.
         */
        private final Vector3d bodyPoint;
        /**
         * World point the joint's world frame is placed at.
         */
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
        /**
         * Tick at which onPrePhysicsTick next runs this gondola; Long.MAX_VALUE while nothing is
         * queued.
         */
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
        /**
         * Tick the held gondola passed its proximity check; MIN_VALUE means not yet.
         */
        private long readySince = Long.MIN_VALUE;
        private boolean anchorRetryPending;
        private boolean verifyPending;
        private boolean routeInvalid;
        private long routeInvalidSince = Long.MIN_VALUE;
        private String lastWaitReason = "";
        /**
         * A held gondola does not queue its cable build before this tick.
         */
        private long constraintNotBefore;
        private long adoptedAt;
        private boolean detachedForChunkReload;
        private boolean manuallyDismantled;
        /**
         * The smoothed distance that geometry and the joint frame use.
         */
        private double frameDistance;
        private int missingRouteTicks;
        private long lastUpdateGameTime = Long.MIN_VALUE;
        private LinkedCablewayTrack linkedTrack;
        /**
         * Distance to apply once when a linked track is built; NaN for none.
         */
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

        /**
         * Without an initial anchor, the body's current world suspension point is used.
         */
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
            this.anchorWorld = initialAnchorWorld == null
                    ? body.logicalPose().transformPosition(bodyPoint, new Vector3d())
                    : new Vector3d(initialAnchorWorld.x, initialAnchorWorld.y, initialAnchorWorld.z);
        }
    }
}
