// Stand-in for Minecraft's SnowLayerBlock (net.minecraft.world.level.block): 1..8 layers of snow, stackable by placing more.
package net.minecraft.world.level.block;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Minecraft's snow layers also melt on random ticks in bright light; this stub has no tick
 * behaviour.
 */
public class SnowLayerBlock extends Block {
    public static final IntegerProperty LAYERS = BlockStateProperties.LAYERS;
    protected static final VoxelShape[] SHAPE_BY_LAYER = new VoxelShape[9];
    static { SHAPE_BY_LAYER[0] = Shapes.empty(); for (int i = 1; i <= 8; i++) SHAPE_BY_LAYER[i] = Block.box(0, 0, 0, 16, i * 2, 16); }

    public SnowLayerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LAYERS, 1));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(LAYERS); }
    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return SHAPE_BY_LAYER[state.getValue(LAYERS)]; }
    @Override protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return SHAPE_BY_LAYER[state.getValue(LAYERS) - 1]; }
    /**
     * Minecraft first checks the block tags for surfaces snow can or cannot lie on; this stub
     * skips both tags and decides only by a sturdy top face or a full 8-layer snow block below.
     */
    @Override protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockState below = level.getBlockState(pos.below());
        return !below.isAir() && (below.getBlock() instanceof SnowLayerBlock ? below.getValue(LAYERS) == 8 : below.isFaceSturdy(level, pos.below(), Direction.UP));
    }
    @Override protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return !state.canSurvive(level, pos) ? Blocks.AIR.defaultBlockState() : state;
    }
    @Override protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        int layers = state.getValue(LAYERS);
        if (!context.getItemInHand().is(asItem()) || layers >= 8) return layers == 1;
        return !context.replacingClickedOnBlock() || context.getClickedFace() == Direction.UP;
    }
    @Override @Nullable public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState here = context.getLevel().getBlockState(context.getClickedPos());
        if (here.is(this)) return here.setValue(LAYERS, Math.min(8, here.getValue(LAYERS) + 1));
        return super.getStateForPlacement(context);
    }
}
