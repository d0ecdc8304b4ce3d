/*
 * A cable item that builds cableway connections over several clicks. It keeps the pending
 * selection in the stack's custom data: a start wheel position under one key and the supports, in
 * click order, under another. Clicking a wheel first stores it as the start, and clicking supports
 * appends them while that start wheel is unconnected. Clicking a second wheel then either joins
 * two unconnected wheels, after distance and turn-angle checks, or links two connected, distinct,
 * reciprocal routes as transfer wheels. Clicking the start wheel again cancels, and all state
 * changes happen on the server.
 */
package net.landeno.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.landeno.block.CablewayRouteManager;
import net.landeno.block.CablewaySupportBlockEntity;
import net.landeno.block.SeilbahnRadBlockEntity;
import net.landeno.config.LandenoConfig;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class CablewayCableItem extends Item {
    /**
     * Reads the configured value on every call rather than caching it, so a changed setting
     * applies at once.
     */
    private static double routeLinkMaxDistance() {
        return LandenoConfig.SERVER.maximumRouteLinkDistance.get();
    }

    private static final String START_KEY = "cable_start";
    private static final String SUPPORTS_KEY = "cable_supports";

    public CablewayCableItem(Properties properties) {
        super(properties);
    }

    /**
     * Returns null when no start is stored; the tag is a copy, so reading never changes the stack.
     */
    public static BlockPos getConnectionStart(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.contains(START_KEY) ? BlockPos.of(tag.getLong(START_KEY)) : null;
    }

    /**
     * Returns a new mutable list in click order, empty when the key is absent, so callers may
     * append to it freely.
     */
    public static List<BlockPos> getConnectionSupports(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        List<BlockPos> supports = new ArrayList<>();
        for (long value : tag.getLongArray(SUPPORTS_KEY)) {
            supports.add(BlockPos.of(value));
        }
        return supports;
    }

    public enum DistanceViolation {
        NONE,
        TOO_SHORT,
        TOO_LONG
    }

    /**
     * Straight-line distance between the block coordinates, e.g. (0,64,0) to (3,64,4) is 5. The
     * minimum is checked first, so a distance below the minimum is TOO_SHORT even if it also
     * exceeds the maximum.
     */
    public static DistanceViolation getDistanceViolation(BlockPos startPos, BlockPos targetPos) {
        double distance = Math.sqrt(startPos.distSqr(targetPos));
        if (distance < LandenoConfig.SERVER.minimumWheelDistance.get()) {
            return DistanceViolation.TOO_SHORT;
        }
        if (distance > LandenoConfig.SERVER.maximumWheelDistance.get()) {
            return DistanceViolation.TOO_LONG;
        }
        return DistanceViolation.NONE;
    }

    /**
     * Measures each support's turn in the horizontal plane only, as the angle between its incoming
     * and outgoing XZ directions. The last support's outgoing leg runs to the target. Example:
     * start (0,0,0), support (10,0,0), target (10,0,10) gives incoming (10,0), outgoing (0,10),
     * dot 0 and so 90 degrees. A straight run gives 0 and a full reversal 180.
     */
    public static double getLargestSupportTurn(BlockPos startPos, List<BlockPos> supports, BlockPos targetPos) {
        if (supports.isEmpty()) {
            return 0.0D;
        }
        double largestTurn = 0.0D;
        BlockPos previous = startPos;
        for (int index = 0; index < supports.size(); index++) {
            BlockPos current = supports.get(index);
            BlockPos next = index + 1 < supports.size() ? supports.get(index + 1) : targetPos;
            double incomingX = current.getX() - previous.getX();
            double incomingZ = current.getZ() - previous.getZ();
            double outgoingX = next.getX() - current.getX();
            double outgoingZ = next.getZ() - current.getZ();
            double incomingLength = Math.sqrt(incomingX * incomingX + incomingZ * incomingZ);
            double outgoingLength = Math.sqrt(outgoingX * outgoingX + outgoingZ * outgoingZ);
            // A leg with no horizontal length, such as a support directly above the previous
            // point, has no direction and is skipped.
            if (incomingLength > 0.000001D && outgoingLength > 0.000001D) {
                double dot = (incomingX * outgoingX + incomingZ * outgoingZ) / (incomingLength * outgoingLength);
                // Rounding can push the normalised dot slightly past ±1, where acos would return
                // NaN; clamping prevents that.
                largestTurn = Math.max(largestTurn, Math.toDegrees(Math.acos(Math.clamp(dot, -1.0D, 1.0D))));
            }
            previous = current;
        }
        return largestTurn;
    }

    /**
     * Always false when turn limiting is off in the config. The tiny margin keeps an angle equal
     * to the limit, give or take rounding, from being rejected.
     */
    public static boolean hasSupportTurnViolation(BlockPos startPos, List<BlockPos> supports, BlockPos targetPos) {
        return LandenoConfig.SERVER.limitSupportTurns.get()
                && getLargestSupportTurn(startPos, supports, targetPos)
                > LandenoConfig.SERVER.maximumSupportTurnAngle.get() + 0.000001D;
    }

    /**
     * Combines in one boolean the checks the route-link branch of useOn makes one by one. The
     * reciprocal checks run before sameRoute, and they guarantee a non-null partner, which
     * sameRoute dereferences.
     */
    public static boolean canLinkRoutes(Level level, BlockPos startPos, SeilbahnRadBlockEntity startWheel, BlockPos targetPos,
                                         SeilbahnRadBlockEntity targetWheel) {
        return startWheel.hasConnection()
                && targetWheel.hasConnection()
                && startWheel.getTransferWheel() == null
                && targetWheel.getTransferWheel() == null
                && Math.sqrt(startPos.distSqr(targetPos)) <= routeLinkMaxDistance()
                && isReciprocalRoute(level, startPos, startWheel)
                && isReciprocalRoute(level, targetPos, targetWheel)
                && !sameRoute(startWheel, targetWheel);
    }

    /**
     * The start and the supports are cleared together, so stale supports never carry over into a
     * new connection. With no other custom data left the component goes, so the stack stacks with
     * fresh cables again.
     */
    private static void clearConnectionStart(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.remove(START_KEY);
        tag.remove(SUPPORTS_KEY);
        CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        // Without a player there is no one to message or charge, so the use passes on.
        if (player == null) {
            return InteractionResult.PASS;
        }
        // The client reports success without touching the stack; the server holds the real
        // selection.
        if (level.isClientSide) {
            return InteractionResult.sidedSuccess(true);
        }

        BlockEntity blockEntity = level.getBlockEntity(pos);
        // The stored start may point at a block that is no longer a wheel, so each branch
        // re-checks it.
        BlockPos startPos = getConnectionStart(stack);

        if (blockEntity instanceof CablewaySupportBlockEntity) {
            // Supports can only be collected while a stored start is still an unconnected wheel;
            // otherwise the whole selection is thrown away.
            if (startPos == null || !(level.getBlockEntity(startPos) instanceof SeilbahnRadBlockEntity startWheel)
                    || startWheel.hasConnection()) {
                clearConnectionStart(stack);
                player.displayClientMessage(Component.translatable("message.landeno.click_wheel"), true);
                return InteractionResult.FAIL;
            }
            List<BlockPos> supports = getConnectionSupports(stack);
            // A repeated support is refused but the selection is kept.
            if (supports.contains(pos)) {
                player.displayClientMessage(Component.translatable("message.landeno.support_already_selected"), true);
                return InteractionResult.FAIL;
            }
            supports.add(pos);
            // Re-reads the tag so that writing the supports back keeps the start key.
            CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            tag.putLongArray(SUPPORTS_KEY, supports.stream().mapToLong(BlockPos::asLong).toArray());
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            player.displayClientMessage(Component.translatable("message.landeno.support_added", supports.size()), true);
            level.playSound(null, pos, SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.8F, 1.2F);
            return InteractionResult.SUCCESS;
        }

        if (blockEntity instanceof SeilbahnRadBlockEntity targetWheel) {
            // The first wheel click only records the start. The message depends on whether that
            // wheel is already connected, which decides between route-link mode and a new
            // connection.
            if (startPos == null) {
                CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                tag.putLong(START_KEY, pos.asLong());
                stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));

                player.displayClientMessage(Component.translatable(targetWheel.hasConnection()
                        ? "message.landeno.route_link_start"
                        : "message.landeno.connection_start", LandenoConfig.SERVER.maximumRouteLinkDistance.get()), true);
                level.playSound(null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                        net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 1.0F);
                return InteractionResult.SUCCESS;
            }

            // Clicking the start wheel again cancels, and clearConnectionStart drops any collected
            // supports with it.
            if (startPos.equals(pos)) {
                clearConnectionStart(stack);
                player.displayClientMessage(Component.translatable("message.landeno.connection_cancelled"), true);
                level.playSound(null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                        net.minecraft.sounds.SoundEvents.WOODEN_BUTTON_CLICK_OFF, net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 1.0F);
                return InteractionResult.SUCCESS;
            }

            if (level.getBlockEntity(startPos) instanceof SeilbahnRadBlockEntity startWheel) {
                // New connection: the start is unconnected, so the target must be too.
                if (!startWheel.hasConnection()) {
                    if (targetWheel.hasConnection()) {
                        player.displayClientMessage(Component.translatable("message.landeno.disconnect_first"), true);
                        return InteractionResult.FAIL;
                    }
                    DistanceViolation distanceViolation = getDistanceViolation(startPos, pos);
                    if (distanceViolation == DistanceViolation.TOO_SHORT) {
                        player.displayClientMessage(Component.translatable("message.landeno.connection_too_short",
                                LandenoConfig.SERVER.minimumWheelDistance.get()), true);
                        return InteractionResult.FAIL;
                    }
                    if (distanceViolation == DistanceViolation.TOO_LONG) {
                        player.displayClientMessage(Component.translatable("message.landeno.connection_too_long",
                                LandenoConfig.SERVER.maximumWheelDistance.get()), true);
                        return InteractionResult.FAIL;
                    }

                    // The turn check runs only after the distance checks pass, and it uses the
                    // supports collected so far with the clicked wheel as the end point.
                    List<BlockPos> supports = getConnectionSupports(stack);
                    if (hasSupportTurnViolation(startPos, supports, pos)) {
                        player.displayClientMessage(Component.translatable("message.landeno.connection_curve_too_sharp",
                                Math.round(getLargestSupportTurn(startPos, supports, pos)),
                                LandenoConfig.SERVER.maximumSupportTurnAngle.get()), true);
                        return InteractionResult.FAIL;
                    }
                    // The start wheel gets the supports in click order and the target gets them
                    // reversed, so each wheel lists them from its own end. For example, [A,B]
                    // becomes [B,A] for the target.
                    startWheel.connectTo(pos, supports);
                    List<BlockPos> reverseSupports = new ArrayList<>(supports);
                    Collections.reverse(reverseSupports);
                    targetWheel.connectTo(startPos, reverseSupports);
                    // Support neighbours are set only after both wheels have stored the
                    // connection.
                    CablewayRouteManager.configureSupportNeighbours(level, startPos, pos, supports);
                    clearConnectionStart(stack);
                    // Players in creative building mode are not charged a cable.
                    if (!player.getAbilities().instabuild) {
                        stack.shrink(1);
                    }
                    player.displayClientMessage(Component.translatable("message.landeno.connection_success"), true);
                    level.playSound(null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                            net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 1.0F);
                    return InteractionResult.SUCCESS;
                }

                // A connected start reaches here, so this effectively asks whether the target is
                // connected too.
                if (startWheel.hasConnection() && targetWheel.hasConnection()) {
                    if (startWheel.getTransferWheel() != null || targetWheel.getTransferWheel() != null) {
                        player.displayClientMessage(Component.translatable("message.landeno.route_link_already_connected"), true);
                        return InteractionResult.FAIL;
                    }
                    // Both routes must point back at their wheels and must differ, so a wheel
                    // cannot be linked to its own line.
                    if (!isReciprocalRoute(level, startPos, startWheel) || !isReciprocalRoute(level, pos, targetWheel)
                            || sameRoute(startWheel, targetWheel)) {
                        player.displayClientMessage(Component.translatable("message.landeno.route_link_different_routes"), true);
                        return InteractionResult.FAIL;
                    }
                    double distance = Math.sqrt(startPos.distSqr(pos));
                    if (distance > routeLinkMaxDistance()) {
                        player.displayClientMessage(Component.translatable("message.landeno.route_link_too_far",
                                LandenoConfig.SERVER.maximumRouteLinkDistance.get()), true);
                        return InteractionResult.FAIL;
                    }
                    // The two-cable requirement is checked before any state changes, so a failure
                    // leaves both wheels untouched.
                    if (!player.getAbilities().instabuild && stack.getCount() < 2) {
                        player.displayClientMessage(Component.translatable("message.landeno.route_link_needs_two_cables"), true);
                        return InteractionResult.FAIL;
                    }
                    // Each wheel records the other as its transfer wheel, which makes the link
                    // symmetric.
                    startWheel.setTransferWheel(pos);
                    targetWheel.setTransferWheel(startPos);
                    clearConnectionStart(stack);
                    if (!player.getAbilities().instabuild) {
                        stack.shrink(2);
                    }
                    player.displayClientMessage(Component.translatable("message.landeno.route_link_created"), true);
                    level.playSound(null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                            net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 1.0F);
                    return InteractionResult.SUCCESS;
                }
                // Here the start wheel is connected but the target is not.
                player.displayClientMessage(Component.translatable("message.landeno.route_link_both_connected"), true);
                return InteractionResult.FAIL;
            }

            // The stored start no longer holds a wheel, so the selection is discarded.
            clearConnectionStart(stack);
            player.displayClientMessage(Component.translatable("message.landeno.click_wheel"), true);
            return InteractionResult.FAIL;
        }

        // Clicking any other block only shows a hint and keeps the current selection.
        player.displayClientMessage(Component.translatable("message.landeno.click_wheel"), true);
        return InteractionResult.FAIL;
    }

    /**
     * True only when the partner position holds a wheel whose own partner is this wheel. A null
     * partner gives false.
     */
    private static boolean isReciprocalRoute(Level level, BlockPos wheelPos, SeilbahnRadBlockEntity wheel) {
        BlockPos connectedPos = wheel.getConnectedRad();
        return connectedPos != null
                && level.getBlockEntity(connectedPos) instanceof SeilbahnRadBlockEntity connectedWheel
                && wheelPos.equals(connectedWheel.getConnectedRad());
    }

    /**
     * The wheels count as the same route if either is the other's partner or both share one
     * partner. The first wheel must have a partner, or the last comparison would throw.
     */
    private static boolean sameRoute(SeilbahnRadBlockEntity first, SeilbahnRadBlockEntity second) {
        BlockPos firstPartner = first.getConnectedRad();
        BlockPos secondPartner = second.getConnectedRad();
        return first.getBlockPos().equals(secondPartner)
                || second.getBlockPos().equals(firstPartner)
                || firstPartner.equals(secondPartner);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);
        tooltipComponents.add(Component.translatable("tooltip.landeno.hold_shift").withStyle(ChatFormatting.DARK_PURPLE));
        // The three detail lines appear only while Shift is held; otherwise only the hint line
        // shows.
        if (Screen.hasShiftDown()) {
            tooltipComponents.add(Component.translatable("tooltip.landeno.cableway_cable.1").withStyle(ChatFormatting.GRAY));
            tooltipComponents.add(Component.translatable("tooltip.landeno.cableway_cable.2").withStyle(ChatFormatting.GRAY));
            tooltipComponents.add(Component.translatable("tooltip.landeno.cableway_cable.3").withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * A shorter tooltip that shows just the first detail line under Shift.
     */
    private void appendLegacyHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltipComponents,
                                 TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);
        tooltipComponents.add(Component.translatable("tooltip.landeno.hold_shift").withStyle(ChatFormatting.DARK_PURPLE));
        if (Screen.hasShiftDown()) {
            tooltipComponents.add(Component.translatable("tooltip.landeno.cableway_cable.1").withStyle(ChatFormatting.GRAY));
        }
    }
}
