/*
 * Lets a player build toboggan track chains by clicking anchor blocks, with all chain edits done
 * on the server. A first click on an anchor either picks the end of an existing chain or starts a
 * new one-point chain. A second click then extends that chain, joins it to another chain or closes
 * it into a loop, and a sneak-click removes an anchor. The pending pick is kept per player UUID in
 * the world's TobogganTrackSavedData and copied into the stack's custom data, so it can be
 * restored on the server and previewed on the client. Each change to the chains is followed by
 * sync, and anchors that get linked are turned to face each other.
 */
package net.landeno.item;

import java.util.List;
import java.util.UUID;

import net.landeno.block.ModBlocks;
import net.landeno.block.TobogganTrackAnchorBlock;
import net.landeno.block.TobogganTrackSavedData;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class TobogganTrackBuilderItem extends Item {
    /**
     * Keys in the stack's custom data; the anchor is stored as a packed BlockPos long.
     */
    private static final String ANCHOR_KEY = "track_anchor";
    private static final String CHAIN_KEY = "track_chain";

    public TobogganTrackBuilderItem(Properties properties) {
        super(properties);
    }

    /**
     * Reads from a copy of the tag, so the stack is left unchanged; returns null when no anchor is
     * stored.
     */
    public static BlockPos getAnchor(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.contains(ANCHOR_KEY) ? BlockPos.of(tag.getLong(ANCHOR_KEY)) : null;
    }

    public static UUID getChainId(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.hasUUID(CHAIN_KEY) ? tag.getUUID(CHAIN_KEY) : null;
    }

    /**
     * Rewrites the stack's custom data from a copy, since the component is replaced rather than
     * edited in place. A null argument clears its key, and stale "track_segments" data is always
     * dropped. With no data left the component goes, so the stack stacks with fresh ones again.
     */
    private static void setSelection(ItemStack stack, BlockPos anchor, UUID chainId) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (anchor == null) {
            tag.remove(ANCHOR_KEY);
        } else {
            tag.putLong(ANCHOR_KEY, anchor.asLong());
        }
        if (chainId == null) {
            tag.remove(CHAIN_KEY);
        } else {
            tag.putUUID(CHAIN_KEY, chainId);
        }
        tag.remove("track_segments");
        CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Only the server edits chains; the client branch below just updates the stack for
        // preview.
        if (context.getLevel() instanceof ServerLevel level) {
            Player player = context.getPlayer();
            if (player == null) return InteractionResult.PASS;
            ItemStack stack = context.getItemInHand();
            TobogganTrackSavedData savedData = TobogganTrackSavedData.get(level);
            BlockPos clickedPos = context.getClickedPos().immutable();
            // A click on any block other than an anchor fails before any selection is read or
            // changed.
            if (!ModBlocks.isTobogganTrackAnchor(level.getBlockState(clickedPos))) {
                player.displayClientMessage(Component.translatable("message.landeno.track_anchor_iron_only"), true);
                return InteractionResult.FAIL;
            }
            // Sneaking clears the selection both in the saved data and on the stack, whether or
            // not an anchor was removed, but sync runs only when something was removed.
            if (player.isShiftKeyDown()) {
                boolean removed = savedData.removeAnchor(clickedPos);
                if (removed) savedData.sync(level);
                savedData.setSelection(player.getUUID(), null, 0L);
                setSelection(stack, null, null);
                player.displayClientMessage(Component.translatable(removed ? "message.landeno.track_anchor_removed" : "message.landeno.track_anchor_not_found"), true);
                return InteractionResult.SUCCESS;
            }

            TobogganTrackSavedData.ChainSelection selection = savedData.getSelection(player.getUUID());
            // When the saved data holds no selection for this player, the stack's copy is used
            // instead, but only if its anchor is still an endpoint of its chain.
            if (selection == null) {
                BlockPos storedAnchor = getAnchor(stack);
                UUID storedChain = getChainId(stack);
                if (storedAnchor != null && storedChain != null && savedData.isEndpoint(storedChain, storedAnchor.asLong())) {
                    savedData.setSelection(player.getUUID(), storedChain, storedAnchor.asLong());
                    selection = savedData.getSelection(player.getUUID());
                }
            }
            // A selection whose anchor is no longer a chain end is dropped, so this click is
            // handled as a first click.
            if (selection != null && !savedData.isEndpoint(selection.chainId(), selection.anchor())) {
                savedData.setSelection(player.getUUID(), null, 0L);
                selection = null;
            }

            long clickedPoint = clickedPos.asLong();
            // First click: an existing endpoint selects its chain, an interior point is refused,
            // and any other anchor starts a new chain; a null id from createChain means the world
            // limit was reached.
            if (selection == null) {
                UUID endpointChain = savedData.findChainAtEndpoint(clickedPoint);
                if (endpointChain != null) {
                    savedData.setSelection(player.getUUID(), endpointChain, clickedPoint);
                    setSelection(stack, clickedPos, endpointChain);
                    player.displayClientMessage(Component.translatable("message.landeno.track_endpoint_selected"), true);
                    return InteractionResult.SUCCESS;
                }
                if (savedData.isInteriorPoint(clickedPoint)) {
                    player.displayClientMessage(Component.translatable("message.landeno.track_branch_not_supported"), true);
                    return InteractionResult.FAIL;
                }
                UUID chainId = savedData.createChain(clickedPos.asLong());
                if (chainId == null) {
                    player.displayClientMessage(Component.translatable("message.landeno.track_world_limit"), true);
                    return InteractionResult.FAIL;
                }
                savedData.setSelection(player.getUUID(), chainId, clickedPoint);
                setSelection(stack, clickedPos, chainId);
                savedData.sync(level);
                player.displayClientMessage(Component.translatable("message.landeno.track_anchor_set"), true);
                level.playSound(null, clickedPos, SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.7F, 1.2F);
                return InteractionResult.SUCCESS;
            }

            UUID chainId = selection.chainId();
            long selectedAnchor = selection.anchor();
            List<Long> selectedPoints = savedData.getPoints(chainId);
            // Clicking the selected anchor again ends the pick; a chain that is still a single
            // point is deleted, so this click cancels it.
            if (selectedAnchor == clickedPoint) {
                if (selectedPoints.size() == 1) {
                    savedData.removeChain(chainId);
                    savedData.sync(level);
                    player.displayClientMessage(Component.translatable("message.landeno.track_anchor_cancelled"), true);
                } else {
                    savedData.setSelection(player.getUUID(), null, 0L);
                    player.displayClientMessage(Component.translatable("message.landeno.track_completed"), true);
                }
                setSelection(stack, null, null);
                return InteractionResult.SUCCESS;
            }
            // The clicked anchor already belongs to some chain, either the selected one or another
            // one.
            UUID clickedChain = findChainContaining(savedData, clickedPoint);
            if (clickedChain != null) {
                if (clickedChain.equals(chainId)) {
                    List<Long> points = savedData.getPoints(chainId);
                    // Within its own chain, only the first or last point can be linked; linking
                    // the other end closes the loop.
                    if (clickedPoint != points.getFirst() && clickedPoint != points.getLast()) {
                        player.displayClientMessage(Component.translatable("message.landeno.track_branch_not_supported"), true);
                        return InteractionResult.FAIL;
                    }
                    // If closeChain refuses, the pick still ends with the "completed" message
                    // rather than a failure.
                    if (clickedPoint == selectedAnchor || !savedData.closeChain(chainId, selectedAnchor, clickedPoint)) {
                        savedData.setSelection(player.getUUID(), null, 0L);
                        setSelection(stack, null, null);
                        player.displayClientMessage(Component.translatable("message.landeno.track_completed"), true);
                        return InteractionResult.SUCCESS;
                    }
                    // Both ends are rotated, each toward the other, before the client is synced.
                    orientAnchorTowards(level, BlockPos.of(selectedAnchor), clickedPos);
                    orientAnchorTowards(level, clickedPos, BlockPos.of(selectedAnchor));
                    savedData.setSelection(player.getUUID(), null, 0L);
                    setSelection(stack, null, null);
                    savedData.sync(level);
                    player.displayClientMessage(Component.translatable("message.landeno.track_loop_closed"), true);
                    level.playSound(null, clickedPos, SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.7F, 1.5F);
                    return InteractionResult.SUCCESS;
                }
                // Another chain can only be joined at one of its endpoints; if the join fails, the
                // selection is kept and the click fails.
                if (savedData.isEndpoint(clickedChain, clickedPoint) && savedData.connectChains(chainId, selectedAnchor, clickedChain, clickedPoint)) {
                    orientAnchorTowards(level, BlockPos.of(selectedAnchor), clickedPos);
                    orientAnchorTowards(level, clickedPos, BlockPos.of(selectedAnchor));
                    savedData.setSelection(player.getUUID(), null, 0L);
                    setSelection(stack, null, null);
                    savedData.sync(level);
                    player.displayClientMessage(Component.translatable("message.landeno.track_chains_connected"), true);
                    level.playSound(null, clickedPos, SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.7F, 1.4F);
                    return InteractionResult.SUCCESS;
                }
                player.displayClientMessage(Component.translatable("message.landeno.track_connection_failed"), true);
                return InteractionResult.FAIL;
            }
            // The clicked anchor is on no chain, so it is appended at the selected end.
            if (!savedData.extendChain(chainId, selectedAnchor, clickedPoint)) {
                // The failure message depends on the point list read before the change, and any
                // other refusal is reported as the segment limit.
                player.displayClientMessage(Component.translatable(selectedPoints.contains(clickedPoint) ? "message.landeno.track_duplicate_anchor" : "message.landeno.track_segment_limit"), true);
                return InteractionResult.FAIL;
            }
            // A successful link always clears the selection, so each new segment needs a fresh
            // first click.
            savedData.setSelection(player.getUUID(), null, 0L);
            setSelection(stack, null, null);
            orientAnchorTowards(level, BlockPos.of(selectedAnchor), clickedPos);
            orientAnchorTowards(level, clickedPos, BlockPos.of(selectedAnchor));
            savedData.sync(level);
            player.displayClientMessage(Component.translatable("message.landeno.track_two_points_connected"), true);
            level.playSound(null, clickedPos, SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.7F, 1.4F);
            return InteractionResult.SUCCESS;
        }
        // Client side: nothing is written to the saved data here.
        if (context.getLevel().isClientSide()) updateClientPreviewSelection(context);
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide());
    }

    /**
     * Toggles the stack's anchor for the client preview: with no anchor stored, the clicked
     * position is written; otherwise it is cleared. The chain id is always cleared here. For
     * example, a first click on A stores A, and the next click on any anchor clears it.
     */
    private static void updateClientPreviewSelection(UseOnContext context) {
        BlockPos clickedPos = context.getClickedPos().immutable();
        if (!ModBlocks.isTobogganTrackAnchor(context.getLevel().getBlockState(clickedPos))) return;
        ItemStack stack = context.getItemInHand();
        if (context.getPlayer() != null && context.getPlayer().isShiftKeyDown()) {
            setSelection(stack, null, null);
            return;
        }
        BlockPos selected = getAnchor(stack);
        setSelection(stack, selected == null ? clickedPos : null, null);
    }

    /**
     * Linear scan over a snapshot of all chains that returns the first chain in iteration order
     * whose points contain the point, or null when no chain does.
     */
    private static UUID findChainContaining(TobogganTrackSavedData savedData, long point) {
        for (var entry : savedData.chainsSnapshot().entrySet()) {
            if (entry.getValue().contains(point)) return entry.getKey();
        }
        return null;
    }

    /**
     * Only blocks of the SOMMERRODELBAHN_STRECKENPFEILER type are rotated, and other anchor states
     * are left as they are.
     */
    private static void orientAnchorTowards(ServerLevel level, BlockPos anchor, BlockPos neighbor) {
        BlockState state = level.getBlockState(anchor);
        if (!state.is(ModBlocks.SOMMERRODELBAHN_STRECKENPFEILER.get())) return;
        // Only the horizontal offset counts: an anchor at (0,64,0) and a neighbor at (3,70,-2)
        // give the vector (3,-2).
        int rotation = TobogganTrackAnchorBlock.rotationFromVector(neighbor.getX() - anchor.getX(), neighbor.getZ() - anchor.getZ());
        // UPDATE_ALL notifies neighbors and sends the new state to clients.
        level.setBlock(anchor, state.setValue(TobogganTrackAnchorBlock.ROTATION, rotation), Block.UPDATE_ALL);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, context, tooltip, tooltipFlag);
        tooltip.add(Component.translatable("tooltip.landeno.hold_shift").withStyle(ChatFormatting.DARK_PURPLE));

        // The three usage lines appear only while Shift is held; otherwise just the hint line is
        // shown.
        if (Screen.hasShiftDown()) {
            tooltip.add(Component.translatable("tooltip.landeno.track_connector.1").withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.translatable("tooltip.landeno.track_connector.2").withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.translatable("tooltip.landeno.track_connector.3").withStyle(ChatFormatting.GRAY));
        }
    }
}
