package net.landeno.aeronautics;

import com.mojang.logging.LogUtils;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import net.landeno.block.GondolaTrack;
import net.landeno.block.ModBlocks;
import net.landeno.block.SeilbahnRadBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import org.slf4j.Logger;

public final class GondolaConstraintManager {
    private static final Map<UUID, ActiveGondola> ACTIVE_GONDOLAS = new ConcurrentHashMap<>();
    private static final Set<MinecraftServer> READY_SERVERS = ConcurrentHashMap.newKeySet();
    // Bodies whose constraint is being converted to a static anchor; adoption skips them.
    private static final Set<UUID> CONVERTING_TO_STATIC_GONDOLAS = ConcurrentHashMap.newKeySet();
    private static final Logger LOGGER = LogUtils.getLogger();
    private static volatile boolean shuttingDown;
    // The first gondola to start on a cable side records where it began; gondolas starting later
    // on the same cable side move ahead by the distance the leader has travelled since then, so
    // the route spacing is kept.
    private record StartBatch(ActiveGondola leader, double startDistance) {}
    private static final Map<String, StartBatch> START_BATCHES = new ConcurrentHashMap<>();
    // Bodies declared lost; ADOPT_HANGER_SCANS holds the tick at which a body's missing hanger
    // was first seen.
    private static final Set<UUID> LOST_BODIES = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Long> ADOPT_HANGER_SCANS = new ConcurrentHashMap<>();
    private static final Map<ServerLevel, Long> NEXT_ADOPT_PASS = new ConcurrentHashMap<>();
    // Levels with gondola bodies left over from the last adoption pass rescan after 2 ticks
    // instead of waiting for the 20-tick cycle.
    private static final Set<ServerLevel> ADOPT_PENDING = ConcurrentHashMap.newKeySet();
    private static final Set<ServerLevel> ADOPT_REQUESTED = ConcurrentHashMap.newKeySet();
    // Adoptions performed since world start.
    private static final AtomicInteger ADOPTED_TOTAL = new AtomicInteger();

    private record RouteWheels(SeilbahnRadBlockEntity first, SeilbahnRadBlockEntity second) {}

    private static void retryAnchor(final ActiveGondola active, final Player player, final int attempt) {
        // After 5 failed attempts the short 5-tick retries stop and the gondola falls back to its
        // normal 20-tick schedule; the pending flag is cleared so a later build can start a new
        // retry series.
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
        // Set before scheduling so other code can see a retry is already queued; the scheduled
        // task clears it before the next attempt.
        active.anchorRetryPending = true;
        schedule(active.level, 5, () -> {
            active.anchorRetryPending = false;
            createStaticAnchor(active, player, attempt + 1);
        });
    }

    private static boolean isSableOwned(ServerLevel level, UUID gondolaId) {
        GondolaSavedData.GondolaData data = GondolaSavedData.get(level).get(gondolaId);
        // A body declared lost is no longer treated as Sable-owned even while its saved data still
        // asks to preserve it.
        return data != null && data.preserveSableBody() && !LOST_BODIES.contains(gondolaId);
    }

    public static void onPrePhysicsTick(final SubLevelPhysicsSystem physics) {
        final ServerLevel level = physics.getLevel();
        if (shuttingDown || level == null || !READY_SERVERS.contains(level.getServer())) {
            return;
        }

        final long gameTime = level.getGameTime();
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container != null) {
            registerRemovalObserver(level, container);
        }

        if (!isEmergencyGondolaRecoveryMode(level)) {
            // Adoption runs when requested, while bodies are still pending, or every 20 ticks,
            // but never before the level's next allowed pass.
            final boolean requested = ADOPT_REQUESTED.remove(level);
            // A missing entry defaults to 0, so a level with no recorded pass may adopt at once.
            if (gameTime >= NEXT_ADOPT_PASS.getOrDefault(level, 0L) && (requested
                    || ADOPT_PENDING.contains(level) || gameTime % 20L == 0L)) {
                // At most 3 gondolas are adopted per pass; the rest follow on the next passes.
                final int pending = adoptLoadedGondolas(level, container, gameTime);
                if (pending > 0) {
                    ADOPT_PENDING.add(level);
                    NEXT_ADOPT_PASS.put(level, gameTime + 2L);
                } else {
                    ADOPT_PENDING.remove(level);
                }
            } else if (requested) {
                // Put back so a request made before the next allowed pass is honoured once that
                // pass opens.
                ADOPT_REQUESTED.add(level);
            }
            drainCableBuildQueue(level, gameTime);
            if (gameTime % 100L == 0L) {
                logGondolaStatus(level, container);
            }
        }

