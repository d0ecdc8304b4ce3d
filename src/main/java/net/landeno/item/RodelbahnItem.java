/*
 * Places a sled through TobogganConstraintManager instead of placing its block, either from a
 * right-click in the air or on a block. The package-level static useSled and useSledOn take a
 * legacyModel flag, so other items in the package can share them. All real work runs on the
 * server; the client only reports success. One item is used up only after the manager reports that
 * a sled was built, and never in creative mode. A block click first tries to seat the player in a
 * nearby empty sled seat.
 */
package net.landeno.item;

import com.mojang.logging.LogUtils;

import java.util.Comparator;
import java.util.List;

import net.landeno.DemoFeatures;
import net.landeno.aeronautics.TobogganConstraintManager;
import net.landeno.entity.SledSeatEntity;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public class RodelbahnItem extends BlockItem {
    private static final Logger LOGGER = LogUtils.getLogger();

    public RodelbahnItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // This item always uses the new model.
        return useSled(level, player, hand, false);
    }

    static InteractionResultHolder<ItemStack> useSled(Level level, Player player, InteractionHand hand,
                                                      boolean legacyModel) {
        ItemStack stack = player.getItemInHand(hand);
        // The feature gate applies only to the new model; the legacy model is always allowed.
        if (!legacyModel && !DemoFeatures.hasBackrestSled()) {
            return InteractionResultHolder.fail(stack);
        }
        if (level.isClientSide()) {
            return InteractionResultHolder.success(stack);
        }

        LOGGER.info("Rodelbahn placement: air-use received on server for player {}.", player.getGameProfile().getName());
        if (level instanceof ServerLevel serverLevel) {
            // Right-clicking the air also asks the manager to assemble a sled.
            if (!TobogganConstraintManager.placeSled(serverLevel, player, null, legacyModel)) {
                LOGGER.info("Rodelbahn placement stopped: no sled was assembled from the air-use.");
                return new InteractionResultHolder<>(InteractionResult.FAIL, stack);
            }
            LOGGER.info("Rodelbahn placement completed from air-use.");
            // The stack shrinks only after success, so a failed attempt keeps the item.
            consumeOne(player, stack);
            return new InteractionResultHolder<>(InteractionResult.CONSUME, stack);
        }
        // Reached only when a non-client level is not a ServerLevel.
        LOGGER.warn("Rodelbahn placement stopped: use event did not have a ServerLevel.");
        return new InteractionResultHolder<>(InteractionResult.FAIL, stack);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return useSledOn(context, false);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
                                TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, context, tooltip, tooltipFlag);
        tooltip.add(Component.translatable("tooltip.landeno.hold_shift").withStyle(ChatFormatting.DARK_PURPLE));
        if (!Screen.hasShiftDown()) {
            return;
        }
        tooltip.add(Component.translatable("tooltip.landeno.toboggan_v2.1").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.landeno.toboggan_v2.2").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.landeno.toboggan_v2.3").withStyle(ChatFormatting.GRAY));
    }

    static InteractionResult useSledOn(UseOnContext context, boolean legacyModel) {
        Level level = context.getLevel();
        if (!legacyModel && !DemoFeatures.hasBackrestSled()) {
            return InteractionResult.FAIL;
        }
        if (level.isClientSide()) {
            LOGGER.debug("Rodelbahn placement: client received a click on {}.", context.getClickedPos());
            // sidedSuccess(true) gives SUCCESS on the client.
            return InteractionResult.sidedSuccess(true);
        }

        Player player = context.getPlayer();
        LOGGER.info("Rodelbahn placement: block clicked at {}.", context.getClickedPos());
        if (level instanceof ServerLevel serverLevel) {
            // The player is needed both for mounting a seat and for the manager.
            if (player == null) {
                LOGGER.warn("Rodelbahn placement stopped: clicked-block event had no player.");
                return InteractionResult.FAIL;
            }
            // If right-click mounts a nearby free sled seat instead, leave the item untouched.
            Vec3 clickLocation = context.getClickLocation();
            // The box is a 3-block cube centred on the click point, and only seats with no
            // passengers are kept. The click must then lie inside the seat's box grown by 1, and
            // the seat nearest the click, by squared distance, wins.
            var seatSearchArea = new AABB(clickLocation, clickLocation).inflate(1.5);
            SledSeatEntity seat = serverLevel.getEntitiesOfClass(SledSeatEntity.class, seatSearchArea,
                            candidate -> candidate.getPassengers().isEmpty())
                    .stream()
                    .filter(candidate -> candidate.getBoundingBox().inflate(1.0).contains(clickLocation))
                    .min(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(clickLocation)))
                    .orElse(null);
            // A successful mount returns without using the item; if mounting fails, sled placement
            // is tried instead.
            if (seat != null && player.startRiding(seat, true)) {
                return InteractionResult.CONSUME;
            }
            if (!TobogganConstraintManager.placeSled(serverLevel, player, context.getClickedPos(), legacyModel)) {
                LOGGER.info("Rodelbahn placement stopped: no sled was assembled from the block click.");
                return InteractionResult.FAIL;
            }
            LOGGER.info("Rodelbahn placement completed from block click.");
            consumeOne(player, context.getItemInHand());
            return InteractionResult.CONSUME;
        }
        LOGGER.warn("Rodelbahn placement stopped: clicked-block event did not have a ServerLevel.");
        return InteractionResult.FAIL;
    }

    private static void consumeOne(Player player, ItemStack stack) {
        // instabuild is set in creative mode, where the stack is left as is.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
    }

}
