/*
 * Stores, per server level, every toboggan track as an ordered list of packed anchor positions,
 * along with optional per-segment curves, a closed flag, chain lifts, per-player endpoint
 * selections, parked sleds and the last chunk of each active sled body, and writes all of it to
 * the level's saved data. The editing methods (create, extend, connect, close, remove) keep a
 * running point total within the per-level limits and mark the data dirty. Lifts, curves and
 * selections that refer to a chain are dropped or rebuilt whenever its points change. Three
 * chunk-keyed lookup maps are built lazily and cleared whenever their source changes. load
 * rebuilds chains before the lifts and selections that are checked against them, and sync/syncTo
 * send chains and lifts to clients.
 */
package net.landeno.block;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.landeno.aeronautics.TobogganConstraintManager;
import net.landeno.network.TobogganTrackPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.LoggerFactory;

public final class TobogganTrackSavedData extends SavedData {
    private static final String DATA_NAME = "landeno_track_test";
    /**
     * Limits enforced both when loading and when editing; MAX_POINTS_PER_LEVEL bounds the sum of
     * all chain lengths, which is tracked in pointCount.
     */
    private static final int MAX_CHAINS = 256;
    private static final int MAX_POINTS_PER_CHAIN = 513;
    private static final int MAX_POINTS_PER_LEVEL = 8192;
    private static final int MAX_CHAIN_LIFTS = 256;
    /**
     * Track id to its anchors as packed BlockPos longs, in path order; for a closed chain the last
     * point also connects back to the first.
     */
    private final Map<UUID, List<Long>> chains = new LinkedHashMap<>();
    /**
     * Curves are stored per chain but are re-filtered through getCurves on every read, so a curve
     * whose segment no longer exists is ignored and is dropped on the next save.
     */
    private final Map<UUID, List<TobogganTrackPayload.SegmentCurve>> curves = new LinkedHashMap<>();
    private final Map<UUID, TobogganTrackPayload.ChainLift> chainLifts = new LinkedHashMap<>();
    /**
     * Player id to the open-chain endpoint that player has picked; load, setSelection and the
     * editing methods only ever keep endpoints of open chains here.
     */
    private final Map<UUID, ChainSelection> selections = new LinkedHashMap<>();
    private final Map<UUID, ChainLiftSelection> chainLiftSelections = new LinkedHashMap<>();
    private final Set<UUID> closedChains = new LinkedHashSet<>();
    /**
     * Parked sleds keyed by packed BlockPos, so at most one sled can be parked per block position.
     */
    private final Map<Long, ParkedSled> parkedSleds = new LinkedHashMap<>();
    /**
     * Sled body id to the packed ChunkPos it was last reported in.
     */
    private final Map<UUID, Long> activeSledChunks = new LinkedHashMap<>();
    /**
     * Lazy chunk indexes: each map is rebuilt from its source only when its dirty flag is set, and
     * each invalidate method clears the map as well as setting the flag. The flags start true so
     * the first query after construction or load builds them.
     */
    private final Map<Long, List<Long>> parkedSledsByChunk = new LinkedHashMap<>();
    private boolean parkedSledChunkIndexDirty = true;
    private final Map<Long, List<Long>> anchorsByChunk = new LinkedHashMap<>();
    private boolean anchorChunkIndexDirty = true;
    private final Map<Long, List<TobogganTrackPayload.ChainLift>> liftsByMotorChunk =
            new LinkedHashMap<>();
    private boolean liftMotorChunkIndexDirty = true;
    /**
     * Sum of the sizes of every list in chains; each add or remove of points must adjust it to
     * keep the MAX_POINTS_PER_LEVEL check accurate.
     */
    private int pointCount;

    private TobogganTrackSavedData() {
    }

