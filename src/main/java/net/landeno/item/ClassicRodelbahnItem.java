/*
 * Sled item whose air use and block use both go to RodelbahnItem's static helpers, passing true in
 * both calls. Its tooltip always shows a shift hint and adds three gray lines while shift is held.
 */
package net.landeno.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * Classic sled item: places the sled with the legacy model through RodelbahnItem's shared helpers.
 * It is a plain item, so the sled block keeps the backrest sled as its block item.
 */
public class ClassicRodelbahnItem extends Item {

    public ClassicRodelbahnItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // The flag is true here and in useOn, so both paths place the same kind of sled.
        return RodelbahnItem.useSled(level, player, hand, true);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return RodelbahnItem.useSledOn(context, true);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
                                TooltipFlag tooltipFlag) {
        // Any tooltip lines from the base item come first; the shift hint is always added after
        // them.
        super.appendHoverText(stack, context, tooltip, tooltipFlag);
        tooltip.add(Component.translatable("tooltip.landeno.hold_shift").withStyle(ChatFormatting.DARK_PURPLE));
        // Screen.hasShiftDown reads the client keyboard, which works because tooltips are built on
        // the client.
        if (!Screen.hasShiftDown()) {
            return;
        }
        tooltip.add(Component.translatable("tooltip.landeno.toboggan.1").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.landeno.toboggan.2").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.landeno.toboggan.3").withStyle(ChatFormatting.GRAY));
    }
}