        if (ACTIVE_GONDOLAS.isEmpty()) {
            return;
        }

        // Only the gondolas due now run, each at most once per game tick.
        for (final ActiveGondola active : List.copyOf(ACTIVE_GONDOLAS.values())) {
            // Identity comparison with the physics level keeps each level's gondolas on their own
            // physics system; lastDrivenTick stops a second run when the pre-physics hook fires
            // more than once in one game tick.
            if (active.level == level && active.lastDrivenTick != gameTime && gameTime >= active.nextRunTick) {
                active.lastDrivenTick = gameTime;
                // Cleared before the tick runs so the gondola is not driven again unless tick or
                // queueTick sets a new due time.
                active.nextRunTick = Long.MAX_VALUE; // not due again until rescheduled
                try {
                    tick(active.id);
                } catch (final RuntimeException exception) {
                    // Reschedule so a failing tick does not leave the gondola undriven.
                    LOGGER.warn("[Landeno] Gondola " + active.id
                            + " failed during its physics driver tick: " + exception.getMessage());
                    // After a failure the gondola is retried in 20 ticks rather than left with
                    // nextRunTick at Long.MAX_VALUE.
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
        for (final SubLevel subLevel : List.copyOf(container.getAllSubLevels())) {
            if (!(subLevel instanceof ServerSubLevel body) || body.isRemoved() || body.getUniqueId() == null) {
                continue;
            }

            final UUID bodyId = body.getUniqueId();
            if (CONVERTING_TO_STATIC_GONDOLAS.contains(bodyId)) {
                continue;
            }

            final ActiveGondola known = ACTIVE_GONDOLAS.get(bodyId);
            // Compared by identity: a known gondola whose body object differs was loaded again and
            // is replaced below.
            if (known != null && known.body == body) {
                continue; // already adopted
            }

            final CompoundTag data = body.getUserDataTag();
            if (data == null || !data.getBoolean("LandenoGondola")
                    || !data.contains("FirstWheel") || !data.contains("SecondWheel")) {
                continue;
            }
            // Skips bodies whose id belongs to another gondola's tracking, so one body is never
            // driven by two gondolas.
            if (isTrackedByAnotherGondola(known, body)) {
                continue;
            }
            // Budget reached: leave the rest for the next pass, counted so the level rescans soon.
            if (adoptedNow >= 3) {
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
                            + 200 + " ticks).");
                } else if (gameTime - firstWait > 200L) {
                    ADOPT_HANGER_SCANS.remove(bodyId);
                    declareGondolaBodyLost(level, container, body, "it contains no gondola hanger");
                }
                hangerWaiting++;
                continue;
            }
            ADOPT_HANGER_SCANS.remove(bodyId); // hanger loaded; forget the wait

            final BlockPos firstWheel = BlockPos.of(data.getLong("FirstWheel"));
            final BlockPos secondWheel = BlockPos.of(data.getLong("SecondWheel"));
            // The body point sits 2 blocks above the hanger block's centre, e.g. hanger at (10,
            // 64, -3) gives (10.5, 66.0, -2.5).
            final Vector3d bodyPoint = new Vector3d(hanger.getX() + 0.5D, hanger.getY() + 2.0D, hanger.getZ() + 0.5D);
            final ActiveGondola active = new ActiveGondola(level, body, firstWheel, secondWheel,
                    data.getInt("Side"), data.getDouble("Distance"), bodyPoint);
            if (data.getBoolean("LandenoFree")) {
                if (known != null) {
                    // The two-argument remove only drops the entry if it still maps to this known
                    // instance.
                    ACTIVE_GONDOLAS.remove(bodyId, known);
                }
                registerFreeGondola(level, body, active);
                continue; // not counted as an adopted (holding/driving) gondola
            }
            active.needsProximityCheck = true;
            active.adoptedAt = gameTime;
            // A body smaller than its last verified cabin checkpoint is declared lost.
            final VirtualGondolaSavedData.VirtualGondolaData checkpoint =
                    VirtualGondolaSavedData.get(level).checkpointEntries().get(bodyId);
            if (checkpoint != null) {
                final Set<BlockPos> blocks = collectActiveBodyBlocks(active);
                if (blocks.size() < checkpoint.cabin().size()) {
                    declareGondolaBodyLost(level, container, body,
                        "its cabin has " + blocks.size() + " block(s) but the verified checkpoint has "
                            + checkpoint.cabin().size());
                    continue;
                }
            }
            if (known != null) {
                // The old instance's handle is cleared so it no longer refers to the constraint
                // after being replaced.
                known.handle = null;
                ACTIVE_GONDOLAS.remove(bodyId, known);
            }
            ACTIVE_GONDOLAS.put(bodyId, active);
            dropLegacyCommandForceLoadTicket(level, container, body);
            // Grace period before the anchor is built.
            active.constraintNotBefore = gameTime + 40L;
            // Spread the cabin checkpoints of different gondolas over time.
            active.lastCabinCheckpointTick = gameTime + Math.floorMod(bodyId.hashCode(), 1200);
            // First driver tick on the next game tick.
            active.nextRunTick = gameTime + 1L;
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
        // Hanger waits add at most 1, which is only enough to keep the level on the 2-tick rescan.
        return pending + (hangerWaiting > 0 ? 1 : 0);
    }

    // Whether the level has any saved gondola.
    public static boolean hasRegisteredGondolas(ServerLevel level) {
        return !GondolaSavedData.get(level).entries().isEmpty();
    }

    // Settle status for a level: [active gondolas, ready gondolas].
    public static int[] joinSettleState(ServerLevel level) {
        int active = 0;
        int driven = 0;
        for (final ActiveGondola gondola : ACTIVE_GONDOLAS.values()) {
            // Removed bodies count neither as active nor as ready.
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
        if (!reason.equals(active.lastWaitReason)) {
            active.lastWaitReason = reason;
            LOGGER.info("[Landeno] Gondola " + active.id + ": " + reason + ".");
        }
    }

    // Invalid only if both wheel chunks are loaded and the wheels do not form a route;
    // unloaded wheels prove nothing.
    private static boolean isRouteDefinitelyInvalid(final ActiveGondola active) {
        // Short-circuits: the route lookup only runs when both wheel chunks are loaded.
        return isBlockChunkLoaded(active.level, active.firstWheel)
            && isBlockChunkLoaded(active.level, active.secondWheel)
            && getRouteWheels(active.level, active.firstWheel, active.secondWheel) == null;
    }

    // Adopts a body with saved gondola data and holds it where it was loaded.
    private static void adoptAndHoldAtLoad(final ServerLevel level, final ServerSubLevel body,
                                           final GondolaSavedData.GondolaData saved) {
        final long gameTime = level.getGameTime();
        final ActiveGondola active = new ActiveGondola(level, body, saved.firstWheel(), saved.secondWheel(),
            saved.side(), saved.distance(),
            new Vector3d(saved.bodyPointX(), saved.bodyPointY(), saved.bodyPointZ()));
        // A released gondola stays free after loading.
        final CompoundTag loadedTag = body.getUserDataTag();
        // Checked before any hold or verification, so a free body is never anchored to the cable
        // on load.
        if (loadedTag != null && loadedTag.getBoolean("LandenoFree")) {
            registerFreeGondola(level, body, active);
            return;
        }
        // The body is verified on a later tick (verifyPending).
        active.needsProximityCheck = true;
        // The hanger and cabin size are checked later by verifyAdoptedBody, once the body's blocks
        // may be loaded.
        active.verifyPending = true;
        active.adoptedAt = gameTime;
        active.constraintNotBefore = gameTime + 40L;
        active.lastCabinCheckpointTick = gameTime + Math.floorMod(body.getUniqueId().hashCode(), 1200);
        active.nextRunTick = gameTime + 1L;
        ACTIVE_GONDOLAS.put(body.getUniqueId(), active);
        ADOPTED_TOTAL.incrementAndGet();
        if (!tryHoldInPlace(active)) {
            logWaitReason(active, "hold pending (physics body not ready yet)");
        }
    }

    private static boolean verifyAdoptedBody(final ActiveGondola active, final long gameTime) {
        final BlockPos hanger = findGondolaAnchor(active.level, active.body);
        if (hanger == null) {
            // Shares ADOPT_HANGER_SCANS with the adoption pass, so a wait begun there carries over
            // here.
            final Long firstWait = ADOPT_HANGER_SCANS.putIfAbsent(active.id, gameTime);
            if (firstWait == null) {
                logWaitReason(active, "waiting for the cabin plot (hanger) to load");
            } else if (gameTime - firstWait > 200L) {
                ADOPT_HANGER_SCANS.remove(active.id);
                declareAdoptedGondolaLost(active, "it contains no gondola hanger");
            }
            return false;
        }
        ADOPT_HANGER_SCANS.remove(active.id);
        // Rebased onto the hanger found now, replacing the body point taken from saved data.
        active.bodyPoint.set(hanger.getX() + 0.5D, hanger.getY() + 2.0D, hanger.getZ() + 0.5D);

        // A body smaller than its last verified cabin checkpoint is declared lost.
        final VirtualGondolaSavedData.VirtualGondolaData checkpoint =
            VirtualGondolaSavedData.get(active.level).checkpointEntries().get(active.id);
        if (checkpoint != null) {
            final int blocks = collectActiveBodyBlocks(active).size();
            // Fewer blocks than the checkpoint means the cabin lost blocks; an equal or larger
            // cabin passes.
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
        // readySince of Long.MIN_VALUE marks a gondola not yet ready; the subtraction then
        // overflows, so this deadline is not relied on for such gondolas.
        if (gameTime - active.readySince >= 100L) {
            return true; // settle deadline
        }
        int present = 0;
        for (final ActiveGondola other : ACTIVE_GONDOLAS.values()) {
            if (other.level != active.level || !sameRoute(other, active)) {
                continue;
            }
            present++;
            if (other != active && !other.holdingInPlace && other.handle != null) {
                return true; // the batch is already in motion: follow at once
            }
            // Another gondola is still holding without being ready: wait for it.
            if (other != active && other.holdingInPlace && other.readySince == Long.MIN_VALUE
                    && !other.cableBuildQueued) {
                return false;
            }
        }
        // Also wait until every saved gondola of the route is present.
        int expected = 0;
        for (final GondolaSavedData.GondolaData data : GondolaSavedData.get(active.level).entries().values()) {
            // Saved entries match in either wheel order, the same as sameRoute; only entries
            // preserving their Sable body are expected.
            if (data.preserveSableBody()
                    && (data.firstWheel().equals(active.firstWheel) && data.secondWheel().equals(active.secondWheel)
                        || data.firstWheel().equals(active.secondWheel)
                            && data.secondWheel().equals(active.firstWheel))) {
                expected++;
            }
        }
        // The count includes this gondola itself and may exceed expected when gondolas without
        // saved preserve data share the route.
        return present >= expected;
    }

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
            // 36.0 is 6 squared, so the snap only applies when the rail point lies within 6 blocks
            // of the held pose; a non-finite distance or a missing point leaves the saved distance
            // unchanged.
            if (Double.isFinite(onRail) && railPoint != null && railPoint.distanceToSqr(heldVec) <= 36.0D) {
                active.distance = onRail;
                active.frameDistance = onRail;
            }
            // The wheel positions are combined with XOR, so both directions of a route share one
            // key; the side keeps the two cable sides apart.
            final String key = active.level.dimension().location() + "|"
                + (active.firstWheel.asLong() ^ active.secondWheel.asLong()) + "|" + active.side;
            final StartBatch batch = START_BATCHES.get(key);
            // The recorded leader only counts while it is still the registered instance for its
            // id, has a handle, is not holding in place and is not on a linked track; a stale or
            // replaced leader makes this gondola the new leader.
            final boolean leaderUsable = batch != null && batch.leader() != active
                && ACTIVE_GONDOLAS.get(batch.leader().id) == batch.leader()
                && batch.leader().handle != null && !batch.leader().holdingInPlace
                && batch.leader().linkedTrack == null;
            if (!leaderUsable) {
                // No usable leader: this gondola becomes the batch's leader.
                START_BATCHES.put(key, new StartBatch(active, active.distance));
                return;
            }
            // travel is signed, so a leader that moved backwards shifts this gondola backwards
            // too; e.g. leader started at 12.0 and is now at 30.5, so a late gondola at 4.0 moves
            // to 22.5.
            final double travel = batch.leader().distance - batch.startDistance();
            if (Math.abs(travel) < 0.25D) {
                return; // the leader has hardly moved: nothing to align
            }
            final Vec3 target = GondolaTrack.gondolaPointAt(active.firstWheel, active.secondWheel,
                active.side, active.distance + travel, supports, firstLength, secondLength);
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
        detachForChunkReload(active);
        final VirtualGondolaSavedData virtualData = VirtualGondolaSavedData.get(active.level);
        virtualData.removeCheckpoint(active.id);
        virtualData.remove(active.id);
        CompoundTag tag = active.body.getUserDataTag();
        // Copied before editing so the body's current tag object is not changed in place;
        // setUserDataTag then stores the new tag.
        tag = tag == null ? new CompoundTag() : tag.copy();
        tag.putBoolean("LandenoFree", true);
        active.body.setUserDataTag(tag);
        active.releasedFree = true;
        active.routeInvalid = false;
        active.routeInvalidSince = Long.MIN_VALUE;
        markSableTicketsDirty(active.level);
    }

    // Tracks a released body so it can be hung on a cable again.
    private static void registerFreeGondola(final ServerLevel level, final ServerSubLevel body,
                                            final ActiveGondola active) {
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
        if (active.hangerPlotPos == null) {
            // The first run only records the hanger position; split detection starts on the next
            // check.
            active.hangerPlotPos = findGondolaAnchor(active.level, active.body);
            return false;
        }
        // Hanger still in its sub-level: nothing was split
        if (active.level.getBlockState(active.hangerPlotPos).is(ModBlocks.GONDOLA.get())) {
            // Reset whenever the hanger is present, so a later split gets the full 10 searches.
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
        for (final SubLevel candidate : List.copyOf(container.getAllSubLevels())) {
            // Bodies already tracked by another gondola are skipped so a split cannot take over
            // someone else's cabin.
            if (!(candidate instanceof ServerSubLevel split) || split.isRemoved() || split == oldBody || split.getUniqueId() == null
                    || isTrackedByAnotherGondola(active, split)) {
                continue;
            }
            final BlockPos hangerPos = findGondolaAnchor(active.level, split);
            if (hangerPos == null) {
                continue;
            }

            final UUID oldId = active.id;
            // The constraint is removed while active still holds the old id and body.
            removeConstraint(active);
            final CompoundTag oldTag = oldBody.getUserDataTag();
            if (oldTag != null) {
                final CompoundTag newTag = oldTag.copy();
                // The old part loses its gondola markers so the adoption pass never picks it up as
                // a gondola again.
                newTag.remove("LandenoGondola");
                newTag.remove("FirstWheel");
                newTag.remove("SecondWheel");
                oldBody.setUserDataTag(newTag);
            }
            // The map entry and saved data are dropped under the old id before the id changes; the
            // gondola is then stored again under the split body's id.
            ACTIVE_GONDOLAS.remove(oldId, active);
            GondolaSavedData.get(active.level).remove(oldId);

            active.id = split.getUniqueId();
            active.body = split;
            active.bodyPoint.set(hangerPos.getX() + 0.5D, hangerPos.getY() + 2.0D, hangerPos.getZ() + 0.5D);
            active.hangerPlotPos = hangerPos;
            active.splitSearches = 0;
            // Cleared so the new body is anchored by createStaticAnchor instead of staying in the
            // old hold.
            active.holdingInPlace = false;
            ACTIVE_GONDOLAS.put(active.id, active);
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
        return a.firstWheel.equals(b.firstWheel) && a.secondWheel.equals(b.secondWheel)
            || a.firstWheel.equals(b.secondWheel) && a.secondWheel.equals(b.firstWheel);
    }
}
