package net.landeno.block;

import com.simibubi.create.AllItems;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.foundation.block.IBE;

import net.landeno.AllBlockEntityTypes;
import net.landeno.menu.StationLengthMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Cableway wheel: turns about the vertical axis, opens the station menu, and is disconnected from
 * its route with shift and a wrench or by breaking it.
 */
@EventBusSubscriber(modid = "landeno")
public class SeilbahnRadBlock extends Block implements IBE<SeilbahnRadBlockEntity>, IRotate {

    public SeilbahnRadBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public Class<SeilbahnRadBlockEntity> getBlockEntityClass() {
        return SeilbahnRadBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends SeilbahnRadBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.SEILBAHN_RAD.get();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Built through IBE from getBlockEntityType, so the registered SEILBAHN_RAD type decides
        // the entity.
        return IBE.super.newBlockEntity(pos, state);
    }

    /**
     * Shift-use with an item in hand skips the block's own use, so the wrench disconnect is taken
     * from the click event, before the wrench's own use; like the support's handler, server only.
     */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        Player player = event.getEntity();
        ItemStack stack = event.getItemStack();
        // Either Create's wrench or any item tagged as a wrench counts. Anything else is left to
        // the normal click handling.
        if (level.isClientSide() || !player.isShiftKeyDown()
                || !(stack.is(AllItems.WRENCH.get()) || stack.is(Tags.Items.TOOLS_WRENCH))
                || !(level.getBlockEntity(event.getPos()) instanceof SeilbahnRadBlockEntity wheel)) {
            return;
        }
        if (disconnect(level, wheel)) {
            // Shown above the hotbar rather than in chat.
            player.displayClientMessage(Component.translatable("message.landeno.connection_removed"), true);
            // A null player plays the sound to everyone nearby, the user included.
            level.playSound(null, event.getPos(), SoundEvents.WOODEN_BUTTON_CLICK_OFF, SoundSource.BLOCKS, 0.8f, 1.0f);
        } else {
            player.displayClientMessage(Component.translatable("message.landeno.wheel_not_connected"), true);
        }
        // Cancelled even when no cable was connected, so on shift-use the wrench's own action
        // never reaches the wheel.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        // Only an empty hand opens the menu: the cable and gondola items have their own use on a
        // wheel, which must not be taken over by the menu.
        if (!player.getMainHandItem().isEmpty()) {
            // PASS lets the held item's own use on the wheel run instead.
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof SeilbahnRadBlockEntity) {
            serverPlayer.openMenu(new SimpleMenuProvider(
                            (id, inventory, menuPlayer) -> new StationLengthMenu(id, inventory, pos), getName()),
                    buffer -> buffer.writeBlockPos(pos));
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Only when the block is really replaced, not when just its state changes. The client
        // never touches the route.
        if (!level.isClientSide() && !state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof SeilbahnRadBlockEntity wheel) {
            disconnect(level, wheel);
        }
        // The block entity is dropped by super, so the disconnect must come before it.
        super.onRemove(state, level, pos, newState, isMoving);
    }

    /**
     * Cuts the route on both wheels and frees its supports; the transfer link goes even when the
     * cable is already gone. The partner is only cleared while it still names this wheel. Returns
     * false when the wheel had no cable.
     */
    private static boolean disconnect(Level level, SeilbahnRadBlockEntity wheel) {
        wheel.releaseTransferLink();
        BlockPos partnerPos = wheel.getConnectedRad();
        if (partnerPos == null) {
            return false;
        }
        // Supports are freed first, while the wheel still lists them.
        CablewayRouteManager.clearSupports(level, wheel);
        // The partner may be gone or cabled to another wheel; then it is left as it is.
        if (level.getBlockEntity(partnerPos) instanceof SeilbahnRadBlockEntity partner
                && wheel.getBlockPos().equals(partner.getConnectedRad())) {
            partner.clearConnection();
        }
        // This wheel is cleared last, because clearSupports reads its route first.
        wheel.clearConnection();
        return true;
    }

    @Override
    public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face) {
        // Shafts connect only at the top and bottom, matching the Y rotation axis.
        return face.getAxis() == Direction.Axis.Y;
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // The cable runs round the wheel horizontally, so the wheel always turns about Y.
        return Direction.Axis.Y;
    }
}
