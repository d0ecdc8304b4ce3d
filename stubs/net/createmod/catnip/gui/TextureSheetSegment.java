// Stand-in for Catnip's TextureSheetSegment (net.createmod.catnip.gui): a region of a GUI texture sheet.
package net.createmod.catnip.gui;

import net.minecraft.resources.ResourceLocation;

public interface TextureSheetSegment {
    ResourceLocation getLocation();

    int getStartX();

    int getStartY();

    int getWidth();

    int getHeight();
}
