/*
 * Client-side key listener: when A goes down while F3 is held and a player and level exist, it
 * calls GondolaChunkRefreshPayload.send; it ignores every other key event.
 */
package net.landeno.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.landeno.network.GondolaChunkRefreshPayload;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "landeno", value = Dist.CLIENT)
public final class GondolaChunkRefreshClient {
    private GondolaChunkRefreshClient() {}

    // F3 + A also triggers a gondola chunk refresh
    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        // Only the initial press counts, so holding A does not repeat the send.
        if (event.getKey() != GLFW.GLFW_KEY_A || event.getAction() != GLFW.GLFW_PRESS) {
            return;
        }

        var minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }

        // F3 is read straight from the window's key state, because the event itself only reports
        // A.
        if (!InputConstants.isKeyDown(minecraft.getWindow().getWindow(), GLFW.GLFW_KEY_F3)) {
            return;
        }

        GondolaChunkRefreshPayload.send();
    }
}
