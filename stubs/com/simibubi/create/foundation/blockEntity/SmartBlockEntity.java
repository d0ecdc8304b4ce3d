// Stand-in for Create's SmartBlockEntity (com.simibubi.create.foundation.blockEntity): runs its behaviours, syncs by sendData.
package com.simibubi.create.foundation.blockEntity;

import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public abstract class SmartBlockEntity extends BlockEntity {
    private final Map<BehaviourType<?>, BlockEntityBehaviour> behaviours = new LinkedHashMap<>();
    private boolean initialized;
    private boolean chunkUnloaded;
    private boolean unloaded;
    /**
     * This stub has no setter, unlike Create's setLazyTickRate, so the rate stays 10 and lazyTick
     * runs once every 11 ticks.
     */
    private int lazyTickRate = 10;
    private int lazyTickCounter = 10;

    public SmartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        List<BlockEntityBehaviour> list = new ArrayList<>();
        addBehaviours(list);
        list.forEach(b -> behaviours.put(b.getType(), b));
    }

    public abstract void addBehaviours(List<BlockEntityBehaviour> behaviours);

    /** Called by the ticker every tick on both sides; the first tick with a level initializes. */
    public void tick() {
        if (!initialized && hasLevel()) {
            initialize();
            initialized = true;
        }
        if (lazyTickCounter-- <= 0) {
            lazyTickCounter = lazyTickRate;
            lazyTick();
        }
        forEachBehaviour(BlockEntityBehaviour::tick);
    }

    public void initialize() {
        forEachBehaviour(BlockEntityBehaviour::initialize);
        lazyTick();
    }

    public void lazyTick() {
    }

    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        forEachBehaviour(b -> b.write(tag, registries, clientPacket));
    }

    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        forEachBehaviour(b -> b.read(tag, registries, clientPacket));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        write(tag, registries, false);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        read(tag, registries, false);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        write(tag, registries, true);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        read(tag, registries, true);
    }

    /** Server side: hands the state and this entity's update tag to the clients (read there with clientPacket true). */
    public void sendData() {
        // This stub has no getUpdatePacket override, unlike Create, whose block entities return a
        // data packet so clients read the write output with clientPacket true.
        if (level != null && !level.isClientSide() && !isRemoved())
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), 2 | 4 | 16);
    }

    /** This stand-in's chunks keep their block entities: one loaded again starts afresh on its next tick. */
    @Override
    public void onLoad() {
        super.onLoad();
        if (chunkUnloaded) {
            chunkUnloaded = false;
            unloaded = false;
            initialized = false;
        }
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        chunkUnloaded = true;
        invalidate();
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (!chunkUnloaded && !unloaded)
            remove();
        invalidate();
    }

    /** The block entity is gone for good (not a chunk unload). */
    protected void remove() {
    }

    private void invalidate() {
        if (unloaded)
            return;
        unloaded = true;
        forEachBehaviour(BlockEntityBehaviour::unload);
    }

    public boolean isChunkUnloaded() {
        return chunkUnloaded;
    }

    public AABB getRenderBoundingBox() {
        return new AABB(worldPosition);
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntityBehaviour> T getBehaviour(BehaviourType<T> type) {
        return (T) behaviours.get(type);
    }

    public void forEachBehaviour(Consumer<BlockEntityBehaviour> action) {
        List.copyOf(behaviours.values()).forEach(action);
    }
}
