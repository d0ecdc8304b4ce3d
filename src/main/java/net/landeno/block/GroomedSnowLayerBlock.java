package net.landeno.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Snow layers groomed along a horizontal axis. It keeps every snow layer behaviour, defaults to Z
 * and picks as ordinary snow.
 */
public class GroomedSnowLayerBlock extends SnowLayerBlock {

    /**
     * Horizontal only, so the value is X or Z.
     */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    public GroomedSnowLayerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Starts from the snow layer default, so LAYERS keeps that value and only AXIS is set
        // here.
        registerDefaultState(defaultBlockState().setValue(AXIS, Direction.Axis.Z));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The snow layer block adds LAYERS.
        super.createBlockStateDefinition(builder);
        builder.add(AXIS);
    }

    /**
     * Only rotation is overridden. A mirror leaves a horizontal axis unchanged, so the inherited
     * mirror fits.
     */
    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return GroomedSnow.rotateAxis(state, AXIS, rotation);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // There is no groomed item, so pick-block gives ordinary snow layers.
        return new ItemStack(Items.SNOW);
    }
}
