// Stand-in for Minecraft's MultiPlayerGameMode (net.minecraft.client.multiplayer): the client's actions. Each runs the
// client-side code first (events, block and item hooks on the client level) and then, as its packet would, the same
// action on the server through the local client's ServerPlayer.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ServerPlayer server;

    public MultiPlayerGameMode(Minecraft minecraft, ServerPlayer server) {
        this.minecraft = minecraft;
        this.server = server;
    }

    /** A menu button: reaches the server menu's clickMenuButton. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        server.handleContainerButtonClick(containerId, buttonId);
    }

    /** A slot click: predicted on the client menu, then done on the server menu (which syncs back). */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        if (player.containerMenu.containerId != containerId) return;
        player.containerMenu.clicked(slotId, button, type, player);
        server.handleContainerClick(containerId, slotId, button, type);
    }

    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = ServerPlayerGameMode.performUseItemOn(player, player.level(), player.getItemInHand(hand), hand, hit);
        server.gameMode.useItemOn(server, server.level(), server.getItemInHand(hand), hand, hit);
        return result;
    }

    public InteractionResult useItem(Player player, InteractionHand hand) {
        if (player.isSpectator()) return InteractionResult.PASS;
        InteractionResult result = performUseItem(player, hand);
        server.gameMode.useItem(server, server.level(), server.getItemInHand(hand), hand);
        return result;
    }

    private InteractionResult performUseItem(Player player, InteractionHand hand) {
        // Unlike the game, no item cooldown is checked here before the event and the use.
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        if (event.isCanceled()) return event.getCancellationResult();
        ItemStack stack = player.getItemInHand(hand);
        InteractionResultHolder<ItemStack> holder = stack.use(player.level(), player, hand);
        ItemStack result = holder.getObject();
        if (result != stack) player.setItemInHand(hand, result);
        return holder.getResult();
    }

    /** Using a hand on an entity: the client copy first, then the server's entity with the same id. */
    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        // Unlike the game, which passes for a spectator here, a spectator's client copy still runs
        // interactOn.
        InteractionResult result = player.interactOn(target, hand);
        Entity serverTarget = server.level().getEntity(target.getId());
        if (serverTarget != null) server.interactOn(serverTarget, hand);
        return result;
    }

    /** Breaking a block: done by the server (BreakEvent first); the client hears of it through the block update. */
    public boolean destroyBlock(BlockPos pos) { return server.gameMode.destroyBlock(pos); }
}
