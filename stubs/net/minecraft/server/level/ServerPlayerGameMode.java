// Stand-in for Minecraft's ServerPlayerGameMode (net.minecraft.server.level): a server player's actions, as the game
// does them: use an item on a block or in the air, break a block. NeoForge's events fire first and are honoured.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    // Right click on a block: event, item-first hook, the block's useItemOn / useWithoutItem (skipped when sneaking
    // with an item), then the item's useOn. Creative players keep their item count.
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        return performUseItemOn(player, level, stack, hand, hit);
    }

    // The same right click for any player on its own level (the client's game mode runs it on the client level too).
    public static InteractionResult performUseItemOn(Player player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit));
        if (event.isCanceled()) return event.getCancellationResult();
        // A spectator always gets PASS here; in Minecraft a spectator clicking a block that has a
        // menu opens that menu.
        if (player.isSpectator()) return InteractionResult.PASS;
        UseOnContext ctx = new UseOnContext(player, hand, hit);
        if (!event.getUseItem().isFalse()) {
            InteractionResult first = stack.onItemUseFirst(ctx);
            if (first != InteractionResult.PASS) return first;
        }
        boolean bypass = player.isSecondaryUseActive() && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
        if (event.getUseBlock().isTrue() || (event.getUseBlock().isDefault() && !bypass)) {
            ItemInteractionResult r = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
            if (r.consumesAction()) return r.result();
            if (r == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult r2 = state.useWithoutItem(level, player, hit);
                if (r2.consumesAction()) return r2;
            }
        }
        if (!stack.isEmpty() && !event.getUseItem().isFalse()) {
            if (player.hasInfiniteMaterials()) {
                int count = stack.getCount();
                InteractionResult r = stack.useOn(ctx);
                stack.setCount(count);
                return r;
            }
            return stack.useOn(ctx);
        }
        return InteractionResult.PASS;
    }

    // Right click in the air: event, then the item's use; the hand gets the resulting stack.
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (player.isSpectator()) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        if (event.isCanceled()) return event.getCancellationResult();
        int count = stack.getCount();
        InteractionResultHolder<ItemStack> holder = stack.use(level, player, hand);
        ItemStack result = holder.getObject();
        if (result == stack && result.getCount() == count) return holder.getResult();
        if (holder.getResult() == InteractionResult.FAIL) return holder.getResult();
        if (result != stack) player.setItemInHand(hand, result);
        if (player.hasInfiniteMaterials() && result != ItemStack.EMPTY) result.setCount(count);
        if (result.isEmpty()) player.setItemInHand(hand, ItemStack.EMPTY);
        return holder.getResult();
    }

    // Breaking a block: BreakEvent first (cancelling keeps the block), then the block's removal hooks.
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        BlockEvent.BreakEvent event = NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player));
        if (event.isCanceled()) {
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
            return false;
        }
        BlockEntity be = level.getBlockEntity(pos);
        Block block = state.getBlock();
        boolean removed = state.onDestroyedByPlayer(level, pos, player, !player.isCreative(), level.getFluidState(pos));
        if (removed) block.destroy(level, pos, state);
        // Unlike Minecraft, drops come whatever the tool can harvest, and the tool takes no wear
        // from mining.
        if (removed && !player.isCreative()) block.playerDestroy(level, player, pos, state, be, player.getMainHandItem().copy());
        return removed;
    }
}
