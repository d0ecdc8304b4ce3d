/*
 * Package-private drawing helpers for screens in this package. One draws an 18x18 slot background
 * from a texture sheet; the other draws a brass frame from corner and edge textures.
 */
package net.landeno.client;

import com.simibubi.create.foundation.gui.AllGuiTextures;

import net.createmod.catnip.gui.UIRenderHelper;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

final class GroomerGui {
    private static final ResourceLocation FREQUENCY_SLOTS = ResourceLocation.fromNamespaceAndPath(
        "simulated",
        "textures/gui/linked_typewriter/linked_typewriter.png"
    );

    private GroomerGui() {}

    static void renderFrequencySlot(GuiGraphics graphics, int slotX, int slotY, int u) {
        // Reads the 18x18 region at row 127 and column u of a 256x256 sheet and draws it 1 px up
        // and left, so a 16-px slot sits inside its border. HeckfraeseScreen passes u 0 and 18 for
        // two slot looks.
        graphics.blit(FREQUENCY_SLOTS, slotX - 1, slotY - 1, u, 127.0F, 18, 18, 256, 256);
    }

    /**
     * Corners take 4 px and the 3-px edges fill between them, so width and height must each be at
     * least 8.
     */
    static void renderBrassFrame(GuiGraphics graphics, int x, int y, int width, int height) {
        AllGuiTextures.BRASS_FRAME_TL.render(graphics, x, y);
        AllGuiTextures.BRASS_FRAME_TR.render(graphics, x + width - 4, y);
        AllGuiTextures.BRASS_FRAME_BL.render(graphics, x, y + height - 4);
        AllGuiTextures.BRASS_FRAME_BR.render(graphics, x + width - 4, y + height - 4);

        UIRenderHelper.drawStretched(graphics, x, y + 4, 3, height - 8, 0, AllGuiTextures.BRASS_FRAME_LEFT);
        UIRenderHelper.drawStretched(graphics, x + width - 3, y + 4, 3, height - 8, 0, AllGuiTextures.BRASS_FRAME_RIGHT);
        UIRenderHelper.drawCropped(graphics, x + 4, y, width - 8, 3, 0, AllGuiTextures.BRASS_FRAME_TOP);
        UIRenderHelper.drawCropped(graphics, x + 4, y + height - 3, width - 8, 3, 0, AllGuiTextures.BRASS_FRAME_BOTTOM);
    }
}
