// Stand-in for Create's KineticBlockEntity (com.simibubi.create.content.kinetics.base): speed, its source, propagation hooks.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * No kinetic network, stress or capacity is kept here, unlike Create; speed and source are the
 * whole state.
 */
public class KineticBlockEntity extends SmartBlockEntity implements IHaveGoggleInformation {
    protected float speed;
    protected @Nullable BlockPos source;
    /** Set when the connections changed: the next server tick attaches this entity to the network again. */
    protected boolean updateSpeed = true;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void initialize() {
        updateSpeed = true;
        super.initialize();
    }

    @Override
    public void tick() {
        super.tick();
        if (level != null && !level.isClientSide() && updateSpeed)
            attachKinetics();
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getGeneratedSpeed() {
        return 0;
    }

    /** A generator keeps its own speed; nothing propagates into it. */
    public boolean isSource() {
        return false;
    }

    public boolean hasSource() {
        return source != null;
    }

    public @Nullable BlockPos getSource() {
        return source;
    }

    public void setSource(@Nullable BlockPos source) {
        this.source = source == null ? null : source.immutable();
    }

    public void onSpeedChanged(float previousSpeed) {
    }

    /**
     * Always false in this stub; Create reports whether the network's stress exceeds its capacity.
     */
    public boolean isOverStressed() {
        return false;
    }

    public void attachKinetics() {
        updateSpeed = false;
        RotationPropagator.handleAdded(level, worldPosition, this);
    }

    public void detachKinetics() {
        RotationPropagator.handleRemoved(level, worldPosition, this);
    }

    /** Positions rotation may pass to besides the six neighbours already in the list. */
    public List<BlockPos> addPropagationLocations(IRotate block, BlockState state, List<BlockPos> neighbours) {
        return neighbours;
    }

    /** A custom ratio to target; 0 leaves it to the shaft rule (connected shafts turn 1:1). */
    public float propagateRotationTo(KineticBlockEntity target, BlockState stateFrom, BlockState stateTo, BlockPos diff,
            boolean connectedViaAxes, boolean connectedViaCogs) {
        return 0;
    }

    @Override
    protected void remove() {
        if (level != null && !level.isClientSide())
            detachKinetics();
        super.remove();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putFloat("Speed", speed);
        if (source != null)
            tag.putLong("Source", source.asLong());
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        float previous = speed;
        speed = tag.getFloat("Speed");
        source = tag.contains("Source") ? BlockPos.of(tag.getLong("Source")) : null;
        super.read(tag, registries, clientPacket);
        if (clientPacket && previous != speed)
            onSpeedChanged(previous);
    }

    @Override
    public boolean addToGoggleTooltip(List<net.minecraft.network.chat.Component> tooltip, boolean isPlayerSneaking) {
        // Create adds stress information for goggles here; this stub adds none and returns false.
        return false;
    }
}
