// Stand-in for Create's GeneratingKineticBlockEntity (com.simibubi.create.content.kinetics.base): a speed source.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.content.kinetics.RotationPropagator;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class GeneratingKineticBlockEntity extends KineticBlockEntity {
    public GeneratingKineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public boolean isSource() {
        return true;
    }

    /** Takes the generated speed and passes it on (or stops what this source drove). */
    public void updateGeneratedRotation() {
        if (level == null || level.isClientSide())
            return;
        RotationPropagator.handleAdded(level, worldPosition, this);
    }
}
