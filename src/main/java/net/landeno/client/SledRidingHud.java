/*
 * Draws a brass-framed panel near the bottom centre of the screen after the vanilla GUI, but only
 * while the local player rides a SledSeatEntity. The panel shows the seat's speed in km/h, its
 * brake percentage in a colour that warns as braking rises, and a bar whose filled length shrinks
 * as the brake increases.
 */
package net.landeno.client;

import com.simibubi.create.foundation.gui.AllGuiTextures;

import java.util.Locale;

import net.landeno.entity.SledSeatEntity;
import net.createmod.catnip.gui.UIRenderHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "landeno", value = Dist.CLIENT)
public final class SledRidingHud
{
    private SledRidingHud()
    {
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event)
    {
        Minecraft minecraft = Minecraft.getInstance();
        // Nothing is drawn when there is no player or the player's vehicle is not a sled seat; the
        // pattern match also binds the seat for the reads below.
        if (minecraft.player == null || !(minecraft.player.getVehicle() instanceof SledSeatEntity seat))
        {
            return;
        }

        // The panel is 164 wide and 48 tall, centred on the screen with its bottom 13 pixels above
        // the screen's bottom edge; for a GUI 480 wide, centreX is 240 and left is 158.
        int centerX = event.getGuiGraphics().guiWidth() / 2;
        int top = event.getGuiGraphics().guiHeight() - 61;
        int left = centerX - 82;
        int brakePercent = seat.getBrakePercent();
        // The accent colour is red at 70 percent brake or more, yellow from 1 to 69, and green at
        // 0.
        int accent = seat.getBrakePercent() >= 70 ? 0xFFFF6655
                : seat.getBrakePercent() > 0 ? 0xFFFFD36A
                : 0xFF73D98B;

        UIRenderHelper.drawStretched(event.getGuiGraphics(), left, top, 164, 48, 0, AllGuiTextures.VALUE_SETTINGS_OUTER_BG);
        // The corner pieces sit at offsets 160 and 44, and the edge strips fill the 156 by 40 span
        // between them, so the frame closes exactly around the 164 by 48 background.
        AllGuiTextures.BRASS_FRAME_TL.render(event.getGuiGraphics(), left, top);
        AllGuiTextures.BRASS_FRAME_TR.render(event.getGuiGraphics(), left + 160, top);
        AllGuiTextures.BRASS_FRAME_BL.render(event.getGuiGraphics(), left, top + 44);
        AllGuiTextures.BRASS_FRAME_BR.render(event.getGuiGraphics(), left + 160, top + 44);

        UIRenderHelper.drawStretched(event.getGuiGraphics(), left, top + 4, 3, 40, 0, AllGuiTextures.BRASS_FRAME_LEFT);
        UIRenderHelper.drawStretched(event.getGuiGraphics(), left + 161, top + 4, 3, 40, 0, AllGuiTextures.BRASS_FRAME_RIGHT);
        UIRenderHelper.drawCropped(event.getGuiGraphics(), left + 4, top, 156, 3, 0, AllGuiTextures.BRASS_FRAME_TOP);
        UIRenderHelper.drawCropped(event.getGuiGraphics(), left + 4, top + 45, 156, 3, 0, AllGuiTextures.BRASS_FRAME_BOTTOM);

        // The speed is scaled by 3.6, the metres-per-second to km/h factor, and printed with no
        // decimals under Locale.ROOT, so a speed of 10 shows as "36 km/h" whatever the player's
        // locale.
        event.getGuiGraphics().drawString(minecraft.font, Component.literal(String.format(Locale.ROOT, "%.0f km/h", seat.getSpeed() * 3.6F)),
                left + 9, top + 6, 0xFFFFFFFF, false);
        event.getGuiGraphics().drawString(minecraft.font, Component.translatable("gui.landeno.sled_brake", brakePercent),
                left + 9, top + 19, accent, false);

        int trackLeft = left + 18;
        int trackTop = top + 34;
        int trackWidth = 128;
        event.getGuiGraphics().fill(trackLeft, trackTop, trackLeft + trackWidth, trackTop + 8, 0xFF242424);
        // The bar shows the share of speed the brake leaves: brake 0 fills all 128 pixels, brake
        // 50 fills round(0.5 × 128) = 64, and brake 100 fills none.
        int usedWidth = Math.round((100 - brakePercent) / 100.0F * trackWidth);
        // The bar texture is tiled in steps one pixel narrower than its width, and the last tile
        // is cropped to the pixels left, so the bar ends exactly at usedWidth.
        for (int offset = 0; offset < usedWidth; offset += AllGuiTextures.VALUE_SETTINGS_BAR.getWidth() - 1)
        {
            UIRenderHelper.drawCropped(event.getGuiGraphics(), trackLeft + offset, trackTop,
                    Math.min(AllGuiTextures.VALUE_SETTINGS_BAR.getWidth() - 1, usedWidth - offset), 8, 0,
                    AllGuiTextures.VALUE_SETTINGS_BAR);
        }
    }
}
