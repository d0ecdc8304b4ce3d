/*
 * Defines a rotatable anchor block whose orientation is stored as one of 32 horizontal steps in
 * ROTATION together with a horizontal SHAFT_FACING, both set at placement from the direction that
 * faces the player. The step index selects a precomputed outline from SHAPES, which is built once
 * at class load by rotating the base boxes about the block centre. A wrench click on the server
 * asks TobogganTrackSavedData for a track segment at this anchor, using the player's view. The
 * paired block entity's chain lift flag decides whether a kinetic shaft is exposed on the
 * SHAFT_FACING axis. Structure rotation and mirroring remap both properties together.
 */
package net.landeno.block;

import com.simibubi.create.AllItems;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.foundation.block.IBE;

import dev.ryanhcode.sable.api.physics.collider.SableCollisionContext;

import java.util.List;

import net.landeno.AllBlockEntityTypes;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.Tags;

public class TobogganTrackAnchorBlock extends Block implements IBE<TobogganTrackAnchorBlockEntity>, IRotate {
    /**
     * Thirty-two values, one per 11.25 degree step, counted the way directionIndexFromVector
     * counts them; the range must match ROTATION_STEPS and the length of SHAPES, which getShape
     * indexes with it.
     */
    public static final IntegerProperty ROTATION = IntegerProperty.create("rotation", 0, 31);
    public static final DirectionProperty SHAFT_FACING = BlockStateProperties.HORIZONTAL_FACING;

    private static final int ROTATION_STEPS = 32;
    /**
     * Outline in sixteenths of a block: a 14 by 14 plate 4 high, a central post up to 13, and a
     * crossbar from 13 to 15 running along X; this is the shape used for step 0 (south).
     */
    private static final VoxelShape BASE_SHAPE = Shapes.or(
            Block.box(1.0D, 0.0D, 1.0D, 15.0D, 4.0D, 15.0D),
            Block.box(6.0D, 0.0D, 7.0D, 10.0D, 13.0D, 9.0D),
            Block.box(3.0D, 13.0D, 6.0D, 13.0D, 15.0D, 10.0D))
            .optimize();
    /**
     * Declared after BASE_SHAPE because static fields initialise in textual order and buildShapes
     * reads BASE_SHAPE; placed above it, buildShapes would see null.
     */
    private static final VoxelShape[] SHAPES = buildShapes();

    public TobogganTrackAnchorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.defaultBlockState()
                .setValue(ROTATION, 0)
                .setValue(SHAFT_FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ROTATION, SHAFT_FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The block faces back toward the player: looking north gives SOUTH, which becomes step 0
        // from the vector (0, 1), so every placed block sits on a quarter step (0, 8, 16 or 24).
        Direction placedFacing = context.getHorizontalDirection().getOpposite();
        return this.defaultBlockState()
                .setValue(ROTATION, rotationFromVector(placedFacing.getStepX(), placedFacing.getStepZ()))
                .setValue(SHAFT_FACING, placedFacing);
    }

    @Override
    public Class<TobogganTrackAnchorBlockEntity> getBlockEntityClass() {
        return TobogganTrackAnchorBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends TobogganTrackAnchorBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.TOBOGGAN_TRACK_ANCHOR.get();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return IBE.super.newBlockEntity(pos, state);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hitResult) {
        // Only a Create wrench or an item in the common wrench tag is handled here; anything else
        // falls back to the normal block interaction.
        if (!isWrench(stack)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        // Lookup and feedback run on the server only; the client still returns SUCCESS below, so
        // the click counts as handled on both sides.
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            // The anchor is passed as its packed position together with the view vector at partial
            // tick 1.0; a null result is reported as no segment.
            TobogganTrackSavedData.SegmentSelection clickedSegment = TobogganTrackSavedData.get(serverLevel)
                    .findSegmentFromAnchor(pos.asLong(), player.getViewVector(1.0F));

            if (clickedSegment == null) {
                // The true flag shows the message above the hotbar instead of in chat.
                player.displayClientMessage(Component.translatable("message.landeno.track_editor_no_segment"), true);
            } else {
                player.displayClientMessage(Component.translatable("message.landeno.track_editor_selected"), true);
                // A null player means the click sound goes to everyone nearby, including the
                // player who clicked.
                level.playSound(null, pos, SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.6F, 1.45F);
            }
        }

        return ItemInteractionResult.SUCCESS;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES[state.getValue(ROTATION)];
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Queries made through a SableCollisionContext get no collision box at all, while every
        // other context collides with the same rotated outline as getShape.
        if (context instanceof SableCollisionContext) {
            return Shapes.empty();
        }
        return SHAPES[state.getValue(ROTATION)];
    }

