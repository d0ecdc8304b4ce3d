/*
 * A sensor bound to a fixed point on one side of a cable between two wheels, found through a
 * static per-level registry of loaded sensors. When a gondola moves, checkPassingGondola tests
 * every registered sensor on that cable. Each sensor computes its cable point with GondolaTrack
 * and triggers its block when a gondola first comes within 0.4 blocks. It remembers each gondola's
 * ID so a gondola that stays near the point does not trigger again. Sensors register on load or
 * configure and unregister on chunk unload or removal; the entity also holds the pulse deadline
 * used by GondolaSensorBlock.
 */
package net.landeno.block;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class GondolaSensorBlockEntity extends SmartBlockEntity {

    /**
     * Squared so it can be compared with distanceToSqr directly; the radius is 0.4 blocks.
     */
    private static final double DETECTION_RADIUS_SQR = 0.4 * 0.4;
    /**
     * A gondola not seen for more than this many ticks is forgotten, so its next arrival triggers
     * again.
     */
    private static final int EXIT_FORGET_TICKS = 2;
    /**
     * Weak keys do not keep a level alive on their own; the synchronized wrapper guards the map
     * itself.
     */
    private static final Map<ServerLevel, Set<GondolaSensorBlockEntity>> LOADED_SENSORS =
        Collections.synchronizedMap(new WeakHashMap<>());

    private @Nullable BlockPos firstWheel;
    private @Nullable BlockPos secondWheel;
    private int side;
    private double distance;
    /**
     * Gondola ID mapped to the last game tick it was seen within range.
     */
    private final Map<UUID, Long> gondolasAtSensor = new ConcurrentHashMap<>();
    /**
     * Long.MIN_VALUE means no pulse is pending, and remainingPulseTicks then returns 0.
     */
    private long poweredUntilTick = Long.MIN_VALUE;

    public GondolaSensorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public void configure(BlockPos firstWheel, BlockPos secondWheel, int side, double distance) {
        this.firstWheel = firstWheel.immutable();
        this.secondWheel = secondWheel.immutable();
        this.side = side < 0 ? -1 : 1;
        this.distance = distance;
        // Forgets previously seen gondolas so they trigger again at the new point.
        gondolasAtSensor.clear();
        setChanged();
        // Registering here lets a sensor configured after loading be found at once, and the data
        // and block update send the new link to clients, whose render box depends on it.
        if (level != null && !level.isClientSide()) {
            registerLoaded((ServerLevel) level);
            sendData();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        }
    }

    /**
     * Matches regardless of order, so a cable reported as (a, b) or (b, a) both count.
     */
    private boolean belongsTo(BlockPos first, BlockPos second) {
        return firstWheel != null && secondWheel != null
            && (firstWheel.equals(first) && secondWheel.equals(second)
                || firstWheel.equals(second) && secondWheel.equals(first));
    }

    public @Nullable Vec3 getCablePoint(Level level) {
        if (firstWheel == null || secondWheel == null
            || !(level.getBlockEntity(firstWheel) instanceof SeilbahnRadBlockEntity first)
            || !(level.getBlockEntity(secondWheel) instanceof SeilbahnRadBlockEntity second))
            return null;
        // Both wheels must name each other as connected; otherwise there is no point, which turns
        // off detection and the extended render box.
        if (!secondWheel.equals(first.getConnectedRad()) || !firstWheel.equals(second.getConnectedRad()))
            return null;
        return GondolaTrack.gondolaPointAt(firstWheel, secondWheel, side, distance, first.getSupportPositions(),
            first.getStationLength(), second.getStationLength());
    }

    private void testPassingGondola(ServerLevel level, UUID gondolaId, Vec3 gondolaPoint, long gameTime) {
        Vec3 sensorPoint = getCablePoint(level);
        // Prunes stale entries before testing; for example, a gondola last seen at tick 50 is
        // removed at tick 53, since 3 exceeds 2.
        gondolasAtSensor.entrySet().removeIf(entry -> gameTime - entry.getValue() > EXIT_FORGET_TICKS);
        if (sensorPoint == null || !isGondolaAtSensor(sensorPoint, gondolaPoint)) {
            // A gondola out of range, or a broken cable, is forgotten at once so that re-entering
            // triggers again.
            gondolasAtSensor.remove(gondolaId);
            return;
        }

        // put returns null only for a gondola not already tracked, so each entry triggers once and
        // later calls only refresh its tick.
        if (gondolasAtSensor.put(gondolaId, gameTime) == null)
            GondolaSensorBlock.trigger(level, worldPosition);
    }

    private static boolean isGondolaAtSensor(Vec3 sensorPoint, Vec3 cableAnchor) {
        return sensorPoint.distanceToSqr(cableAnchor) <= DETECTION_RADIUS_SQR;
    }

    public static void checkPassingGondola(ServerLevel level, BlockPos firstWheel, BlockPos secondWheel, UUID gondolaId,
            Vec3 gondolaPoint) {
        long gameTime = level.getGameTime();
        Set<GondolaSensorBlockEntity> sensors = LOADED_SENSORS.get(level);
        if (sensors == null)
            return;
        // Iterates a snapshot so sensors that register or unregister during a trigger do not
        // disturb the loop.
        for (GondolaSensorBlockEntity sensor : Set.copyOf(sensors))
            if (!sensor.isRemoved() && sensor.belongsTo(firstWheel, secondWheel))
                sensor.testPassingGondola(level, gondolaId, gondolaPoint, gameTime);
    }

    public void beginPulse(long gameTime) {
        // Taking the max means a new trigger never cuts short a pulse that would run longer.
        poweredUntilTick = Math.max(poweredUntilTick, gameTime + GondolaSensorBlock.PULSE_TICKS);
    }

    public int remainingPulseTicks(long gameTime) {
        long remaining = poweredUntilTick - gameTime;
        if (remaining <= 0)
            return 0;
        // Clamps before the cast so a very distant deadline cannot overflow int.
        return (int) Math.min(Integer.MAX_VALUE, remaining);
    }

    public void finishPulse() {
        poweredUntilTick = Long.MIN_VALUE;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel serverLevel)
            registerLoaded(serverLevel);
    }

    private void registerLoaded(ServerLevel level) {
        // A concurrent set created from ConcurrentHashMap lets sensors be added or removed while
        // others are looked up.
        LOADED_SENSORS.computeIfAbsent(level, ignored -> Collections.newSetFromMap(new ConcurrentHashMap<>()))
            .add(this);
    }

    private void unregisterLoaded() {
        if (!(level instanceof ServerLevel serverLevel))
            return;
        Set<GondolaSensorBlockEntity> sensors = LOADED_SENSORS.get(serverLevel);
        if (sensors == null)
            return;
        sensors.remove(this);
        // Drops a level's empty set so the map holds no leftover entries.
        if (sensors.isEmpty())
            LOADED_SENSORS.remove(serverLevel);
    }

    @Override
    public void onChunkUnloaded() {
        unregisterLoaded();
        super.onChunkUnloaded();
    }

    @Override
    public void remove() {
        unregisterLoaded();
        super.remove();
    }

    @Override
    public AABB getRenderBoundingBox() {
        if (level == null)
            return new AABB(worldPosition);
        Vec3 cablePoint = getCablePoint(level);
        if (cablePoint == null)
            return new AABB(worldPosition);
        // Covers the block and its cable point, plus 0.35 blocks of margin, so the render box
        // includes both.
        return new AABB(worldPosition).minmax(new AABB(cablePoint, cablePoint)).inflate(0.35);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Only the link is stored; the seen-gondola map and the pulse deadline are not part of the
        // tag.
        if (firstWheel != null && secondWheel != null) {
            tag.putLong("FirstWheel", firstWheel.asLong());
            tag.putLong("SecondWheel", secondWheel.asLong());
            tag.putInt("Side", side);
            tag.putDouble("Distance", distance);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        firstWheel = tag.contains("FirstWheel") ? BlockPos.of(tag.getLong("FirstWheel")) : null;
        secondWheel = tag.contains("SecondWheel") ? BlockPos.of(tag.getLong("SecondWheel")) : null;
        side = tag.getInt("Side");
        distance = tag.getDouble("Distance");
    }
}
