package net.landeno.aeronautics;

import com.mojang.logging.LogUtils;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import net.landeno.block.GondolaBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import org.slf4j.Logger;

/**
 * Lifecycle and persistence foundation for physical gondola cabins.
 */
public final class GondolaConstraintManager {
    private static final Map<UUID, ActiveGondola> ACTIVE_GONDOLAS = new ConcurrentHashMap<>();
    private static final Set<MinecraftServer> READY_SERVERS = ConcurrentHashMap.newKeySet();
    private static final Set<ServerLevel> SAVING_LEVELS = ConcurrentHashMap.newKeySet();
    private static final Set<ServerLevel> OBSERVED_LEVELS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> PENDING_RESTORES = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> CONVERTING_TO_STATIC_GONDOLAS = ConcurrentHashMap.newKeySet();
    private static final Set<String> PENDING_STATIC_ASSEMBLIES = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> REPORTED_STALE_POINTERS = ConcurrentHashMap.newKeySet();
    private static final Set<String> REPORTED_BROKEN_SABLE_SNATCHES = ConcurrentHashMap.newKeySet();
    private static final Set<String> REPORTED_COLLIDING_HOLDING_LOADS = ConcurrentHashMap.newKeySet();
    private static final Logger LOGGER = LogUtils.getLogger();
    private static volatile boolean shuttingDown;

    private static final double FRAME_SMOOTHING = 0.35D;
    private static final double NORMAL_MAX_SWING_ANGLE = Math.toRadians(50.0D);
    private static final double SUPPORT_MAX_SWING_ANGLE = Math.toRadians(10.0D);
    private static final int GONDOLA_SOUND_SYNC_INTERVAL = 5;
    private static final double GONDOLA_SOUND_SYNC_RANGE = 96.0D;
    private static final double GONDOLA_SOUND_SYNC_RANGE_SQR = GONDOLA_SOUND_SYNC_RANGE * GONDOLA_SOUND_SYNC_RANGE;
    private static final double REATTACH_DISTANCE = 1.0D;
    private static final int REATTACH_RETRY_DELAY = 20;
    private static final int WHEEL_TICKET_TIMEOUT = 100;
    private static final int WHEEL_TICKET_RENEW = 40;
    private static final int WHEEL_TICKET_MAX_CHUNKS = 6;
    private static final TicketType<ChunkPos> GONDOLA_WHEEL_TICKET =
            TicketType.create("landeno_gondola_wheel",
                    Comparator.comparingLong(ChunkPos::toLong), WHEEL_TICKET_TIMEOUT);
    /** Wheel chunk tickets, grouped by level. */
    private static final Map<ServerLevel, Map<Long, Long>> WHEEL_TICKETS = new ConcurrentHashMap<>();
    private static final int BATCH_START_GRACE = 100;
    private static final String FREE_KEY = "LandenoFree";

    private record StartBatch(ActiveGondola leader, double startDistance) {
    }

    private static final Map<String, StartBatch> START_BATCHES = new ConcurrentHashMap<>();
    private static final Set<UUID> LOST_BODIES = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Integer> REMOVED_BODY_RECOVERIES = new ConcurrentHashMap<>();
    private static final int MAX_REMOVED_BODY_RECOVERIES = 3;
    private static final int MAX_CABLE_BUILDS_PER_TICK = 32;
    private static final int ADOPT_SCAN_INTERVAL = 20;
    private static final int ADOPT_MAX_HANGER_SCANS = 6;
    private static final int ADOPT_BUDGET_PER_PASS = 3;
    private static final int ADOPT_PASS_INTERVAL = 2;
    private static final int ADOPT_CONSTRAINT_DELAY = 40;
    private static final int CABLE_BUILD_INTERVAL = 8;
    private static final int ROUTE_INVALID_DEBOUNCE = 3;
    private static final int ADOPT_HANGER_WAIT_TICKS = 200;
    private static final int ADOPT_RELAXED_AFTER = 200;
    private static final double ADOPT_RELAXED_DISTANCE = 64.0D;
    private static final int ADOPT_PROXIMITY_DEADLINE = 1200;
    private static final double ADOPT_MAX_ANCHOR_DISTANCE = 24.0D;
    private static final Map<UUID, Long> ADOPT_HANGER_SCANS = new ConcurrentHashMap<>();
    private static final Map<ServerLevel, Long> NEXT_ADOPT_PASS = new ConcurrentHashMap<>();
    private static final Map<ServerLevel, Long> NEXT_CABLE_BUILD = new ConcurrentHashMap<>();
    private static final Set<ServerLevel> ADOPT_PENDING = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> LOGGED_TOO_FAR = ConcurrentHashMap.newKeySet();
    private static final Map<ServerLevel, ArrayDeque<ActiveGondola>> CABLE_BUILD_QUEUE = new ConcurrentHashMap<>();
    private static final Set<ServerLevel> ADOPT_REQUESTED = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> LOGGED_WAITING_FOR_ROUTE = ConcurrentHashMap.newKeySet();
    /** Last logged one-line status summary per level. */
    private static final Map<ServerLevel, String> LAST_STATUS_SIGNATURE = new ConcurrentHashMap<>();
    private static final AtomicInteger ADOPTED_TOTAL = new AtomicInteger();
    private static final int STATUS_LOG_INTERVAL = 100;
    private static final int PHYSICS_WAKE_RETRY_TICKS = 20;
    /**
     * Squared position error, about 0.2 blocks, above which a body is nudged awake.
     */
    private static final double PHYSICS_WAKE_ERROR_SQR = 0.04000000000000001D;
    private static final double PHYSICS_WAKE_IMPULSE = 0.0001D;
    /**
     * Smallest drive speed used when a static cabin is assembled.
     */
    private static final float STATIC_ASSEMBLY_MIN_DRIVE_SPEED = 0.0001F;

