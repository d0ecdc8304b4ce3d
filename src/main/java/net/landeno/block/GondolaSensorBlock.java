/*
 * A redstone block that emits a pulse when a gondola passes a sensor point. trigger extends the
 * block entity's deadline, switches POWERED on if it is off and schedules a tick. When the tick
 * runs, it schedules itself again while time remains on the deadline; otherwise it clears the
 * deadline and switches power off. A trigger during a pulse therefore lengthens the pulse without
 * toggling the block state again.
 */
package net.landeno.block;

import com.simibubi.create.foundation.block.IBE;

import net.landeno.AllBlockEntityTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class GondolaSensorBlock extends Block implements IBE<GondolaSensorBlockEntity> {

    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    /**
     * Pulse length in game ticks; each trigger keeps the block powered for at least this long.
     */
    public static final int PULSE_TICKS = 8;

    public GondolaSensorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWERED);
    }

    @Override
    public Class<GondolaSensorBlockEntity> getBlockEntityClass() {
        return GondolaSensorBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends GondolaSensorBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.GONDOLA_SENSOR.get();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return IBE.super.newBlockEntity(pos, state);
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Strength 15 for every queried direction except UP while powered, otherwise 0.
        return state.getValue(POWERED) && direction != Direction.UP ? 15 : 0;
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Direct signal follows the same rule as getSignal.
        return state.getValue(POWERED) && direction != Direction.UP ? 15 : 0;
    }

    public static void trigger(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Does nothing if the position no longer holds a sensor block.
        if (!(state.getBlock() instanceof GondolaSensorBlock))
            return;
        if (level.getBlockEntity(pos) instanceof GondolaSensorBlockEntity sensor)
            sensor.beginPulse(level.getGameTime());
        // Only an unpowered block changes state, so repeated triggers do not resend block updates.
        if (!state.getValue(POWERED)) {
            level.setBlock(pos, state.setValue(POWERED, true), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
            // Notifies neighbours and comparators so connected redstone sees the new output.
            level.updateNeighborsAt(pos, state.getBlock());
            level.updateNeighbourForOutputSignal(pos, state.getBlock());
        }
        // Even if this tick fires before a later deadline, tick schedules itself again for the
        // time still left.
        level.scheduleTick(pos, state.getBlock(), PULSE_TICKS);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A tick that arrives after the power is already off does nothing.
        if (!state.getValue(POWERED))
            return;
        if (level.getBlockEntity(pos) instanceof GondolaSensorBlockEntity sensor) {
            // For example, a trigger at 100 sets the deadline to 108 and another at 105 sets it to
            // 113; the tick at 108 finds 5 remaining and schedules itself again.
            int remainingTicks = sensor.remainingPulseTicks(level.getGameTime());
            if (remainingTicks > 0) {
                level.scheduleTick(pos, state.getBlock(), remainingTicks);
                return;
            }
            // Resets the deadline so the next beginPulse takes its max against Long.MIN_VALUE.
            sensor.finishPulse();
        }
        // Without a sensor block entity, power is dropped at the first tick.
        level.setBlock(pos, state.setValue(POWERED, false), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        level.updateNeighborsAt(pos, state.getBlock());
        level.updateNeighbourForOutputSignal(pos, state.getBlock());
    }
}
