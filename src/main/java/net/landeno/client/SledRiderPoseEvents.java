/*
 * While a player seated on a SledSeatEntity is drawn, turns the body to the seat's yaw and tilts
 * the pose stack by the seat's pitch, then puts the body yaw back afterwards. The Pre handler
 * saves the old yaw values per player and the Post handler removes and restores them, so the
 * change only lasts for that one render.
 */
package net.landeno.client;

import java.util.IdentityHashMap;
import java.util.Map;

import net.landeno.entity.SledSeatEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Quaternionf;

/**
 * Richtet den Körper eines Spielers auf dem Schlittensitz nach dem Sitz aus
 * und neigt ihn mit dessen Neigung. Nach dem Rendern wird die ursprüngliche
 * Körperdrehung wiederhergestellt.
 */
@EventBusSubscriber(modid = "landeno", value = Dist.CLIENT)
public final class SledRiderPoseEvents {
    private SledRiderPoseEvents() {
    }

    /**
     * Keyed by object identity, so each player instance gets its own saved pose.
     */
    private static final Map<Player, RiderPose> SAVED_POSES = new IdentityHashMap<>();

    @SubscribeEvent
    public static void beforePlayerRender(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        if (!(player.getVehicle() instanceof SledSeatEntity sled)) {
            return;
        }

        // Setting both current and previous yaw stops interpolation from blending toward the old
        // body yaw.
        SAVED_POSES.put(player, new RiderPose(player.yBodyRot, player.yBodyRotO));
        player.yBodyRot = sled.getYRot();
        player.yBodyRotO = sled.getYRot();

        // Mit der Neigung des Sitzes kippen.
        if (Math.abs(sled.getXRot()) > 0.01F) {
            // Drehachse ist die lokale Querachse des Körpers.
            double vanillaBodyYaw = Math.toRadians(180.0F - sled.getYRot());
            // Horizontal right axis of the body: for seat yaw 0 the angle is pi, giving the axis
            // (-1, 0, 0).
            float localRightX = (float) Math.cos(vanillaBodyYaw);
            float localRightZ = (float) -Math.sin(vanillaBodyYaw);
            event.getPoseStack().mulPose(new Quaternionf().fromAxisAngleRad(
                    localRightX, 0.0F, localRightZ, (float) Math.toRadians(-sled.getXRot())));
        }
    }

    @SubscribeEvent
    public static void afterPlayerRender(RenderPlayerEvent.Post event) {
        Player player = event.getEntity();
        RiderPose pose = SAVED_POSES.remove(player);
        // Players not on a sled were never saved, so nothing is restored for them.
        if (pose == null) return;

        player.yBodyRot = pose.bodyYaw();
        player.yBodyRotO = pose.previousBodyYaw();
    }

    private record RiderPose(float bodyYaw, float previousBodyYaw) {
    }
}