    private static final int CABLE_SEARCH_CHUNK_RADIUS = 12;
    private static final String PERSISTENCE_KEY = "LandenoGondola";
    private static final String EMERGENCY_REPAIR_MARKER = "landeno_gondola_repair.marker";
    private static final int RESTORE_START_DELAY = 40;
    private static final int RESTORE_RETRY_DELAY = 40;
    private static final int RESTORE_ATTEMPTS = 8;
    private static final int RESTORE_ASSEMBLE_DELAY = 40;
    private static final int CHUNK_RESET_RESTORE_DELAY = 200;
    private static final int CHUNK_REATTACH_DELAY = 40;
    private static final int DISTANT_STREAMING_START_DELAY = 200;
    private static final int ACTIVE_GONDOLA_CHUNK_SAFETY_MARGIN = 15;
    private static final int STATIC_GONDOLA_RETURN_CHUNK_ALLOWANCE = 2;
    private static final int LOOKING_GONDOLA_CHUNK_ALLOWANCE = 2;
    private static final int MIN_ACTIVE_GONDOLA_CHUNK_RADIUS = 2;
    private static final int ROUTE_STATION_KEEP_ALIVE_RADIUS = 2;
    private static final int ROUTE_VISIBLE_CHUNK_SAFETY_MARGIN = 1;
    private static final int MISSING_ROUTE_RETRY_LIMIT = 10;
    private static final int CLIENT_SUBLEVEL_SYNC_DELAY = 20;
    private static final int INITIAL_VISIBLE_VIRTUAL_RESTORE_DELAY = 60;
    private static final int WORLD_JOIN_PHYSICS_DELAY = 200;
    private static final int CABIN_ASSEMBLY_MAX_BLOCKS = 512;
    private static final int CABIN_RESTORE_MAX_BLOCKS = 2048;
    private static final int CABIN_CHECKPOINT_INTERVAL = 1_200;
    private static final int CABIN_MAX_HORIZONTAL_RADIUS = 6;
    private static final int CABIN_MAX_BLOCKS_ABOVE_HANGER = 4;
    private static final int CABIN_MAX_BLOCKS_BELOW_HANGER = 10;
    private static final Map<ServerLevel, Long> LAST_VIRTUAL_GONDOLA_CHECK = new ConcurrentHashMap<>();
    private static final Map<ServerLevel, Long> RESTORE_NOT_BEFORE = new ConcurrentHashMap<>();
    private static final Map<ServerLevel, Long> DISTANT_STREAMING_NOT_BEFORE = new ConcurrentHashMap<>();
    private static final Set<ServerLevel> PERSISTENCE_FLUSHES_QUEUED = ConcurrentHashMap.newKeySet();
    private static final int PERSISTENCE_FLUSH_DELAY = 20;
    private static final Map<ServerLevel, Boolean> EMERGENCY_RECOVERY_MODES = new ConcurrentHashMap<>();
    private static final Map<ServerLevel, Set<Long>> KNOWN_STATIC_GONDOLA_POSITIONS = new ConcurrentHashMap<>();
    private static final Map<ServerLevel, JoinPopulationGuard> JOIN_POPULATION_GUARDS = new ConcurrentHashMap<>();
    private static final int JOIN_POPULATION_GUARD_INTERVAL = 20;
    private static final int JOIN_POPULATION_GUARD_DURATION = 400;
    private static final int JOIN_POPULATION_MINIMUM_SETTLE_DELAY = 260;

