/*
 * Defines a horizontally facing block whose block entity comes from Create's IBE support and which
 * opens a menu when used. The facing is set once at placement, and afterwards rotate and mirror
 * are the only ways it changes. On use, the server opens the menu only when the block entity
 * exists, passing the block position both to the server menu and to the client.
 */
package net.landeno.block;

import com.simibubi.create.foundation.block.IBE;

import net.landeno.AllBlockEntityTypes;
import net.landeno.menu.HeckfraeseMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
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

/**
 * Rear snow tiller; using it opens the tiller menu with its three link channels.
 */
public class HeckfraeseBlock extends Block implements IBE<HeckfraeseBlockEntity> {
    /**
     * FACING is the block's only state property and defaults to NORTH.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public HeckfraeseBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /**
     * For example, a player looking east places a block facing west.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The roller faces the placing player, who stands behind the vehicle.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public Class<HeckfraeseBlockEntity> getBlockEntityClass() {
        return HeckfraeseBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends HeckfraeseBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.HECKFRAESE.get();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // IBE builds the entity from getBlockEntityType, so the type and class methods above must
        // name the same block entity.
        return IBE.super.newBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        // Clients never open the menu themselves, and a position without the block entity opens
        // nothing, yet both cases still report success below.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof HeckfraeseBlockEntity) {
            // The buffer writer sends the position to the client so its copy of the menu is built
            // for this same block, while the server menu gets it directly.
            serverPlayer.openMenu(new SimpleMenuProvider(
                            (id, inventory, menuPlayer) -> new HeckfraeseMenu(id, inventory, pos), getName()),
                    buffer -> buffer.writeBlockPos(pos));
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    /**
     * Mirroring becomes a rotation for the current facing: a facing along the mirrored axis turns
     * 180 degrees, and any other facing stays.
     */
    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
