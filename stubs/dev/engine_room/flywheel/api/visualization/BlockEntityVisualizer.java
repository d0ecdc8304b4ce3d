// Stand-in for Flywheel's BlockEntityVisualizer (dev.engine_room.flywheel.api.visualization): makes a block entity's visual.
package dev.engine_room.flywheel.api.visualization;

import dev.engine_room.flywheel.api.visual.BlockEntityVisual;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityVisualizer<T extends BlockEntity> {
    BlockEntityVisual<? super T> createVisual(VisualizationContext ctx, T blockEntity, float partialTick);
}