    /**
     * Returns this level's instance from its data storage, creating an empty one or reading the
     * stored tag through load the first time it is requested under DATA_NAME.
     */
    public static TobogganTrackSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(
                        TobogganTrackSavedData::new,
                        TobogganTrackSavedData::load,
                        null
                ),
                DATA_NAME
        );
    }

    /**
     * Rebuilds state from a saved tag, skipping malformed or over-limit entries instead of
     * failing. Chains are read first because lifts, curves and selections are all checked against
     * them.
     */
    private static TobogganTrackSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        TobogganTrackSavedData data = new TobogganTrackSavedData();
        ListTag entries = tag.getList("Chains", Tag.TAG_COMPOUND);
        for (Tag entry : entries) {
            if (!(entry instanceof CompoundTag chainTag) || !chainTag.hasUUID("Id")) {
                continue;
            }
            UUID id = chainTag.getUUID("Id");
            // When two entries share an id, the first one wins.
            if (data.chains.containsKey(id)) {
                continue;
            }
            long[] stored = chainTag.getLongArray("Points");
            // Chains longer than MAX_POINTS_PER_CHAIN are truncated rather than dropped; e.g. a
            // stored array of 600 points keeps its first 513.
            int storedCount = Math.min(stored.length, MAX_POINTS_PER_CHAIN);
            // A chain that would exceed a limit is skipped with continue rather than ending the
            // loop, so a later, shorter chain can still fit under MAX_POINTS_PER_LEVEL.
            if (storedCount < 1
                    || data.chains.size() >= MAX_CHAINS
                    || data.pointCount + storedCount > MAX_POINTS_PER_LEVEL) {
                continue;
            }
            List<Long> points = new ArrayList<>(storedCount);
            for (int i = 0; i < storedCount; i++) {
                points.add(stored[i]);
            }
            data.chains.put(id, points);
            boolean closed = chainTag.getBoolean("Closed");
            if (closed) {
                data.closedChains.add(id);
            }
            List<TobogganTrackPayload.SegmentCurve> chainCurves = new ArrayList<>();
            for (Tag curveEntry : chainTag.getList("Curves", Tag.TAG_COMPOUND)) {
                if (curveEntry instanceof CompoundTag curveTag) {
                    TobogganTrackPayload.SegmentCurve curve =
                            new TobogganTrackPayload.SegmentCurve(
                                    curveTag.getLong("From"),
                                    curveTag.getLong("To"),
                                    curveTag.getDouble("StartX"),
                                    curveTag.getDouble("StartY"),
                                    curveTag.getDouble("StartZ"),
                                    curveTag.getDouble("EndX"),
                                    curveTag.getDouble("EndY"),
                                    curveTag.getDouble("EndZ")
                            );
                    // A curve is kept only when its two anchors are adjacent in the chain just
                    // loaded, including the closing last-to-first segment of a closed chain with
                    // more than two points.
                    if (curve.isValid()
                            && isNeighboringSegment(points, closed, curve.from(), curve.to())) {
                        chainCurves.add(curve);
                    }
                }
            }
            if (!chainCurves.isEmpty()) {
                data.curves.put(id, List.copyOf(chainCurves));
            }
            data.pointCount += storedCount;
        }
        // Each flag is false when the tag lacks it. save always writes both flags as true, so
        // these axis rewrites run only on data that has not yet been saved by this code.
        boolean legacyLiftAxis = !tag.getBoolean("ChainLiftAxesAcrossRail");
        boolean needsMotorAxisMigration =
                !tag.getBoolean("ChainLiftMotorPerpendicularAxes");
        for (Tag entry : tag.getList("ChainLifts", Tag.TAG_COMPOUND)) {
            if (!(entry instanceof CompoundTag liftTag)
                    || !liftTag.hasUUID("Id")
                    || !liftTag.hasUUID("Track")
                    || data.chainLifts.size() >= MAX_CHAIN_LIFTS) {
                continue;
            }
            String axisName = liftTag.getString("Axis");
            Direction.Axis axis;
            try {
                // Direction.Axis.valueOf throws for any name that is not an exact constant, so
                // such a lift is skipped.
                axis = Direction.Axis.valueOf(axisName);
            } catch (IllegalArgumentException exception) {
                continue;
            }
            UUID trackId = liftTag.getUUID("Track");
            long startAnchor = liftTag.getLong("Start");
            // With motor-axis migration, the axis is recomputed as the horizontal axis across the
            // track tangent at the start anchor. If the track cannot be built, the X/Z swap is
            // applied instead, but only when the first flag is also missing.
            if (needsMotorAxisMigration) {
                List<Long> points = data.chains.get(trackId);
                TobogganTrack.TrackPath path = points == null
                        ? null
                        : TobogganTrack.create(trackId, points,
                                data.closedChains.contains(trackId), data.getCurves(trackId));
                if (path != null) {
                    axis = shaftAxisAcrossTrack(path, path.distanceAtAnchor(startAnchor));
                } else if (legacyLiftAxis && (axis == Direction.Axis.X || axis == Direction.Axis.Z)) {
                    axis = axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
                }
            } else if (legacyLiftAxis && (axis == Direction.Axis.X || axis == Direction.Axis.Z)) {
                axis = axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
            }
            double endDistance;
            // Tags with a stored EndDistance use it directly. Otherwise the distance is derived
            // from an End anchor along the rebuilt path, and the lift is dropped when no path can
            // be built.
            if (liftTag.contains("EndDistance", Tag.TAG_DOUBLE)) {
                endDistance = liftTag.getDouble("EndDistance");
            } else {
                List<Long> points = data.chains.get(trackId);
                TobogganTrack.TrackPath path = points == null
                        ? null
                        : TobogganTrack.create(trackId, points,
                                data.closedChains.contains(trackId), data.getCurves(trackId));
                if (path == null) {
                    continue;
                }
                endDistance = path.distanceAtAnchor(liftTag.getLong("End"));
            }
            TobogganTrackPayload.ChainLift lift = new TobogganTrackPayload.ChainLift(
                    liftTag.getUUID("Id"),
                    trackId,
                    startAnchor,
                    endDistance,
                    !liftTag.contains("Forward", Tag.TAG_BYTE) || liftTag.getBoolean("Forward"),
                    liftTag.getLong("Motor"),
                    axis
            );
            // isValidChainLift also requires the motor to sit on the start anchor and the axis to
            // be X or Z, so lifts failing those rules are discarded here.
            if (isValidChainLift(data.chains, lift) && !data.chainLifts.containsKey(lift.id())) {
                data.chainLifts.put(lift.id(), lift);
            }
        }
        for (Tag entry : tag.getList("Selections", Tag.TAG_COMPOUND)) {
            if (!(entry instanceof CompoundTag selectionTag)
                    || !selectionTag.hasUUID("Player")
                    || !selectionTag.hasUUID("Chain")) {
                continue;
            }
            UUID playerId = selectionTag.getUUID("Player");
            UUID chainId = selectionTag.getUUID("Chain");
            long anchor = selectionTag.getLong("Anchor");
            // isEndpoint is false for closed chains and for chains skipped above, so those
            // selections are not restored.
            if (data.isEndpoint(chainId, anchor)) {
                data.selections.put(playerId, new ChainSelection(chainId, anchor));
            }
        }
        for (Tag entry : tag.getList("ParkedSleds", Tag.TAG_COMPOUND)) {
            if (!(entry instanceof CompoundTag parkedTag)
                    || !parkedTag.hasUUID("Track")
                    || !parkedTag.contains("Position", Tag.TAG_LONG)) {
                continue;
            }
            data.parkedSleds.put(parkedTag.getLong("Position"), new ParkedSled(
                    parkedTag.getUUID("Track"),
                    parkedTag.getDouble("Distance"),
                    parkedTag.getDouble("Speed"),
                    parkedTag.contains("BrakePercent", Tag.TAG_INT)
                            ? TobogganConstraintManager.normalizeBrakePercent(
                                    parkedTag.getInt("BrakePercent"))
                            : 0,
                    parkedTag.contains("FacingDirection", Tag.TAG_INT)
                            ? (parkedTag.getInt("FacingDirection") < 0 ? -1 : 1)
                            : (parkedTag.getDouble("Speed") < 0.0D ? -1 : 1),
                    parkedTag.getBoolean("LegacyModel"),
                    parkedTag.contains("SimulationTick", Tag.TAG_LONG)
                            ? parkedTag.getLong("SimulationTick")
                            : Long.MIN_VALUE
            ));
        }
        ListTag activeEntries = tag.getList("ActiveSledChunks", Tag.TAG_COMPOUND);
        for (int index = 0; index < activeEntries.size(); index++) {
            CompoundTag activeTag = activeEntries.getCompound(index);
            if (activeTag.hasUUID("Id")) {
                data.activeSledChunks.put(activeTag.getUUID("Id"), activeTag.getLong("Chunk"));
            }
        }
        // Marking dirty after a migration makes the next save write the rewritten axes together
        // with both flags, so the migration does not run again.
        if (legacyLiftAxis || needsMotorAxisMigration) {
            data.setDirty();
        }
        return data;
    }

    /**
     * Records the chunk a sled body is in. Since chunkPos is a primitive long, previous !=
     * chunkPos compares numerically after unboxing, so re-reporting the same chunk does not dirty
     * the data.
     */
    public void setActiveSledChunk(UUID bodyId, long chunkPos) {
        Long previous = activeSledChunks.put(bodyId, chunkPos);
        if (previous == null || previous != chunkPos) {
            setDirty();
        }
    }

    public void removeActiveSled(UUID bodyId) {
        if (activeSledChunks.remove(bodyId) != null) {
            setDirty();
        }
    }

    /**
     * Returns a copy, so callers can iterate while sleds are added or removed.
     */
    public Map<UUID, Long> activeSledChunks() {
        return new LinkedHashMap<>(activeSledChunks);
    }

    /**
     * Parks a sled at a block position, replacing any sled already parked there. The brake percent
     * is normalized and the facing reduced to -1 or 1 before storing, and each call logs a
     * warning.
     */
    public void parkSled(BlockPos pos, UUID trackId, double distance, double speed,
                         int brakePercent, int facingDirection, boolean legacyModel, long simulationTick) {
        LoggerFactory.getLogger("Landeno").warn("Parking toboggan sled at {} (legacy/emergency fallback only; normal sleds stay physical).", pos);
        parkedSleds.put(pos.asLong(), new ParkedSled(
                trackId, distance, speed, TobogganConstraintManager.normalizeBrakePercent(brakePercent),
                facingDirection < 0 ? -1 : 1, legacyModel, simulationTick));
        invalidateParkedSledChunkIndex();
        setDirty();
    }

    /** Replaces the stored state of a sled that is already parked at this position. */
    public void updateParkedSled(BlockPos pos, ParkedSled updated) {
        // The chunk index is not invalidated because the key, and therefore the chunk, does not
        // change.
        if (updated != null && parkedSleds.containsKey(pos.asLong())) {
            parkedSleds.put(pos.asLong(), updated);
            setDirty();
        }
    }

    public ParkedSled getParkedSled(BlockPos pos) {
        return parkedSleds.get(pos.asLong());
    }

    public void removeParkedSled(BlockPos pos) {
        if (parkedSleds.remove(pos.asLong()) != null) {
            invalidateParkedSledChunkIndex();
            setDirty();
        }
    }

    /** Moves a parked sled to a free position, preserving its state. */
    public boolean moveParkedSled(BlockPos from, BlockPos to) {
        ParkedSled parked = parkedSleds.get(from.asLong());
        // Refuses to overwrite an occupied target and returns false when no sled sits at from;
        // otherwise the same record is rekeyed.
        if (parked == null || parkedSleds.containsKey(to.asLong())) {
            return false;
        }
        parkedSleds.remove(from.asLong());
        parkedSleds.put(to.asLong(), parked);
        invalidateParkedSledChunkIndex();
        setDirty();
        return true;
    }

    /**
     * Looks up the parked sleds whose block lies in the given chunk, rebuilding the index first if
     * an edit invalidated it. The entries are checked against parkedSleds again, so only live
     * entries are returned.
     */
    public List<Map.Entry<BlockPos, ParkedSled>> parkedSledsInChunk(int chunkX, int chunkZ) {
        rebuildParkedSledChunkIndexIfNeeded();
        List<Long> positions = parkedSledsByChunk.get(ChunkPos.asLong(chunkX, chunkZ));
        if (positions == null || positions.isEmpty()) {
            return List.of();
        }
        List<Map.Entry<BlockPos, ParkedSled>> result = new ArrayList<>(positions.size());
        for (long packed : positions) {
            ParkedSled parked = parkedSleds.get(packed);
            if (parked != null) {
                result.add(Map.entry(BlockPos.of(packed), parked));
            }
        }
        return List.copyOf(result);
    }

    private void rebuildParkedSledChunkIndexIfNeeded() {
        if (!parkedSledChunkIndexDirty) {
            return;
        }
        parkedSledsByChunk.clear();
        for (long packed : parkedSleds.keySet()) {
            BlockPos pos = BlockPos.of(packed);
            // The arithmetic shift floors toward negative infinity, so block x = -1 maps to chunk
            // -1 and x = 15 to chunk 0, matching ChunkPos.
            long chunkKey = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
            parkedSledsByChunk.computeIfAbsent(chunkKey, ignored -> new ArrayList<>()).add(packed);
        }
        parkedSledChunkIndexDirty = false;
    }

    private void invalidateParkedSledChunkIndex() {
        parkedSledChunkIndexDirty = true;
        parkedSledsByChunk.clear();
    }

    /**
     * Unlike parkedSledsInChunk, this walks every parked sled without using the chunk index.
     */
    public List<Map.Entry<BlockPos, ParkedSled>> parkedSleds() {
        return parkedSleds.entrySet().stream()
                .map(entry -> Map.entry(BlockPos.of(entry.getKey()), entry.getValue()))
                .toList();
    }

    /** Anchors of all chains that lie in the given chunk. */
    public List<Long> anchorsInChunk(int chunkX, int chunkZ) {
        // Returns a copy so callers cannot change the shared index list. An anchor shared by two
        // chains appears once per chain.
        rebuildAnchorChunkIndexIfNeeded();
        return List.copyOf(anchorsByChunk.getOrDefault(
                ChunkPos.asLong(chunkX, chunkZ), List.of()));
    }

    private void rebuildAnchorChunkIndexIfNeeded() {
        if (!anchorChunkIndexDirty) {
            return;
        }
        anchorsByChunk.clear();
        for (List<Long> points : chains.values()) {
            for (long serializedPos : points) {
                BlockPos anchor = BlockPos.of(serializedPos);
                long chunkKey = ChunkPos.asLong(anchor.getX() >> 4, anchor.getZ() >> 4);
                anchorsByChunk.computeIfAbsent(chunkKey, ignored -> new ArrayList<>()).add(serializedPos);
            }
        }
        anchorChunkIndexDirty = false;
    }

    private void invalidateAnchorChunkIndex() {
        anchorChunkIndexDirty = true;
        anchorsByChunk.clear();
    }

    /**
     * Starts a chain with a single point and returns its new random id, or null when the chain
     * count or the level point limit has been reached.
     */
    public UUID createChain(long firstPoint) {
        if (chains.size() >= MAX_CHAINS || pointCount >= MAX_POINTS_PER_LEVEL) {
            return null;
        }
        UUID id = UUID.randomUUID();
        chains.put(id, new ArrayList<>(List.of(firstPoint)));
        pointCount++;
        invalidateAnchorChunkIndex();
        setDirty();
        return id;
    }

    /**
     * Adds a point to the end of a chain. It rejects unknown ids, full chains, a full level and
     * points the chain already holds, so no chain stores the same anchor twice through this
     * method.
     */
    public boolean appendPoint(UUID id, long point) {
        List<Long> points = chains.get(id);
        if (points == null || points.size() >= MAX_POINTS_PER_CHAIN
                || pointCount >= MAX_POINTS_PER_LEVEL) {
            return false;
        }
        // Duplicates are checked after the limits, so both kinds of refusal return the same false.
        if (points.contains(point)) {
            return false;
        }
        points.add(point);
        pointCount++;
        invalidateAnchorChunkIndex();
        setDirty();
        return true;
    }

    public boolean containsPoint(UUID id, long point) {
        List<Long> points = chains.get(id);
        return points != null && points.contains(point);
    }

    /**
     * Returns an immutable copy, or an empty list for an unknown id, so callers never see or
     * change the live list.
     */
    public List<Long> getPoints(UUID id) {
        List<Long> points = chains.get(id);
        return points == null ? List.of() : List.copyOf(points);
    }

    public List<TobogganTrackPayload.ChainLift> getChainLifts() {
        return List.copyOf(chainLifts.values());
    }

    /** Finds the chain lift covering this distance whose motor is loaded and active. */
    public ChainLiftDrive findChainLiftDrive(ServerLevel level,
                                             TobogganTrack.TrackPath path,
                                             double distance) {
        for (TobogganTrackPayload.ChainLift lift : chainLifts.values()) {
            if (!lift.trackId().equals(path.id())) {
                continue;
            }
            double start = path.distanceAtAnchor(lift.startAnchor());
            double end = normalizeLiftDistance(path, lift.endDistance());
            if (Math.abs(end - start) < 0.025D) {
                continue;
            }
            boolean inside;
            double direction;
            // On a closed loop, the distance travelled in the lift direction from start is
            // compared with the lift length, both wrapped into [0, length). E.g. with length 100,
            // start 90, end 10 and forward set, distance 95 gives offset 5 and span 20, so it is
            // inside, while distance 50 gives offset 60, so it is outside.
            if (path.closed()) {
                double offset = cyclicLiftDistance(path.length(),
                        lift.forward() ? distance - start : start - distance);
                double length = cyclicLiftDistance(path.length(),
                        lift.forward() ? end - start : start - end);
                inside = offset <= length + 1.0E-6D;
                direction = lift.forward() ? 1.0D : -1.0D;
            } else {
                inside = distance >= Math.min(start, end) && distance <= Math.max(start, end);
                direction = end >= start ? 1.0D : -1.0D;
            }
            if (!inside) {
                continue;
            }
            BlockPos motorPos = BlockPos.of(lift.motorAnchor());
            // hasChunkAt is checked first so the motor lookup never loads or generates a chunk.
            if (!level.hasChunkAt(motorPos)
                    || !(level.getBlockEntity(motorPos) instanceof TobogganTrackAnchorBlockEntity motor)
                    || !motor.isChainLiftMotor()) {
                continue;
            }
            return new ChainLiftDrive(lift, motor.getSpeed(), direction);
        }
        return null;
    }

    /** Aligns the shaft facing of every loaded lift motor with its drive axis. */
    private void syncMotorShaftOrientations(ServerLevel level) {
        for (TobogganTrackPayload.ChainLift lift : chainLifts.values()) {
            if (lift.driveAxis() != Direction.Axis.X && lift.driveAxis() != Direction.Axis.Z) {
                continue;
            }
            BlockPos motorPos = BlockPos.of(lift.motorAnchor());
            if (!level.hasChunkAt(motorPos)) {
                continue;
            }
            BlockState state = level.getBlockState(motorPos);
            if (!ModBlocks.isTobogganTrackAnchor(state)
                    || state.getValue(TobogganTrackAnchorBlock.SHAFT_FACING).getAxis()
                    == lift.driveAxis()) {
                continue;
            }
            Direction facing = lift.driveAxis() == Direction.Axis.X
                    ? Direction.EAST
                    : Direction.SOUTH;
            level.setBlock(motorPos,
                    state.setValue(TobogganTrackAnchorBlock.SHAFT_FACING, facing),
                    Block.UPDATE_ALL);
        }
    }

    /** Aligns the shaft facing of the lift motors located in the given chunk with their drive axes. */
    public void syncMotorShaftOrientationsInChunk(ServerLevel level, int chunkX, int chunkZ) {
        rebuildLiftMotorChunkIndexIfNeeded();
        for (TobogganTrackPayload.ChainLift lift
                : liftsByMotorChunk.getOrDefault(ChunkPos.asLong(chunkX, chunkZ), List.of())) {
            BlockPos motorPos = BlockPos.of(lift.motorAnchor());
            if (!level.hasChunkAt(motorPos)) {
                continue;
            }
            BlockState state = level.getBlockState(motorPos);
            if (!ModBlocks.isTobogganTrackAnchor(state)
                    || state.getValue(TobogganTrackAnchorBlock.SHAFT_FACING).getAxis()
                    == lift.driveAxis()) {
                continue;
            }
            Direction facing = lift.driveAxis() == Direction.Axis.X
                    ? Direction.EAST
                    : Direction.SOUTH;
            level.setBlock(motorPos,
                    state.setValue(TobogganTrackAnchorBlock.SHAFT_FACING, facing),
                    Block.UPDATE_ALL);
        }
    }

    private void rebuildLiftMotorChunkIndexIfNeeded() {
        if (!liftMotorChunkIndexDirty) {
            return;
        }
        liftsByMotorChunk.clear();
        for (TobogganTrackPayload.ChainLift lift : chainLifts.values()) {
            BlockPos motorPos = BlockPos.of(lift.motorAnchor());
            long chunkKey = ChunkPos.asLong(motorPos.getX() >> 4, motorPos.getZ() >> 4);
            liftsByMotorChunk.computeIfAbsent(chunkKey, ignored -> new ArrayList<>()).add(lift);
        }
        liftMotorChunkIndexDirty = false;
    }

    private void invalidateLiftMotorChunkIndex() {
        liftMotorChunkIndexDirty = true;
        liftsByMotorChunk.clear();
    }

    /**
     * Picks the horizontal axis perpendicular to the dominant horizontal tangent component. E.g. a
     * tangent of (1, 0, 0.2) runs mostly along X, so the shaft axis becomes Z; equal components
     * also give Z.
     */
    private static Direction.Axis shaftAxisAcrossTrack(TobogganTrack.TrackPath path, double distance) {
        Vec3 tangent = path.tangentAt(distance);
        return Math.abs(tangent.x) >= Math.abs(tangent.z) ? Direction.Axis.Z : Direction.Axis.X;
    }

    public ChainLiftSelection getChainLiftSelection(UUID playerId) {
        return chainLiftSelections.get(playerId);
    }

    /**
     * The anchor must be one of the track's points, otherwise any existing selection for the
     * player is cleared. chainLiftSelections are not written by save, which is why neither branch
     * calls setDirty.
     */
    public void setChainLiftSelection(UUID playerId, UUID trackId, long anchor) {
        if (trackId == null || !getPoints(trackId).contains(anchor)) {
            chainLiftSelections.remove(playerId);
            return;
        }
        chainLiftSelections.put(playerId, new ChainLiftSelection(trackId, anchor));
    }

    /**
     * Creates a lift whose motor is the start anchor and returns it, or returns null when the lift
     * limit is reached, the lift fails validation, or another lift already uses that anchor as its
     * motor.
     */
    public TobogganTrackPayload.ChainLift createChainLift(UUID trackId, long startAnchor,
                                                          double endDistance, boolean forward,
                                                          Direction.Axis axis) {
        TobogganTrackPayload.ChainLift lift = new TobogganTrackPayload.ChainLift(
                UUID.randomUUID(), trackId, startAnchor, endDistance, forward, startAnchor, axis);
        if (chainLifts.size() >= MAX_CHAIN_LIFTS || !isValidChainLift(chains, lift)
                || chainLifts.values().stream().anyMatch(
                existing -> existing.motorAnchor() == startAnchor)) {
            return null;
        }
        chainLifts.put(lift.id(), lift);
        invalidateLiftMotorChunkIndex();
        setDirty();
        return lift;
    }

    /**
     * Also clears every player's pending lift selection on the track, since its anchors may no
     * longer be valid.
     */
    public void removeChainLiftsForTrack(UUID trackId) {
        if (chainLifts.entrySet().removeIf(entry -> entry.getValue().trackId().equals(trackId))) {
            invalidateLiftMotorChunkIndex();
            setDirty();
        }
        chainLiftSelections.entrySet().removeIf(
                entry -> entry.getValue().trackId().equals(trackId));
    }

    /**
     * Shared by load and createChainLift, so both enforce the same rules.
     */
    private static boolean isValidChainLift(Map<UUID, List<Long>> allChains,
                                            TobogganTrackPayload.ChainLift lift) {
        List<Long> points = allChains.get(lift.trackId());
        // The end distance only has to be finite and non-negative; it is not bounded by the track length.
        return points != null
                && Double.isFinite(lift.endDistance()) && lift.endDistance() >= 0.0D
                && lift.motorAnchor() == lift.startAnchor()
                && points.contains(lift.startAnchor())
                && (lift.driveAxis() == Direction.Axis.X
                || lift.driveAxis() == Direction.Axis.Z);
    }

    /**
     * Maps a stored end distance onto the path. Open paths clamp, so 150 on a 100-long path
     * becomes 100; closed paths wrap, so 250 becomes 50 and -30 becomes 70.
     */
    private static double normalizeLiftDistance(TobogganTrack.TrackPath path, double distance) {
        if (!path.closed()) {
            return Math.clamp(distance, 0.0D, path.length());
        }
        double wrapped = distance % path.length();
        return wrapped < 0.0D ? wrapped + path.length() : wrapped;
    }

    /**
     * Java's % keeps the sign of the dividend, so a negative remainder is shifted up by one
     * length. E.g. length 100 and distance -80 give -80, then 20.
     */
    private static double cyclicLiftDistance(double length, double distance) {
        double wrapped = distance % length;
        return wrapped < 0.0D ? wrapped + length : wrapped;
    }

    /**
     * Returns only curves that are valid and still lie on adjacent anchors of the chain as it is
     * now, so curves stay correct after points are added or the chain is closed.
     */
    public List<TobogganTrackPayload.SegmentCurve> getCurves(UUID id) {
        List<Long> points = chains.get(id);
        if (points == null) {
            return List.of();
        }
        return curves.getOrDefault(id, List.of()).stream()
                .filter(curve -> curve.isValid()
                        && isNeighboringSegment(points, closedChains.contains(id),
                        curve.from(), curve.to()))
                .toList();
    }

    /**
     * Sets or clears the curve of one segment, matching it in either direction. The segment must
     * exist and each offset must be finite with length at most 16. Offsets of almost zero length
     * remove the curve, leaving the segment straight.
     */
    public boolean updateCurve(UUID id, long from, long to, Vec3 startOffset, Vec3 endOffset) {
        List<Long> points = chains.get(id);
        if (points == null
                || !isNeighboringSegment(points, closedChains.contains(id), from, to)
                || !isEditableOffset(startOffset) || !isEditableOffset(endOffset)) {
            return false;
        }
        TobogganTrackPayload.SegmentCurve updated = new TobogganTrackPayload.SegmentCurve(
                from, to, startOffset.x, startOffset.y, startOffset.z,
                endOffset.x, endOffset.y, endOffset.z);
        // Starting from the filtered list means stale curves are also dropped when the result is
        // stored.
        List<TobogganTrackPayload.SegmentCurve> updatedCurves = new ArrayList<>(getCurves(id));
        updatedCurves.removeIf(curve -> (curve.from() == from && curve.to() == to)
                || (curve.from() == to && curve.to() == from));
        if (startOffset.lengthSqr() > 1.0E-6D || endOffset.lengthSqr() > 1.0E-6D) {
            updatedCurves.add(updated);
        }
        // An empty list removes the map entry instead of storing an empty one.
        if (updatedCurves.isEmpty()) {
            curves.remove(id);
        } else {
            curves.put(id, List.copyOf(updatedCurves));
        }
        setDirty();
        return true;
    }

    private static boolean isEditableOffset(Vec3 offset) {
        return Double.isFinite(offset.x) && Double.isFinite(offset.y)
                && Double.isFinite(offset.z) && offset.lengthSqr() <= 256.0D;
    }

    /**
     * True when from and to are consecutive in either order, or for a closed chain of more than
     * two points, when they are its first and last points.
     */
    private static boolean isNeighboringSegment(
            List<Long> points, boolean closed, long from, long to) {
        for (int index = 0; index + 1 < points.size(); index++) {
            if ((points.get(index) == from && points.get(index + 1) == to)
                    || (points.get(index) == to && points.get(index + 1) == from)) {
                return true;
            }
        }
        return closed && points.size() > 2
                && ((points.getFirst() == from && points.getLast() == to)
                || (points.getFirst() == to && points.getLast() == from));
    }

    /**
     * Both the outer map and each list are immutable copies, so the result is unaffected by later
     * edits.
     */
    public Map<UUID, List<Long>> chainsSnapshot() {
        Map<UUID, List<Long>> snapshot = new LinkedHashMap<>();
        chains.forEach((id, points) -> snapshot.put(id, List.copyOf(points)));
        return Map.copyOf(snapshot);
    }

    /**
     * Among all segments that touch the anchor in any chain, picks the one whose horizontal
     * direction from the anchor best matches the look direction. segmentIndex is the index of the
     * lower point, with size-1 for the closing segment of a loop.
     */
    public SegmentSelection findSegmentFromAnchor(long anchor, Vec3 lookDirection) {
        Vec3 horizontalLook = new Vec3(lookDirection.x, 0.0D, lookDirection.z);
        // A look that is almost vertical has no usable horizontal part, so every candidate scores
        // 0 and the strict comparison keeps the first one found.
        if (horizontalLook.lengthSqr() > 1.0E-8D) {
            horizontalLook = horizontalLook.normalize();
        } else {
            horizontalLook = null;
        }
        SegmentSelection best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (Map.Entry<UUID, List<Long>> entry : chains.entrySet()) {
            List<Long> points = entry.getValue();
            int index = points.indexOf(anchor);
            if (index < 0) {
                continue;
            }
            if (index > 0) {
                SegmentSelection candidate = new SegmentSelection(
                        entry.getKey(), points.get(index), points.get(index - 1), index - 1);
                double score = segmentLookScore(anchor, candidate.neighbor(), horizontalLook);
                // The strict > means ties keep the earlier candidate: the previous neighbor before
                // the next, and earlier chains before later ones.
                if (score > bestScore) {
                    best = candidate;
                    bestScore = score;
                }
            }
            if (index + 1 < points.size()) {
                SegmentSelection candidate = new SegmentSelection(
                        entry.getKey(), points.get(index), points.get(index + 1), index);
                double score = segmentLookScore(anchor, candidate.neighbor(), horizontalLook);
                if (score > bestScore) {
                    best = candidate;
                    bestScore = score;
                }
            }
            if (closedChains.contains(entry.getKey()) && points.size() > 2) {
                if (index == 0) {
                    SegmentSelection candidate = new SegmentSelection(
                            entry.getKey(), points.get(index), points.getLast(), points.size() - 1);
                    double score = segmentLookScore(anchor, candidate.neighbor(), horizontalLook);
                    if (score > bestScore) {
                        best = candidate;
                        bestScore = score;
                    }
                } else if (index == points.size() - 1) {
                    SegmentSelection candidate = new SegmentSelection(
                            entry.getKey(), points.get(index), points.getFirst(), index);
                    double score = segmentLookScore(anchor, candidate.neighbor(), horizontalLook);
                    if (score > bestScore) {
                        best = candidate;
                        bestScore = score;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Scores the unit horizontal direction from the anchor to the neighbor by its dot product with
     * the look. E.g. with the anchor at (0,0,0), the neighbor at (3,5,0) and the look due east
     * (1,0,0), the direction is (1,0,0) and the score is 1. A neighbor directly above or below
     * scores -1.
     */
    private static double segmentLookScore(long anchor, long neighbor, Vec3 horizontalLook) {
        if (horizontalLook == null) {
            return 0.0D;
        }
        BlockPos anchorPos = BlockPos.of(anchor);
        BlockPos neighborPos = BlockPos.of(neighbor);
        Vec3 direction = new Vec3(
                neighborPos.getX() - anchorPos.getX(),
                0.0D,
                neighborPos.getZ() - anchorPos.getZ()
        );
        return direction.lengthSqr() < 1.0E-8D
                ? -1.0D
                : direction.normalize().dot(horizontalLook);
    }

    public ChainSelection getSelection(UUID playerId) {
        return selections.get(playerId);
    }

    /**
     * Selections are only stored for endpoints of open chains; an invalid request clears the
     * player's selection. The put result is compared with the new record so the data is only
     * marked dirty when something changed.
     */
    public void setSelection(UUID playerId, UUID chainId, long anchor) {
        if (chainId == null || !isEndpoint(chainId, anchor)) {
            if (selections.remove(playerId) != null) {
                setDirty();
            }
            return;
        }
        ChainSelection updated = new ChainSelection(chainId, anchor);
        if (!updated.equals(selections.put(playerId, updated))) {
            setDirty();
        }
    }

    /**
     * Returns the first chain, in insertion order, that has this anchor as an open endpoint, or
     * null.
     */
    public UUID findChainAtEndpoint(long anchor) {
        for (Map.Entry<UUID, List<Long>> entry : chains.entrySet()) {
            if (isEndpoint(entry.getKey(), anchor)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Every point of a closed chain counts as interior. In an open chain only points other than
     * the first and last do, so chains of one or two points have no interior points.
     */
    public boolean isInteriorPoint(long anchor) {
        for (Map.Entry<UUID, List<Long>> entry : chains.entrySet()) {
            List<Long> points = entry.getValue();
            if (closedChains.contains(entry.getKey()) && points.contains(anchor)) {
                return true;
            }
            if (points.size() > 2
                    && points.subList(1, points.size() - 1).contains(anchor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Grows an open chain by one point at whichever end equals fromAnchor. For a single-point
     * chain both ends match and the point is appended at the end; duplicates and full chains are
     * refused.
     */
    public boolean extendChain(UUID id, long fromAnchor, long newPoint) {
        List<Long> points = chains.get(id);
        if (points == null || closedChains.contains(id)
                || points.size() >= MAX_POINTS_PER_CHAIN
                || pointCount >= MAX_POINTS_PER_LEVEL || points.contains(newPoint)) {
            return false;
        }
        if (points.getLast() == fromAnchor) {
            points.add(newPoint);
        } else if (points.getFirst() == fromAnchor) {
            points.addFirst(newPoint);
        } else {
            return false;
        }
        pointCount++;
        invalidateAnchorChunkIndex();
        setDirty();
        return true;
    }

    /**
     * Joins two distinct open chains at one endpoint of each. The first chain's id is kept and the
     * second chain is deleted.
     */
    public boolean connectChains(UUID firstId, long firstAnchor, UUID secondId, long secondAnchor) {
        if (firstId.equals(secondId)) {
            return false;
        }
        List<Long> first = chains.get(firstId);
        List<Long> second = chains.get(secondId);
        if (first == null || second == null || first.isEmpty() || second.isEmpty()
                || closedChains.contains(firstId) || closedChains.contains(secondId)
                || !isEndpoint(firstId, firstAnchor) || !isEndpoint(secondId, secondAnchor)
                || first.size() + second.size() > MAX_POINTS_PER_CHAIN) {
            return false;
        }

        // The first chain is oriented to end at firstAnchor and the second to start at
        // secondAnchor. E.g. [A,B,C] joined at C with [D,E] joined at D gives [A,B,C,D,E], while
        // joining at A instead gives [C,B,A,D,E].
        List<Long> merged = new ArrayList<>(first.size() + second.size());
        appendTowardsAnchor(merged, first, firstAnchor);
        appendFromAnchor(merged, second, secondAnchor);
        chains.put(firstId, merged);
        chains.remove(secondId);
        // Curves and lifts on both chains are discarded, since their segments and distances refer
        // to the old layouts.
        curves.remove(firstId);
        curves.remove(secondId);
        removeChainLiftsForTrack(firstId);
        removeChainLiftsForTrack(secondId);
        // Any player who had selected either chain is moved to the merged chain's last point,
        // which is still an open endpoint.
        selections.replaceAll((playerId, selection) -> selection.chainId().equals(firstId)
                || selection.chainId().equals(secondId)
                ? new ChainSelection(firstId, merged.getLast())
                : selection);
        invalidateAnchorChunkIndex();
        setDirty();
        return true;
    }

    /**
     * Copies points so that anchor comes first: forward if anchor is the first point, reversed
     * otherwise.
     */
    private static void appendFromAnchor(List<Long> output, List<Long> points, long anchor) {
        boolean fromFirst = points.getFirst() == anchor;
        if (fromFirst) {
            for (int index = 0; index < points.size(); index++) {
                output.add(points.get(index));
            }
        } else {
            for (int index = points.size() - 1; index >= 0; index--) {
                output.add(points.get(index));
            }
        }
    }

    /**
     * Copies points so that anchor comes last: as is if anchor is the last point, reversed
     * otherwise.
     */
    private static void appendTowardsAnchor(List<Long> output, List<Long> points, long anchor) {
        boolean towardsLast = points.getLast() == anchor;
        if (towardsLast) {
            output.addAll(points);
        } else {
            for (int index = points.size() - 1; index >= 0; index--) {
                output.add(points.get(index));
            }
        }
    }

    /**
     * Closed chains have no endpoints, so this is false for every point of a loop.
     */
    public boolean isEndpoint(UUID id, long point) {
        List<Long> points = chains.get(id);
        return points != null && !points.isEmpty()
                && !closedChains.contains(id)
                && (points.getFirst() == point || points.getLast() == point);
    }

    public boolean isClosed(UUID id) {
        return closedChains.contains(id);
    }

    /**
     * Turns an open chain of at least three points into a loop. The two anchors must be its
     * distinct first and last points, given in either order. After this the closing segment can
     * carry a curve, and the chain's selections are dropped because it no longer has endpoints.
     */
    public boolean closeChain(UUID id, long selectedEndpoint, long closingEndpoint) {
        List<Long> points = chains.get(id);
        if (points == null || points.size() < 3 || !isEndpoint(id, selectedEndpoint)
                || !isEndpoint(id, closingEndpoint) || selectedEndpoint == closingEndpoint
                || !((points.getFirst() == selectedEndpoint
                && points.getLast() == closingEndpoint)
                || (points.getLast() == selectedEndpoint
                && points.getFirst() == closingEndpoint))) {
            return false;
        }
        closedChains.add(id);
        selections.entrySet().removeIf(entry -> entry.getValue().chainId().equals(id));
        setDirty();
        return true;
    }

    /**
     * Removes an anchor from every chain that contains it and returns whether any chain changed.
     * Iterating over a copy of the entries lets the loop delete and insert chains. For each chain,
     * lifts whose start and span avoid the anchor are saved first and then reattached to the
     * remaining pieces.
     */
    public boolean removeAnchor(BlockPos anchor) {
        long packedAnchor = anchor.asLong();
        boolean changed = false;
        List<Map.Entry<UUID, List<Long>>> snapshot = new ArrayList<>(chains.entrySet());
        for (Map.Entry<UUID, List<Long>> entry : snapshot) {
            List<Long> points = entry.getValue();
            if (!points.contains(packedAnchor)) {
                continue;
            }
            changed = true;
            // The old path is built before any change so lift ends can be stored as world points
            // and matched on the new layout.
            TobogganTrack.TrackPath oldPath = TobogganTrack.create(
                    entry.getKey(), points, closedChains.contains(entry.getKey()),
                    getCurves(entry.getKey()));
            List<PreservedChainLift> preservedLifts =
                    snapshotUnaffectedChainLifts(entry.getKey(), packedAnchor, oldPath);
            removeChainLiftsForTrack(entry.getKey());

            // A loop that loses a point is opened up into one chain that starts right after the
            // removed point. E.g. [A,B,C,D] losing B becomes [C,D,A], whose ends are B's former
            // neighbors. The id is kept, and curves and the closed flag are cleared.
            if (closedChains.contains(entry.getKey())) {
                int removedIndex = points.indexOf(packedAnchor);
                List<Long> remaining = new ArrayList<>(points.size() - 1);
                for (int offset = 1; offset < points.size(); offset++) {
                    remaining.add(points.get((removedIndex + offset) % points.size()));
                }
                chains.put(entry.getKey(), remaining);
                curves.remove(entry.getKey());
                closedChains.remove(entry.getKey());
                selections.entrySet().removeIf(
                        selection -> selection.getValue().chainId().equals(entry.getKey()));
                pointCount--;
                restorePreservedChainLifts(preservedLifts, List.of(entry.getKey()));
                continue;
            }

            // An open chain is cut at the removed anchor into runs, and runs of fewer than two
            // points are dropped. E.g. [A,B,X,C,D,E] losing X yields [A,B] and [C,D,E], while
            // [A,X,C,D] yields only [C,D].
            List<List<Long>> remainingRuns = new ArrayList<>();
            List<Long> run = new ArrayList<>();
            for (long point : points) {
                if (point == packedAnchor) {
                    if (run.size() >= 2) {
                        remainingRuns.add(run);
                    }
                    run = new ArrayList<>();
                } else {
                    run.add(point);
                }
            }
            if (run.size() >= 2) {
                remainingRuns.add(run);
            }

            chains.remove(entry.getKey());
            curves.remove(entry.getKey());
            closedChains.remove(entry.getKey());
            selections.entrySet().removeIf(
                    selection -> selection.getValue().chainId().equals(entry.getKey()));
            // The whole old size is subtracted here and each surviving run adds its size back, so
            // pointCount stays equal to the sum of the stored lists.
            pointCount -= points.size();

            // The first surviving run keeps the original id and later runs get new random ids.
            // Once a limit is hit, the remaining runs are dropped.
            boolean useOriginalId = true;
            List<UUID> replacementIds = new ArrayList<>();
            for (List<Long> remaining : remainingRuns) {
                if (chains.size() >= MAX_CHAINS
                        || pointCount + remaining.size() > MAX_POINTS_PER_LEVEL) {
                    break;
                }
                UUID id = useOriginalId ? entry.getKey() : UUID.randomUUID();
                chains.put(id, remaining);
                pointCount += remaining.size();
                replacementIds.add(id);
                useOriginalId = false;
            }
            restorePreservedChainLifts(preservedLifts, replacementIds);
        }
        if (changed) {
            invalidateAnchorChunkIndex();
            setDirty();
        }
        return changed;
    }

    /**
     * Selects the lifts on this track that can survive the removal: their start anchor is not the
     * removed one and their span does not cover the removed anchor's distance. Each is paired with
     * the world point of its end so it can be re-placed on a new path.
     */
    private List<PreservedChainLift> snapshotUnaffectedChainLifts(
            UUID trackId, long removedAnchor, TobogganTrack.TrackPath oldPath) {
        if (oldPath == null) {
            return List.of();
        }
        List<PreservedChainLift> retained = new ArrayList<>();
        for (TobogganTrackPayload.ChainLift lift : chainLifts.values()) {
            if (lift.trackId().equals(trackId)
                    && lift.startAnchor() != removedAnchor
                    && !liftContainsDistance(oldPath, lift,
                    oldPath.distanceAtAnchor(removedAnchor))) {
                double endDistance = normalizeLiftDistance(oldPath, lift.endDistance());
                retained.add(new PreservedChainLift(lift, oldPath.pointAt(endDistance)));
            }
        }
        return List.copyOf(retained);
    }

    /**
     * Same span test as findChainLiftDrive, with a 1.0E-6 tolerance at both ends of an open range
     * so a distance exactly on an end counts as inside.
     */
    private static boolean liftContainsDistance(
            TobogganTrack.TrackPath path,
            TobogganTrackPayload.ChainLift lift,
            double distance
    ) {
        double start = path.distanceAtAnchor(lift.startAnchor());
        double end = normalizeLiftDistance(path, lift.endDistance());
        if (!path.closed()) {
            return distance >= Math.min(start, end) - 1.0E-6D
                    && distance <= Math.max(start, end) + 1.0E-6D;
        }
        double offset = cyclicLiftDistance(path.length(),
                lift.forward() ? distance - start : start - distance);
        double length = cyclicLiftDistance(path.length(),
                lift.forward() ? end - start : start - end);
        return offset <= length + 1.0E-6D;
    }

    /**
     * Reattaches each saved lift to the first replacement chain that holds its start anchor and
     * whose nearest point to the saved end lies within 1.5 blocks (squared distance 2.25). The end
     * distance is recomputed on the new path; lifts that match no chain stay removed.
     */
    private void restorePreservedChainLifts(
            List<PreservedChainLift> preserved, List<UUID> replacementIds) {
        for (PreservedChainLift saved : preserved) {
            for (UUID replacementId : replacementIds) {
                List<Long> replacementPoints = chains.get(replacementId);
                if (replacementPoints == null
                        || !replacementPoints.contains(saved.lift().startAnchor())) {
                    continue;
                }
                TobogganTrack.TrackPath replacementPath = TobogganTrack.create(
                        replacementId, replacementPoints, closedChains.contains(replacementId),
                        getCurves(replacementId));
                if (replacementPath == null) {
                    continue;
                }
                double endDistance = replacementPath.closestDistanceTo(saved.endPoint());
                if (replacementPath.pointAt(endDistance)
                        .distanceToSqr(saved.endPoint()) > 2.25D) {
                    continue;
                }
                TobogganTrackPayload.ChainLift lift = saved.lift();
                chainLifts.put(lift.id(), new TobogganTrackPayload.ChainLift(
                        lift.id(), replacementId, lift.startAnchor(), endDistance,
                        lift.forward(), lift.motorAnchor(), lift.driveAxis()));
                invalidateLiftMotorChunkIndex();
                break;
            }
        }
    }

    /**
     * Deletes a chain and everything that refers to it: points from the total, closed flag,
     * curves, lifts, lift selections and player selections. An unknown id does nothing.
     */
    public void removeChain(UUID id) {
        List<Long> removed = chains.remove(id);
        if (removed != null) {
            pointCount -= removed.size();
            closedChains.remove(id);
            curves.remove(id);
            removeChainLiftsForTrack(id);
            selections.entrySet().removeIf(entry -> entry.getValue().chainId().equals(id));
            invalidateAnchorChunkIndex();
            setDirty();
        }
    }

    /**
     * Deletes a chain that never got past its first point, and reports whether it did.
     */
    public boolean removeIfOnlyStartPoint(UUID id) {
        List<Long> points = chains.get(id);
        if (points != null && points.size() == 1) {
            removeChain(id);
            return true;
        }
        return false;
    }

    /**
     * Curves are passed through getCurves, so clients only receive curves on existing segments.
     */
    public List<TobogganTrackPayload.TrackChain> snapshot() {
        List<TobogganTrackPayload.TrackChain> result = new ArrayList<>(chains.size());
        chains.forEach((id, points) -> result.add(
                new TobogganTrackPayload.TrackChain(
                        id, points, closedChains.contains(id), getCurves(id))));
        return List.copyOf(result);
    }

    /**
     * Sends the full track and lift state to every player in this level's dimension; syncTo sends
     * the same payload to one player.
     */
    public void sync(ServerLevel level) {
        PacketDistributor.sendToPlayersInDimension(level,
                new TobogganTrackPayload(
                        level.dimension().location(), snapshot(), getChainLifts()));
    }

    public void syncTo(ServerPlayer player, ServerLevel level) {
        PacketDistributor.sendToPlayer(player,
                new TobogganTrackPayload(
                        level.dimension().location(), snapshot(), getChainLifts()));
    }

    /**
     * Writes chains, selections, lifts, parked sleds and active sled chunks. Pending lift
     * selections and the chunk indexes are not stored; the indexes are rebuilt lazily after load.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag entries = new ListTag();
        chains.forEach((id, points) -> {
            CompoundTag chainTag = new CompoundTag();
            chainTag.putUUID("Id", id);
            chainTag.putLongArray("Points",
                    points.stream().mapToLong(Long::longValue).toArray());
            chainTag.putBoolean("Closed", closedChains.contains(id));
            ListTag curveEntries = new ListTag();
            for (TobogganTrackPayload.SegmentCurve curve : getCurves(id)) {
                CompoundTag curveTag = new CompoundTag();
                curveTag.putLong("From", curve.from());
                curveTag.putLong("To", curve.to());
                curveTag.putDouble("StartX", curve.startX());
                curveTag.putDouble("StartY", curve.startY());
                curveTag.putDouble("StartZ", curve.startZ());
                curveTag.putDouble("EndX", curve.endX());
                curveTag.putDouble("EndY", curve.endY());
                curveTag.putDouble("EndZ", curve.endZ());
                curveEntries.add(curveTag);
            }
            chainTag.put("Curves", curveEntries);
            entries.add(chainTag);
        });
        tag.put("Chains", entries);
        ListTag selectionEntries = new ListTag();
        selections.forEach((playerId, selection) -> {
            CompoundTag selectionTag = new CompoundTag();
            selectionTag.putUUID("Player", playerId);
            selectionTag.putUUID("Chain", selection.chainId());
            selectionTag.putLong("Anchor", selection.anchor());
            selectionEntries.add(selectionTag);
        });
        tag.put("Selections", selectionEntries);
        ListTag liftEntries = new ListTag();
        for (TobogganTrackPayload.ChainLift lift : getChainLifts()) {
            CompoundTag liftTag = new CompoundTag();
            liftTag.putUUID("Id", lift.id());
            liftTag.putUUID("Track", lift.trackId());
            liftTag.putLong("Start", lift.startAnchor());
            liftTag.putDouble("EndDistance", lift.endDistance());
            liftTag.putBoolean("Forward", lift.forward());
            liftTag.putLong("Motor", lift.motorAnchor());
            liftTag.putString("Axis", lift.driveAxis().name());
            liftEntries.add(liftTag);
        }
        tag.put("ChainLifts", liftEntries);
        // Both flags are written as true so a later load skips the lift axis rewrites.
        tag.putBoolean("ChainLiftAxesAcrossRail", true);
        tag.putBoolean("ChainLiftMotorPerpendicularAxes", true);
        ListTag parkedEntries = new ListTag();
        parkedSleds.forEach((position, sled) -> {
            CompoundTag parkedTag = new CompoundTag();
            parkedTag.putLong("Position", position);
            parkedTag.putUUID("Track", sled.trackId());
            parkedTag.putDouble("Distance", sled.distance());
            parkedTag.putDouble("Speed", sled.speed());
            parkedTag.putInt("BrakePercent", sled.brakePercent());
            parkedTag.putInt("FacingDirection", sled.facingDirection());
            parkedTag.putBoolean("LegacyModel", sled.legacyModel());
            parkedTag.putLong("SimulationTick", sled.simulationTick());
            parkedEntries.add(parkedTag);
        });
        tag.put("ParkedSleds", parkedEntries);
        ListTag activeEntries = new ListTag();
        activeSledChunks.forEach((id, chunk) -> {
            CompoundTag activeTag = new CompoundTag();
            activeTag.putUUID("Id", id);
            activeTag.putLong("Chunk", chunk);
            activeEntries.add(activeTag);
        });
        tag.put("ActiveSledChunks", activeEntries);
        return tag;
    }

    /**
     * An open endpoint a player has selected on a chain.
     */
    public record ChainSelection(UUID chainId, long anchor) {
    }

    public record ChainLiftSelection(UUID trackId, long anchor) {
    }

    /**
     * facingDirection is always -1 or 1 when created through parkSled or load; simulationTick is
     * Long.MIN_VALUE when none was stored.
     */
    public record ParkedSled(UUID trackId, double distance, double speed, int brakePercent,
                             int facingDirection, boolean legacyModel, long simulationTick) {
    }

    /**
     * direction is 1.0 or -1.0, the sign along the path distance in which the lift pushes.
     */
    public record ChainLiftDrive(TobogganTrackPayload.ChainLift lift,
                                 float motorSpeed,
                                 double direction) {
    }

    /**
     * anchor is the queried point, neighbor the other end of the chosen segment, and segmentIndex
     * the index of the segment's lower point.
     */
    public record SegmentSelection(
            UUID chainId, long anchor, long neighbor, int segmentIndex) {
    }

    /**
     * Holds a lift while its chain is rebuilt, with its end as a world point rather than a path
     * distance.
     */
    private record PreservedChainLift(TobogganTrackPayload.ChainLift lift, Vec3 endPoint) {
    }
}
