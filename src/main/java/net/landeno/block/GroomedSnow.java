/*
 * Static helpers that treat vanilla snow and groomed snow alike: counting layers, converting a
 * snow state to its groomed form along a horizontal axis, and rotating that axis.
 */
package net.landeno.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import org.jetbrains.annotations.Nullable;

public final class GroomedSnow {

    private GroomedSnow() {
    }

    public static int layers(BlockState state) {
        if (state.getBlock() instanceof SnowLayerBlock)
            return state.getValue(SnowLayerBlock.LAYERS);
        // Full snow blocks, vanilla or groomed, count as the maximum of 8 layers.
        if (state.is(Blocks.SNOW_BLOCK) || state.getBlock() instanceof GroomedSnowBlock)
            return 8;
        return 0;
    }

    /**
     * Returns null when nothing would change; for example, vanilla snow with 3 layers and axis X
     * becomes groomed snow with 3 layers along X.
     */
    public static @Nullable BlockState groom(BlockState state, Direction.Axis axis) {
        if (state.is(Blocks.SNOW))
            return ModBlocks.GROOMED_SNOW.get().defaultBlockState()
                .setValue(SnowLayerBlock.LAYERS, state.getValue(SnowLayerBlock.LAYERS))
                .setValue(GroomedSnowLayerBlock.AXIS, axis);
        if (state.is(Blocks.SNOW_BLOCK))
            return ModBlocks.GROOMED_SNOW_BLOCK.get().defaultBlockState().setValue(GroomedSnowBlock.AXIS, axis);
        // Already-groomed states only need their axis changed, and only if it differs.
        if (state.getBlock() instanceof GroomedSnowLayerBlock && state.getValue(GroomedSnowLayerBlock.AXIS) != axis)
            return state.setValue(GroomedSnowLayerBlock.AXIS, axis);
        if (state.getBlock() instanceof GroomedSnowBlock && state.getValue(GroomedSnowBlock.AXIS) != axis)
            return state.setValue(GroomedSnowBlock.AXIS, axis);
        return null;
    }

    static BlockState rotateAxis(BlockState state, EnumProperty<Direction.Axis> axis, Rotation rotation) {
        return switch (rotation) {
            // Quarter turns swap X and Z; any other rotation leaves a horizontal axis unchanged.
            case CLOCKWISE_90, COUNTERCLOCKWISE_90 -> state.setValue(axis,
                state.getValue(axis) == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
            default -> state;
        };
    }
}
