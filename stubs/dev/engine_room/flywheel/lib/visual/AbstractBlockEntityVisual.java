// Stand-in for Flywheel's AbstractBlockEntityVisual (dev.engine_room.flywheel.lib.visual): a block entity's visual.
package dev.engine_room.flywheel.lib.visual;

import dev.engine_room.flywheel.api.visual.BlockEntityVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.FlatLit;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractBlockEntityVisual<T extends BlockEntity> extends AbstractVisual implements BlockEntityVisual<T> {
    /** Full brightness, packed as block and sky light 15. */
    public static final int FULL_BRIGHT = 0xF000F0;

    protected final T blockEntity;
    protected final BlockPos pos;
    protected final BlockPos visualPos;
    protected final BlockState blockState;

    public AbstractBlockEntityVisual(VisualizationContext ctx, T blockEntity, float partialTick) {
        super(ctx, blockEntity.getLevel(), partialTick);
        this.blockEntity = blockEntity;
        this.pos = blockEntity.getBlockPos();
        this.blockState = blockEntity.getBlockState();
        this.visualPos = pos.subtract(ctx.renderOrigin());
    }

    public BlockPos getVisualPosition() {
        return visualPos;
    }

    public void updateLight(float partialTick) {
    }

    /** No light engine here: instances get full brightness. */
    protected void relight(FlatLit... instances) {
        // Flywheel's relight reads the level's light at the block position instead of a fixed
        // value.
        relight(FULL_BRIGHT, instances);
    }

    protected void relight(int packedLight, FlatLit... instances) {
        for (FlatLit instance : instances)
            if (instance != null)
                instance.light(packedLight).setChanged();
    }
}
