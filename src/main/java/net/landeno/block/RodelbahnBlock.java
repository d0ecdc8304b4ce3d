/*
 * Defines a sled track block that can't be placed from an item and has a fixed oversized shape
 * that turns with its horizontal facing. Using it on the server passes the position and player to
 * TobogganConstraintManager.activateParkedSled and, on success, shows a translated action-bar
 * message.
 */
package net.landeno.block;

import net.landeno.aeronautics.TobogganConstraintManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A sled track piece. Using it on the server activates a parked sled at its position.
 */
public class RodelbahnBlock extends Block {

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Part of the block state with a default of false; nothing in this class reads it.
     */
    public static final BooleanProperty LEGACY_MODEL = BooleanProperty.create("legacy_model");

    /**
     * Box arguments are in sixteenths: x 2 to 14, height 21 (1.3125 blocks), and z from -6 to 22,
     * reaching 0.375 blocks past each face along Z.
     */
    private static final VoxelShape MODEL_SHAPE_NS = Block.box(2, 0, -6, 14, 21, 22);
    /**
     * The same box turned a quarter: x from -0.375 to 1.375 and z 0.125 to 0.875, matching the
     * Z-facing shape in blocks.
     */
    private static final VoxelShape MODEL_SHAPE_EW = Shapes.create(new AABB(-0.375, 0.0, 0.125, 1.375, 1.3125, 0.875));

    public RodelbahnBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.SOUTH)
            .setValue(LEGACY_MODEL, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LEGACY_MODEL);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // NORTH and SOUTH use the Z-axis shape, EAST and WEST the X-axis one; collision below uses
        // the same choice.
        return state.getValue(FACING).getAxis() == Direction.Axis.Z ? MODEL_SHAPE_NS : MODEL_SHAPE_EW;
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(FACING).getAxis() == Direction.Axis.Z ? MODEL_SHAPE_NS : MODEL_SHAPE_EW;
    }

    // Returning null cancels placement from an item.
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return null;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                            BlockHitResult hitResult) {
        if (level instanceof ServerLevel serverLevel) {
            // A false result returns PASS, letting the interaction continue elsewhere with no
            // message shown.
            if (!TobogganConstraintManager.activateParkedSled(serverLevel, pos, player)) {
                return InteractionResult.PASS;
            }
            // The true flag shows the text in the action bar rather than in chat.
            player.displayClientMessage(
                Component.translatable("message.landeno.sled_assembly_scheduled"),
                true
            );
            return InteractionResult.CONSUME;
        }
        // The client returns SUCCESS without checking the sled; the server alone decides the
        // outcome.
        return InteractionResult.SUCCESS;
    }

}
