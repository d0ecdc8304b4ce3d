/*
 * Lets a player who is not already riding sit in an empty sled seat by right-clicking a block next
 * to it on the server. Seats without passengers within 1.5 blocks of the hit point are collected,
 * narrowed to those whose bounding box grown by one block contains the hit point, and the nearest
 * is chosen. The event is cancelled with CONSUME only when mounting succeeds, so otherwise the
 * block's normal use goes ahead.
 */
package net.landeno.event;

import java.util.Comparator;

import net.landeno.entity.SledSeatEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "landeno")
public final class SledSeatInteractionEvents {
    private SledSeatInteractionEvents() {}

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().isClientSide() || event.getEntity().isPassenger() || !(event.getLevel() instanceof ServerLevel level)) return;

        Vec3 hit = event.getHitVec().getLocation();
        SledSeatEntity seat = level.getEntitiesOfClass(
                SledSeatEntity.class,
                new AABB(hit, hit).inflate(1.5D),
                candidate -> candidate.getPassengers().isEmpty())
                .stream()
                .filter(candidate -> candidate.getBoundingBox().inflate(1.0D).contains(hit))
                .min(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(hit)))
                .orElse(null);
        // startRiding is forced; a seat that still refuses the rider leaves the event untouched.
        if (seat != null && event.getEntity().startRiding(seat, true)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);
        }
    }
}
