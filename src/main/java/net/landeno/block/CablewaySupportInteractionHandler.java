/*
 * Catches sneaking right-clicks with a wrench on the server before block use, so a support can be
 * removed by clicking any part of its oversized model, even where that part lies over another
 * block. The support is found from the hit point and passed to CablewayRouteManager.removeSupport.
 * The event is then canceled with SUCCESS so the clicked block's own interaction does not run.
 */
package net.landeno.block;

import com.simibubi.create.AllItems;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "landeno")
public final class CablewaySupportInteractionHandler {
    private CablewaySupportInteractionHandler() {
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Client-side clicks, clicks without sneaking and clicks without a wrench are left to
        // normal handling.
        if (event.getLevel().isClientSide()
                || !event.getEntity().isShiftKeyDown()
                || (!event.getItemStack().is(AllItems.WRENCH.get()) && !event.getItemStack().is(Tags.Items.TOOLS_WRENCH))) {
            return;
        }

        CablewaySupportBlockEntity support = findClickedSupport(event.getLevel(), event.getHitVec().getLocation(), event.getPos());
        // When no support's render box holds the hit, the event continues uncanceled.
        if (support == null) {
            return;
        }

        if (CablewayRouteManager.removeSupport(event.getLevel(), support)) {
            event.getEntity().displayClientMessage(Component.translatable("message.landeno.support_removed"), true);
            event.getLevel().playSound(null, support.getBlockPos(), SoundEvents.WOODEN_BUTTON_CLICK_OFF, SoundSource.BLOCKS, 0.8f, 1.0f);
        } else {
            event.getEntity().displayClientMessage(Component.translatable("message.landeno.support_not_connected"), true);
        }
        // The event is canceled whether or not removal worked, so the not-connected case still
        // consumes the click.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * Scans 4 blocks sideways, as far as the render box reaches, and from 4 below to 1 above the
     * hit, since a support sits below the parts of its model it can be clicked on. Among supports
     * whose render box holds the hit point, the one with the nearest centre wins.
     */
    private static CablewaySupportBlockEntity findClickedSupport(Level level, Vec3 hit, BlockPos clickedPos) {
        CablewaySupportBlockEntity closest = null;
        double closestDistance = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.betweenClosed(clickedPos.offset(-4, -4, -4), clickedPos.offset(4, 1, 4))) {
            BlockEntity entity = level.getBlockEntity(pos);
            if (!(entity instanceof CablewaySupportBlockEntity support) || !support.getRenderBoundingBox().contains(hit)) {
                continue;
            }
            // This is the squared distance to the block centre; on a tie, the support found first
            // in the scan is kept.
            double distance = support.getBlockPos().distToCenterSqr(hit.x, hit.y, hit.z);
            if (distance < closestDistance) {
                closest = support;
                closestDistance = distance;
            }
        }
        return closest;
    }
}