    /**
     * Tracks one level's join check: the expected population, the earliest tick the guard may end
     * early, and the tick it expires.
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

    private GondolaConstraintManager() {
    }

    /**
     * Resets every static registry and counter so no state is carried from one server into the
     * next.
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

        Set<UUID> discardedIds = new HashSet<>();

        // Cancel live bodies anchored at this hanger.
        for (ActiveGondola active : ACTIVE_GONDOLAS.values()) {
            // Only live bodies in this level are matched; removed bodies are skipped.
            if (active.level != level || active.body.isRemoved()) {
                continue;
            }
            BlockPos activeHanger = findGondolaAnchor(level, active.body);
            if (hangerPos.equals(activeHanger)) {
                // The dismantled flag is set before removing the constraint so removal handling
                // can tell a manual break from a loss.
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

        // When nothing matched, no save is forced.
        if (discardedIds.isEmpty()) {
            return;
        }

        for (UUID id : discardedIds) {
            discardGondolaRecoveryRecords(level, id);
        }
        // The data storage is saved at once so discarded records cannot come back after a crash
        // before the next autosave.
        level.getDataStorage().save();
        LOGGER.info("[Landeno] Removed recovery data for manually dismantled gondola at " + hangerPos + ".");
    }

    /**
     * Clears one id from the complete, checkpoint and gondola stores and from the pending restore
     * and stale-pointer sets.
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
        // The shutdown flag is cleared here because the static state survives a server restart
        // within the same process.
        shuttingDown = false;
        READY_SERVERS.add(server);
        for (ServerLevel level : server.getAllLevels()) {
            // Restores are held back 200 ticks past start; merging with max never brings an
            // already later deadline forward.
            RESTORE_NOT_BEFORE.merge(level,
                    level.getGameTime() + 200L, Math::max);
        }
        for (ActiveGondola active : ACTIVE_GONDOLAS.values()) {
            if (active.level.getServer() == server) {
                // Active gondolas of this server are requeued one tick later so their ticking
                // resumes on the new server.
                queueTick(active, 1);
            }
        }
    }

    public static void captureGondolaPopulationBeforeWorldExit(ServerLevel level) {
        if (level == null) {
            return;
        }
        // Saved at once so the count is on disk before the world closes.
        GondolaSavedData.get(level).setExpectedWorldJoinPopulation(steadyGondolaPopulation(level));
        level.getDataStorage().save();
    }

    public static void rememberGondolaPopulationDuringPlay(ServerLevel level) {
        // While a join guard is active the expectation is frozen, so bodies that are still
        // assembling cannot lower the count the guard compares against.
        if (level == null || JOIN_POPULATION_GUARDS.containsKey(level)) {
            return;
        }
        GondolaSavedData.get(level).setExpectedWorldJoinPopulation(steadyGondolaPopulation(level));
    }

    public static void beginWorldJoinPopulationGuard(ServerLevel level) {
        if (level == null) {
            return;
        }
        int expected = GondolaSavedData.get(level).expectedWorldJoinPopulation();
        // A zero or negative expectation means nothing was recorded, so there is nothing to
        // compare against and no guard is started.
        if (expected <= 0) {
            return; // No recorded population to compare against.
        }
        long joinStartedAt = level.getGameTime();
        long firstCheck = joinStartedAt + WORLD_JOIN_PHYSICS_DELAY;
        // With a join at tick T, the first check runs at T+200, early release is allowed from
        // T+260, and the guard expires at T+600.
        JOIN_POPULATION_GUARDS.put(level, new JoinPopulationGuard(
                expected, joinStartedAt + JOIN_POPULATION_MINIMUM_SETTLE_DELAY,
                firstCheck + JOIN_POPULATION_GUARD_DURATION));
        schedule(level, WORLD_JOIN_PHYSICS_DELAY, () -> reconcileWorldJoinPopulation(level));
    }

    private static void reconcileWorldJoinPopulation(ServerLevel level) {
        JoinPopulationGuard guard = JOIN_POPULATION_GUARDS.get(level);
        if (guard == null) {
            return;
        }
        List<ServerSubLevel> physicalBodies = physicalGondolaBodies(level);
        if (!physicalBodies.isEmpty() || !PENDING_STATIC_ASSEMBLIES.isEmpty()) {
            guard.markAssemblyObserved();
        }

        // Current population counts physics bodies that resolve to a hanger plus attached static
        // cabins whose chunks are loaded.
        int currentPopulation = joinGondolaPopulation(level, physicalBodies.size());
        // The larger of the population recorded before exit and the saved-record count is used, so
        // a gondola saved after the count was taken is not treated as excess.
        int expectedPopulation = Math.max(
                guard.expectedPopulation(),
                GondolaSavedData.get(level).entries().size());
        if (currentPopulation > expectedPopulation) {
            // For example, expected 4 and found 6 gives an excess of 2, and at most two bodies are
            // discarded in this pass.
            int excess = currentPopulation - expectedPopulation;
            int removed = discardWorldJoinDuplicates(level, physicalBodies, excess);
            if (removed > 0) {
                LOGGER.info("[Landeno] Removed " + removed
                        + " excess gondola body/bodies during world entry (expected "
                        + expectedPopulation + ", found " + currentPopulation + ").");
                currentPopulation -= removed;
            }
        }

        // The guard ends early only when the minimum settle time has passed, some assembly was
        // seen, no static assembly is pending and the population is within the expected count;
        // otherwise it keeps rechecking every 20 ticks until it expires.
        if (level.getGameTime() >= guard.minimumSettleAt()
                && guard.hasObservedAssembly()
                && PENDING_STATIC_ASSEMBLIES.isEmpty()
                && currentPopulation <= expectedPopulation) {
            // Two-argument remove only drops this guard, leaving a newer guard for the same level
            // in place.
            JOIN_POPULATION_GUARDS.remove(level, guard);
            return;
        }
        // Expiry ends the guard even if the population still exceeds the expectation, so the guard
        // can never run forever.
        if (level.getGameTime() >= guard.expiresAt()) {
            JOIN_POPULATION_GUARDS.remove(level, guard);
            return;
        }
        schedule(level, JOIN_POPULATION_GUARD_INTERVAL,
                () -> reconcileWorldJoinPopulation(level));
    }

    private static int joinGondolaPopulation(ServerLevel level, int physicalBodies) {
        // Static cabins are counted from their block entities, not from physics bodies.
        return physicalBodies + staticGondolaBodies(level);
    }

    private static int steadyGondolaPopulation(ServerLevel level) {
        int tracked = 0;
        for (ActiveGondola active : ACTIVE_GONDOLAS.values()) {
            if (active.level == level && !active.body.isRemoved()) {
                tracked++;
            }
        }
        return tracked + staticGondolaBodies(level);
    }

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
            // A body counts if it carries the persistence tag or is tracked, and it must also
            // resolve to a hanger anchor.
            if ((tagged || ACTIVE_GONDOLAS.containsKey(body.getUniqueId()))
                    && findGondolaAnchor(level, body) != null) {
                bodies.add(body);
            }
        }
        // An unmodifiable copy is returned so callers cannot change the list.
        return List.copyOf(bodies);
    }

    private static int staticGondolaBodies(ServerLevel level) {
        int count = 0;
        // Only remembered static positions are checked; a position in an unloaded chunk, detached,
        // or already physics assembled is not counted.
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
        candidates.sort((first, second) -> String.valueOf(first.getUniqueId())
                .compareTo(String.valueOf(second.getUniqueId())));
        int removed = 0;
        // Stops once the excess is covered; a body whose removal fails does not count, so the next
        // candidate is tried in its place.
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

    private static boolean discardWorldJoinDuplicate(
            ServerLevel level,
            ServerSubLevelContainer container,
            ServerSubLevel duplicate
    ) {
        if (duplicate.isRemoved()) {
            return false;
        }
        UUID bodyId = duplicate.getUniqueId();
        ActiveGondola active = bodyId == null ? null : ACTIVE_GONDOLAS.remove(bodyId);
        if (active != null) {
            removeConstraint(active);
        }
        // The id is marked as converting for the duration of the removal so removal handling
        // elsewhere that checks this set can tell the removal apart from a lost body; the finally
        // block clears it on both success and failure.
        if (bodyId != null) {
            CONVERTING_TO_STATIC_GONDOLAS.add(bodyId);
        }
        try {
            container.removeSubLevel(duplicate, SubLevelRemovalReason.REMOVED);
        } catch (Exception exception) {
            // On a failed removal the tracking entry is put back and re-ticked after 20 ticks, so
            // a body that could not be removed keeps running instead of being left untracked.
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

        // Recovery records are discarded only after the removal succeeded, so a failed removal
        // leaves the saved data able to restore the body.
        if (bodyId != null) {
            discardGondolaRecoveryRecords(level, bodyId);
        }
        markSableTicketsDirty(level);
        return true;
    }
}
