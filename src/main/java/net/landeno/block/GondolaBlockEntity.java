/*
 * Keeps a gondola's link to a cable between two wheel positions: the side it hangs on, its
 * distance along the cable, a physics-assembled flag, a one-shot placement flag and a list of
 * assembly offsets. attach sets a fresh link, and clearCopiedCableLink drops the link, motion and
 * flags. Motion is lazy: beginVirtualMotion records a speed and start tick, and each
 * advanceVirtualMotion call adds the movement for the ticks elapsed since the last call, then
 * moves the start tick forward. write and read persist the state, with optional keys for the link,
 * the motion and the offsets.
 */
package net.landeno.block;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class GondolaBlockEntity extends KineticBlockEntity {

    /**
     * attach sets both wheels together and clearCopiedCableLink clears both together; isAttached
     * and write need both to be non-null.
     */
    private @Nullable BlockPos firstWheel;
    private @Nullable BlockPos secondWheel;
    /**
     * attach stores -1 or 1 here; it is 0 only after clearCopiedCableLink or after reading a tag
     * without the key.
     */
    private int side;
    private double distance;
    private boolean physicsAssembled;
    private boolean virtualMotionActive;
    private float virtualMotionSpeed;
    /**
     * Tick up to which distance already includes the motion; advanceVirtualMotion moves it forward
     * after each update.
     */
    private long virtualMotionStartTick;
    /**
     * Empty means no offsets are recorded; setAssemblyOffsets always puts BlockPos.ZERO first.
     */
    private List<BlockPos> assemblyOffsets = List.of();
    /**
     * True from attach until consumeCableLinkAfterPlacement reads it once.
     */
    private boolean keepCableLinkAfterPlacement;

    public GondolaBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void attach(BlockPos firstWheel, BlockPos secondWheel, int side, double distance) {
        this.firstWheel = firstWheel;
        this.secondWheel = secondWheel;
        // Any negative value becomes -1, and zero or positive becomes 1; for example, a side of 0
        // is stored as 1.
        this.side = side < 0 ? -1 : 1;
        this.distance = distance;
        // A new link starts unassembled and stationary, so an old speed is never applied to the
        // new distance.
        physicsAssembled = false;
        clearVirtualMotion();
        keepCableLinkAfterPlacement = true;
        setChanged();
    }

    public boolean isAttached() {
        return firstWheel != null && secondWheel != null;
    }

    public @Nullable BlockPos getFirstWheel() {
        return firstWheel;
    }

    public @Nullable BlockPos getSecondWheel() {
        return secondWheel;
    }

    public int getSide() {
        return side;
    }

    public double getDistance() {
        return distance;
    }

    public void beginVirtualMotion(float wheelSpeed, long gameTime) {
        virtualMotionActive = true;
        virtualMotionSpeed = wheelSpeed;
        virtualMotionStartTick = gameTime;
        setChanged();
    }

    public double advanceVirtualMotion(long gameTime) {
        if (!virtualMotionActive)
            return distance;
        // A game time below the start tick gives 0 elapsed ticks, so the distance is not moved
        // backward.
        long elapsedTicks = Math.max(0, gameTime - virtualMotionStartTick);
        if (elapsedTicks > 0) {
            // For example, if signedMovementPerTick returns 0.05 and 20 ticks have elapsed,
            // distance grows by 1.0.
            distance += GondolaTrack.signedMovementPerTick(virtualMotionSpeed) * elapsedTicks;
            // Without this reset, the next call would add the same ticks again.
            virtualMotionStartTick = gameTime;
            setChanged();
        }
        return distance;
    }

    /**
     * Does not call setChanged; attach and clearCopiedCableLink mark the entity dirty after
     * calling it.
     */
    public void clearVirtualMotion() {
        virtualMotionActive = false;
        virtualMotionSpeed = 0;
        virtualMotionStartTick = 0;
    }

    public void markPhysicsAssembled() {
        physicsAssembled = true;
        setChanged();
    }

    public void clearPhysicsAssembled() {
        physicsAssembled = false;
        setChanged();
    }

    public boolean isPhysicsAssembled() {
        return physicsAssembled;
    }

    /**
     * Returns true exactly once after each attach, then false until the next attach.
     */
    public boolean consumeCableLinkAfterPlacement() {
        if (!keepCableLinkAfterPlacement)
            return false;
        keepCableLinkAfterPlacement = false;
        setChanged();
        return true;
    }

    /**
     * Resets the link, the motion and both flags, but leaves assemblyOffsets as they are.
     */
    public void clearCopiedCableLink() {
        firstWheel = null;
        secondWheel = null;
        side = 0;
        distance = 0;
        physicsAssembled = false;
        clearVirtualMotion();
        keepCableLinkAfterPlacement = false;
        setChanged();
    }

    public List<BlockPos> getAssemblyOffsets() {
        return List.copyOf(assemblyOffsets);
    }

    public void setAssemblyOffsets(List<BlockPos> offsets) {
        // LinkedHashSet keeps first-seen order and drops duplicates; with ZERO added first, an
        // input of [(1,0,0), ZERO, (1,0,0)] becomes [ZERO, (1,0,0)].
        Set<BlockPos> cleaned = new LinkedHashSet<>();
        cleaned.add(BlockPos.ZERO);
        if (offsets != null)
            for (BlockPos offset : offsets)
                if (offset != null)
                    cleaned.add(offset.immutable());
        assemblyOffsets = List.copyOf(cleaned);
        setChanged();
    }

    public void clearAssemblyOffsets() {
        // Marks the entity dirty only when the list actually changes.
        if (!assemblyOffsets.isEmpty()) {
            assemblyOffsets = List.of();
            setChanged();
        }
    }

    @Override
    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Link keys are written only for a full link; on read, the missing keys leave both wheels
        // null.
        if (firstWheel != null && secondWheel != null) {
            tag.putLong("FirstWheel", firstWheel.asLong());
            tag.putLong("SecondWheel", secondWheel.asLong());
            tag.putInt("Side", side);
            tag.putDouble("Distance", distance);
        }
        tag.putBoolean("PhysicsAssembled", physicsAssembled);
        // When motion is inactive its keys are omitted, and read then gets false, 0 and 0 from the
        // missing keys.
        if (virtualMotionActive) {
            tag.putBoolean("VirtualMotionActive", true);
            tag.putFloat("VirtualMotionSpeed", virtualMotionSpeed);
            tag.putLong("VirtualMotionStartTick", virtualMotionStartTick);
        }
        if (!assemblyOffsets.isEmpty())
            tag.putLongArray("AssemblyOffsets", assemblyOffsets.stream().mapToLong(BlockPos::asLong).toArray());
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        firstWheel = tag.contains("FirstWheel") ? BlockPos.of(tag.getLong("FirstWheel")) : null;
        secondWheel = tag.contains("SecondWheel") ? BlockPos.of(tag.getLong("SecondWheel")) : null;
        // getInt and getDouble return 0 for missing keys, so a tag without a link yields side 0
        // and distance 0.
        side = tag.getInt("Side");
        distance = tag.getDouble("Distance");
        physicsAssembled = tag.getBoolean("PhysicsAssembled");
        virtualMotionActive = tag.getBoolean("VirtualMotionActive");
        virtualMotionSpeed = tag.getFloat("VirtualMotionSpeed");
        virtualMotionStartTick = tag.getLong("VirtualMotionStartTick");
        // The offsets come back in their stored order, with ZERO still first if it was written.
        if (tag.contains("AssemblyOffsets")) {
            List<BlockPos> offsets = new ArrayList<>();
            for (long packed : tag.getLongArray("AssemblyOffsets"))
                offsets.add(BlockPos.of(packed));
            assemblyOffsets = List.copyOf(offsets);
        } else {
            assemblyOffsets = List.of();
        }
    }
}
