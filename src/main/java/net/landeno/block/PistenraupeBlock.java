/*
 * Places a horizontally facing block with a block entity and turns it to face the placing player.
 * It opens its menu on the server, sending the position along, and takes its outline from the
 * block entity's blade state on every query. Rotation and mirroring only ever change FACING, so
 * the blade angle and pitch held by the block entity are left as they are.
 */
package net.landeno.block;

import com.simibubi.create.foundation.block.IBE;

import net.landeno.AllBlockEntityTypes;
import net.landeno.menu.PistenraupeMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Snow groomer with a front blade; the small and the large groomer differ only in their variant.
 * Its shape follows the blade, and using it opens the groomer menu.
 */
public class PistenraupeBlock extends Block implements IBE<PistenraupeBlockEntity> {
    /**
     * Only the four horizontal directions are allowed; placement, the shape, rotate and mirror all
     * read or write this one property.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * Fixed for each block instance when it is registered, and read only through variant().
     */
    private final PistenraupeVariant variant;

    public PistenraupeBlock(BlockBehaviour.Properties properties, PistenraupeVariant variant) {
        super(properties);
        this.variant = variant;
        // North is just the default state; getStateForPlacement replaces it whenever a player
        // places the block.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    public PistenraupeVariant variant() {
        return variant;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be added here before the constructor's setValue, because setting a property
        // the state definition lacks throws.
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The blade faces the placing player, who stands in front of the vehicle.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public Class<PistenraupeBlockEntity> getBlockEntityClass() {
        return PistenraupeBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends PistenraupeBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.PISTENRAUPE.get();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Uses the IBE default, which builds the entity from getBlockEntityType, so that method
        // and getBlockEntityClass must agree.
        return IBE.super.newBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        // On the client, or with no groomer entity at pos, nothing opens, but the result is still
        // a success.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof PistenraupeBlockEntity) {
            // The position travels in the open buffer so the client can build its menu for the
            // same block; the server-side factory captures pos directly.
            serverPlayer.openMenu(new SimpleMenuProvider(
                            (id, inventory, menuPlayer) -> new PistenraupeMenu(id, inventory, pos), getName()),
                    buffer -> buffer.writeBlockPos(pos));
        }
        // This returns SUCCESS on the client, so the hand swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The blade turns and tilts, so the shape is read from the block entity each time (the
        // block is registered with a dynamic shape); without one only the vehicle cell is left.
        if (level.getBlockEntity(pos) instanceof PistenraupeBlockEntity groomer) {
            return PistenraupeBladeGeometry.shape(groomer.profile(), state.getValue(FACING),
                    groomer.getBladeAngle(), groomer.getBladePitch());
        }
        // Without a block entity, for example before it exists, the shape falls back to a full
        // cube.
        return Shapes.block();
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror becomes a rotation of the facing; for example FRONT_BACK turns EAST by 180
        // degrees to WEST and leaves NORTH unchanged.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
