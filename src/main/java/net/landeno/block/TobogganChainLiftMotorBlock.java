/*
 * Defines a kinetic motor block for the toboggan chain lift, with a horizontal shaft, that uses
 * the track anchor's block entity type. Placement makes the shaft face back toward the placer. The
 * shaft's axis then sets the rotation axis reported to Create, the faces that accept shafts, and
 * which of two precomputed outline shapes is used. A wrench use is consumed with no further action
 * in this block, and other held items fall through to the default interaction. Sable physics
 * collision contexts get no collision shape, while every other context collides with the outline.
 */
package net.landeno.block;

import com.simibubi.create.AllItems;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.foundation.block.IBE;

import dev.ryanhcode.sable.api.physics.collider.SableCollisionContext;

import net.landeno.AllBlockEntityTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.Tags;

public class TobogganChainLiftMotorBlock extends Block implements IBE<TobogganTrackAnchorBlockEntity>, IRotate {
    /**
     * Records which horizontal direction the shaft faces. Only its axis affects shape and
     * kinetics.
     */
    public static final DirectionProperty SHAFT_FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * A central body 10 pixels wide and 15 tall, plus a shaft bar from 5 to 11 high that spans the
     * full block along X.
     */
    private static final VoxelShape SHAPE_X = Shapes.or(
            Block.box(3.0, 0.0, 3.0, 13.0, 15.0, 13.0),
            Block.box(0.0, 5.0, 6.0, 16.0, 11.0, 10.0)
    ).optimize();

    /**
     * The same body, with the shaft bar running the full block along Z.
     */
    private static final VoxelShape SHAPE_Z = Shapes.or(
            Block.box(3.0, 0.0, 3.0, 13.0, 15.0, 13.0),
            Block.box(6.0, 5.0, 0.0, 10.0, 11.0, 16.0)
    ).optimize();

    public TobogganChainLiftMotorBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        // The NORTH default gives a Z-axis shaft for states created without a placement context.
        registerDefaultState(defaultBlockState().setValue(SHAFT_FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SHAFT_FACING);
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // getHorizontalDirection is the direction the player looks, so a player facing north
        // places a shaft facing south. Both lie on the Z axis.
        return defaultBlockState().setValue(SHAFT_FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public Class<TobogganTrackAnchorBlockEntity> getBlockEntityClass() {
        return TobogganTrackAnchorBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends TobogganTrackAnchorBlockEntity> getBlockEntityType() {
        // The motor carries the same block entity class and type as the track anchor.
        return AllBlockEntityTypes.TOBOGGAN_TRACK_ANCHOR.get();
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        // Delegates to IBE, which creates the entity from getBlockEntityType above.
        return IBE.super.newBlockEntity(pos, state);
    }

    @Override
    protected ItemInteractionResult useItemOn(final ItemStack stack, final BlockState state, final Level level,
                                              final BlockPos pos, final Player player, final InteractionHand hand,
                                              final BlockHitResult hitResult) {
        // Create's wrench and any item in the common wrench tag both count. SUCCESS consumes the
        // use, so the block itself does nothing more.
        if (stack.is(AllItems.WRENCH.get()) || stack.is(Tags.Items.TOOLS_WRENCH)) {
            return ItemInteractionResult.SUCCESS;
        }
        // Other items fall through to useWithoutItem, which this class does not override.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    public VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos,
                               final CollisionContext context) {
        return motorShape(state);
    }

    @Override
    public VoxelShape getCollisionShape(final BlockState state, final BlockGetter level, final BlockPos pos,
                                        final CollisionContext context) {
        // Sable collision queries get an empty shape, so its physics pass through the motor. Every
        // other context collides with the outline shape.
        return context instanceof SableCollisionContext ? Shapes.empty() : motorShape(state);
    }

    @Override
    public boolean hasShaftTowards(final LevelReader level, final BlockPos pos, final BlockState state,
                                   final Direction face) {
        // Both ends of the shaft connect. For example, a NORTH-facing shaft accepts shafts on both
        // the north and the south faces.
        return face.getAxis() == state.getValue(SHAFT_FACING).getAxis();
    }

    @Override
    public Direction.Axis getRotationAxis(final BlockState state) {
        return state.getValue(SHAFT_FACING).getAxis();
    }

    @Override
    protected BlockState rotate(final BlockState state, final Rotation rotation) {
        // Rotation and mirroring keep the state unchanged, so rotated or mirrored placement never
        // turns the shaft.
        return state;
    }

    @Override
    protected BlockState mirror(final BlockState state, final Mirror mirror) {
        return state;
    }

    private static VoxelShape motorShape(final BlockState state) {
        // The facing is always horizontal, so any axis other than X is Z.
        return state.getValue(SHAFT_FACING).getAxis() == Direction.Axis.X ? SHAPE_X : SHAPE_Z;
    }
}
