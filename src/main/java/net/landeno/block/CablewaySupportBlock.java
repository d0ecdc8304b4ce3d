/*
 * Defines the placed support block, a horizontally facing block backed by
 * CablewaySupportBlockEntity. Its selection and collision shape is a large multi-box frame rotated
 * to match the facing. Sneak-using a wrench on the block, or replacing it with another block,
 * passes its block entity to CablewayRouteManager.removeSupport so the route closes up around it.
 * The tooltip shows its detail lines only while Shift is held.
 */
package net.landeno.block;

import com.simibubi.create.AllItems;
import com.simibubi.create.foundation.block.IBE;

import java.util.List;

import net.landeno.AllBlockEntityTypes;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.Tags;

public class CablewaySupportBlock extends Block implements IBE<CablewaySupportBlockEntity> {
    public static final DirectionProperty HORIZONTAL_FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * The boxes are built for NORTH in pixel units and reach far past the 0–16 cell, up to 48
     * sideways and 51 high, so the shape covers neighbouring cells.
     */
    private static final VoxelShape SUPPORT_SHAPE = Shapes.or(
            Block.box(0.0, 0.0, 0.0, 16.0, 16.0, 16.0),
            Block.box(-16.0, 16.0, 2.0, 32.0, 31.0, 14.0),
            Block.box(-24.0, 27.0, 3.0, -8.0, 51.0, 13.0),
            Block.box(24.0, 27.0, 3.0, 40.0, 51.0, 13.0),
            Block.box(-32.0, 16.0, -16.0, -16.0, 26.0, 32.0),
            Block.box(32.0, 16.0, -16.0, 48.0, 26.0, 32.0),
            Block.box(-32.0, 44.0, 2.0, 48.0, 51.0, 14.0)
    );
    private static final VoxelShape SUPPORT_SHAPE_NORTH = SUPPORT_SHAPE;
    /**
     * Each facing is rotated once at class load, so getShape only picks a cached shape.
     */
    private static final VoxelShape SUPPORT_SHAPE_EAST = rotateShape(SUPPORT_SHAPE, Direction.EAST);
    private static final VoxelShape SUPPORT_SHAPE_SOUTH = rotateShape(SUPPORT_SHAPE, Direction.SOUTH);
    private static final VoxelShape SUPPORT_SHAPE_WEST = rotateShape(SUPPORT_SHAPE, Direction.WEST);

    public CablewaySupportBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(HORIZONTAL_FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HORIZONTAL_FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The support faces the placer: a player looking north gets a SOUTH-facing support.
        return defaultBlockState().setValue(HORIZONTAL_FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public Class<CablewaySupportBlockEntity> getBlockEntityClass() {
        return CablewaySupportBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends CablewaySupportBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.CABLEWAY_SUPPORT.get();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return IBE.super.newBlockEntity(pos, state);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hitResult) {
        // A wrench is either the Create wrench or any item in the wrench tag; without sneaking,
        // the click falls through to normal block use.
        if (player.isShiftKeyDown() && (stack.is(AllItems.WRENCH.get()) || stack.is(Tags.Items.TOOLS_WRENCH))) {
            // Route edits run only on the server, but both sides return SUCCESS, so the click is
            // consumed without the default interaction.
            if (!level.isClientSide() && level.getBlockEntity(pos) instanceof CablewaySupportBlockEntity support) {
                if (CablewayRouteManager.removeSupport(level, support)) {
                    player.displayClientMessage(Component.translatable("message.landeno.support_removed"), true);
                    level.playSound(null, pos, SoundEvents.WOODEN_BUTTON_CLICK_OFF, SoundSource.BLOCKS, 0.8f, 1.0f);
                } else {
                    player.displayClientMessage(Component.translatable("message.landeno.support_not_connected"), true);
                }
            }
            return ItemInteractionResult.SUCCESS;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, context, tooltip, tooltipFlag);
        // The ponder note appears only with Shift held, above the hold-shift hint, which appears
        // in both cases.
        if (Screen.hasShiftDown()) {
            tooltip.add(Component.translatable("tooltip.landeno.ponder_coming_soon").withStyle(ChatFormatting.GOLD));
        }
        tooltip.add(Component.translatable("tooltip.landeno.hold_shift").withStyle(ChatFormatting.DARK_PURPLE));
        if (!Screen.hasShiftDown()) {
            return;
        }
        // These three detail lines are reached only with Shift held.
        tooltip.add(Component.translatable("tooltip.landeno.support.1").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.landeno.support.2").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.landeno.support.3").withStyle(ChatFormatting.GRAY));
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // The support leaves its route only when a different block takes its place, not on a state
        // change of the same block. This runs before super.onRemove, while the block entity can
        // still be read.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof CablewaySupportBlockEntity support) {
            CablewayRouteManager.removeSupport(level, support);
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeFor(state.getValue(HORIZONTAL_FACING));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeFor(state.getValue(HORIZONTAL_FACING));
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(HORIZONTAL_FACING, rotation.rotate(state.getValue(HORIZONTAL_FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is turned into the rotation that Mirror gives for the current facing, which
        // reuses rotate.
        return state.rotate(mirror.getRotation(state.getValue(HORIZONTAL_FACING)));
    }

    private static VoxelShape shapeFor(Direction facing) {
        return switch (facing) {
            case EAST -> SUPPORT_SHAPE_EAST;
            case SOUTH -> SUPPORT_SHAPE_SOUTH;
            case WEST -> SUPPORT_SHAPE_WEST;
            // NORTH, and any non-horizontal value, fall back to the unrotated shape.
            default -> SUPPORT_SHAPE_NORTH;
        };
    }

    /**
     * turns counts clockwise quarter turns from NORTH: EAST 1, SOUTH 2, WEST 3.
     */
    private static VoxelShape rotateShape(VoxelShape shape, Direction facing) {
        int turns = switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };

        VoxelShape rotatedShape = Shapes.empty();
        // Each box is rotated on its own and unioned back in; optimize then merges the result.
        for (AABB box : shape.toAabbs()) {
            AABB rotatedBox = box;
            for (int i = 0; i < turns; i++) {
                rotatedBox = rotateBoxClockwise(rotatedBox);
            }
            rotatedShape = Shapes.or(rotatedShape, Shapes.create(rotatedBox));
        }
        return rotatedShape.optimize();
    }

    /**
     * Turns a box 90° clockwise, seen from above, about the cell centre in block units: the new x
     * spans 1−maxZ to 1−minZ and the new z takes the old x span. Example: x 0..1, z −1..0, one
     * cell north, becomes x 1..2, z 0..1, one cell east.
     */
    private static AABB rotateBoxClockwise(AABB box) {
        return new AABB(
                1.0 - box.maxZ,
                box.minY,
                box.minX,
                1.0 - box.minZ,
                box.maxY,
                box.maxX
        );
    }
}
