/*
 * Kinetic block entity for the track anchor that stores a single chain lift flag, which the
 * block's hasShaftTowards reads to decide whether a shaft connects. The flag changes through
 * setChainLiftMotor, passes through write and read for both saving and client sync, and the entity
 * adds no Create behaviours.
 */
package net.landeno.block;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class TobogganTrackAnchorBlockEntity extends KineticBlockEntity {
    private boolean chainLiftMotor;

    public TobogganTrackAnchorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public boolean isChainLiftMotor() {
        return chainLiftMotor;
    }

    public void setChainLiftMotor(boolean chainLiftMotor) {
        // Returning early when nothing changed avoids a redundant save mark and resync.
        if (this.chainLiftMotor == chainLiftMotor) {
            return;
        }

        this.chainLiftMotor = chainLiftMotor;
        setChanged();

        // setChanged runs on either side, but only the server pushes the new value to clients,
        // through sendData and a full block update.
        if (level != null && !level.isClientSide()) {
            sendData();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    public AABB getRenderBoundingBox() {
        // A box 3.5 blocks wide on X and Z and 2 high, centred on the block.
        return new AABB(worldPosition).inflate(1.25D, 0.5D, 1.25D);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // The same key serves saves and client packets, since both go through write and read.
        tag.putBoolean("ChainLiftMotor", chainLiftMotor);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Data without the key loads as false, meaning not a motor.
        chainLiftMotor = tag.getBoolean("ChainLiftMotor");
    }
}