    @Override
    public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face) {
        // True only when a block entity is present, its chain lift flag is set, and the face lies
        // on the shaft axis: SHAFT_FACING north accepts both north and south faces, never east or
        // west.
        return level.getBlockEntity(pos) instanceof TobogganTrackAnchorBlockEntity anchor
                && anchor.isChainLiftMotor()
                && face.getAxis() == state.getValue(SHAFT_FACING).getAxis();
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // Unlike hasShaftTowards, this ignores the chain lift flag, so the axis follows
        // SHAFT_FACING in every state.
        return state.getValue(SHAFT_FACING).getAxis();
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        int turns = switch (rotation) {
            // A quarter turn is 8 steps, and the index falls as the facing turns clockwise (south 0,
            // east 8, north 16, west 24). Clockwise 90 is written as +24, three quarters, so
            // floorMod keeps the sum in 0 to 31.
            case CLOCKWISE_90 -> (ROTATION_STEPS * 3) / 4;
            case CLOCKWISE_180 -> ROTATION_STEPS / 2;
            case COUNTERCLOCKWISE_90 -> ROTATION_STEPS / 4;
            default -> 0;
        };
        // Example: north (16) turned clockwise gives floorMod(16 + 24, 32) = 8, east, while
        // SHAFT_FACING goes from north to east, keeping the two in step.
        return state.setValue(ROTATION, Math.floorMod(state.getValue(ROTATION) + turns, ROTATION_STEPS))
                .setValue(SHAFT_FACING, rotation.rotate(state.getValue(SHAFT_FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        int rotation = state.getValue(ROTATION);
        return switch (mirror) {
            // Flips north and south: 16 - r maps south 0 to north 16 and leaves east 8 in place;
            // floorMod wraps negatives, so r = 20 gives -4, stored as 28.
            case LEFT_RIGHT -> state.setValue(ROTATION, Math.floorMod(ROTATION_STEPS / 2 - rotation, ROTATION_STEPS))
                    .setValue(SHAFT_FACING, mirror.mirror(state.getValue(SHAFT_FACING)));
            // Flips east and west: 32 - r maps east 8 to west 24, and floorMod turns south 0,
            // which would give 32, back into 0.
            case FRONT_BACK -> state.setValue(ROTATION, Math.floorMod(ROTATION_STEPS - rotation, ROTATION_STEPS))
                    .setValue(SHAFT_FACING, mirror.mirror(state.getValue(SHAFT_FACING)));
            default -> state;
        };
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, context, tooltip, tooltipFlag);
        // The shift hint is always added; the five detail lines follow only while shift is held.
        tooltip.add(Component.translatable("tooltip.landeno.hold_shift")
                .withStyle(ChatFormatting.DARK_PURPLE));
        if (!Screen.hasShiftDown()) {
            return;
        }
        tooltip.add(Component.translatable("tooltip.landeno.track_anchor.1")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.landeno.track_anchor.2")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.landeno.track_anchor.3")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.landeno.track_anchor.4")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.landeno.track_anchor.5")
                .withStyle(ChatFormatting.GRAY));

    }

    private static boolean isWrench(ItemStack stack) {
        return stack.is(AllItems.WRENCH.get()) || stack.is(Tags.Items.TOOLS_WRENCH);
    }

    /**
     * Public entry to the same 32-step index; a zero-length vector yields 0 (south).
     */
    public static int rotationFromVector(double x, double z) {
        return directionIndexFromVector(x, z);
    }

    private static int directionIndexFromVector(double x, double z) {
        // Vectors shorter than 1e-8 on both axes have no usable direction, so they go straight to
        // step 0.
        if (Math.abs(x) < 1.0E-8D && Math.abs(z) < 1.0E-8D) {
            return 0;
        }

        // Nearest of 32 directions.
        double angle = Math.atan2(x, z);
        // atan2(x, z) measures from +Z toward +X, so south is 0 and east is pi/2; dividing by
        // pi/16 and rounding picks the nearest step, so x = 1, z = 1 gives 4. Raw results run from
        // -16 to 16, and floorMod folds -8 (west) to 24 and -16 to 16 (north).
        return Math.floorMod((int) Math.round(angle / (Math.PI / 16.0D)), ROTATION_STEPS);
    }

    private static VoxelShape[] buildShapes() {
        VoxelShape[] shapes = new VoxelShape[ROTATION_STEPS];
        // Index 0 reuses BASE_SHAPE directly, so the unrotated outline carries no rounding from
        // sin and cos.
        shapes[0] = BASE_SHAPE;

        for (int index = 1; index < shapes.length; index++) {
            // Step k turns the shape by 2*pi*k/32, which is 11.25 degrees per step.
            shapes[index] = rotateShape(BASE_SHAPE, Math.PI * 2.0D * index / ROTATION_STEPS);
        }

        return shapes;
    }

    private static VoxelShape rotateShape(VoxelShape shape, double angle) {
        VoxelShape rotatedShape = Shapes.empty();
        // Each box is rotated on its own and the results are unioned, so a rotated shape is a set
        // of axis-aligned boxes that encloses the true rotated outline.
        for (AABB box : shape.toAabbs()) {
            rotatedShape = Shapes.or(rotatedShape, Shapes.create(rotateBox(box, angle)));
        }
        return rotatedShape.optimize();
    }

    private static AABB rotateBox(AABB box, double angle) {
        double minX = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        double sin = Math.sin(angle);
        double cos = Math.cos(angle);

        // All four XZ corners are rotated about the block centre (0.5, 0.5), and the new box is
        // their bounding box. Off a quarter turn this grows the box: the plate, with half-width
        // 0.4375, at step 4 (45 degrees) has corners 0.619 from centre and spans -0.119 to 1.119,
        // past the block edges.
        for (double x : new double[]{box.minX, box.maxX}) {
            for (double z : new double[]{box.minZ, box.maxZ}) {
                double centeredX = x - 0.5D;
                double centeredZ = z - 0.5D;
                double rotatedX = centeredX * cos - centeredZ * sin + 0.5D;
                double rotatedZ = centeredX * sin + centeredZ * cos + 0.5D;
                minX = Math.min(minX, rotatedX);
                minZ = Math.min(minZ, rotatedZ);
                maxX = Math.max(maxX, rotatedX);
                maxZ = Math.max(maxZ, rotatedZ);
            }
        }

        // Height is kept as it was, since the rotation is only about the vertical axis.
        return new AABB(minX, box.minY, minZ, maxX, box.maxY, maxZ);
    }
}
