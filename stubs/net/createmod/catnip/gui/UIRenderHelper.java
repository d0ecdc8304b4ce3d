// Stand-in for Catnip's UIRenderHelper (net.createmod.catnip.gui): draws GUI textures through GuiGraphics.blit.
package net.createmod.catnip.gui;

import net.minecraft.client.gui.GuiGraphics;

public final class UIRenderHelper {
    private UIRenderHelper() {
    }

    /** The texture stretched over the area (drawn here as one blit of the area's size). */
    public static void drawStretched(GuiGraphics graphics, int left, int top, int w, int h, int z, TextureSheetSegment tex) {
        // z is ignored here; Catnip draws at that depth.
        graphics.blit(tex.getLocation(), left, top, tex.getStartX(), tex.getStartY(), w, h, 256, 256);
    }

    /** The texture cut to the area. */
    public static void drawCropped(GuiGraphics graphics, int left, int top, int w, int h, int z, TextureSheetSegment tex) {
        graphics.blit(tex.getLocation(), left, top, tex.getStartX(), tex.getStartY(), Math.min(w, tex.getWidth()),
                Math.min(h, tex.getHeight()), 256, 256);
    }
}
