package net.landeno.block;

import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.foundation.block.IBE;

import net.landeno.AllBlockEntityTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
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

/**
 * Hanger block of a gondola cabin. It has no item: the gondola item and the constraint manager
 * place it and attach its block entity to a cable.
 */
public class GondolaBlock extends Block implements IBE<GondolaBlockEntity>, IRotate {
    public static final DirectionProperty HORIZONTAL_FACING = BlockStateProperties.HORIZONTAL_FACING;

    public GondolaBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // No placement state is computed, so every hanger starts out facing NORTH.
        registerDefaultState(defaultBlockState().setValue(HORIZONTAL_FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HORIZONTAL_FACING);
    }

    @Override
    public Class<GondolaBlockEntity> getBlockEntityClass() {
        return GondolaBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends GondolaBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.GONDOLA.get();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Built from getBlockEntityType by the IBE default.
        return IBE.super.newBlockEntity(pos, state);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.onPlace(state, level, pos, oldState, isMoving);
        // A facing change on a hanger already in place is no placement. The check waits a tick,
        // so block entity data copied in after the block (a Sable move, a cabin restore) and an
        // attach that follows the placement are both in before it runs.
        if (!oldState.is(this) && level instanceof ServerLevel serverLevel) {
            serverLevel.scheduleTick(pos, this, 1);
        }
    }

    /**
     * Only a hanger attached since it was placed keeps its cable link. Any other one carries a
     * copy of another hanger's link and cabin offsets (e.g. the copy Sable moves into a body's
     * plot), which would otherwise be restored as a second gondola on the same cable slot.
     */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Without a block entity there is nothing to clear. A true result means the hanger was
        // attached since its placement, so its link stays.
        if (!(level.getBlockEntity(pos) instanceof GondolaBlockEntity gondola)
                || gondola.consumeCableLinkAfterPlacement()) {
            return;
        }
        // The copy in a body's plot still hangs on the cable through its body, so it keeps saying
        // so: using the gondola item on it is then told it is already attached.
        boolean inBody = gondola.isPhysicsAssembled();
        gondola.clearCopiedCableLink();
        gondola.clearAssemblyOffsets();
        if (inBody) gondola.markPhysicsAssembled();
        // Sends the cleared state to clients, which would otherwise still show the copied link.
        gondola.sendData();
    }

    @Override
    public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face) {
        // The hanger takes no shaft; it only carries the kinetic block entity.
        return false;
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // Always X or Z, never Y, since the facing is horizontal.
        return state.getValue(HORIZONTAL_FACING).getAxis();
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(HORIZONTAL_FACING, rotation.rotate(state.getValue(HORIZONTAL_FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A facing across the mirror's axis turns 180 degrees and one along it stays, so under
        // LEFT_RIGHT NORTH becomes SOUTH.
        return state.rotate(mirror.getRotation(state.getValue(HORIZONTAL_FACING)));
    }
}
