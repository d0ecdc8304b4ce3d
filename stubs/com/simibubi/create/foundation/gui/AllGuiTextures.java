// Stand-in for Create's AllGuiTextures (com.simibubi.create.foundation.gui): only the regions landeno draws.
package com.simibubi.create.foundation.gui;

import com.simibubi.create.Create;

import net.createmod.catnip.gui.TextureSheetSegment;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public enum AllGuiTextures implements TextureSheetSegment {
    PLAYER_INVENTORY("player_inventory", 0, 0, 176, 108),
    BRASS_FRAME_TL("value_settings", 65, 9, 4, 4),
    BRASS_FRAME_TR("value_settings", 70, 9, 4, 4),
    BRASS_FRAME_BL("value_settings", 65, 19, 4, 4),
    BRASS_FRAME_BR("value_settings", 70, 19, 4, 4),
    BRASS_FRAME_LEFT("value_settings", 65, 14, 3, 4),
    BRASS_FRAME_RIGHT("value_settings", 71, 14, 3, 4),
    BRASS_FRAME_TOP("value_settings", 0, 24, 256, 3),
    BRASS_FRAME_BOTTOM("value_settings", 0, 27, 256, 3),
    VALUE_SETTINGS_OUTER_BG("value_settings", 0, 85, 256, 40),
    VALUE_SETTINGS_BAR("value_settings", 0, 30, 62, 8),
    VALUE_SETTINGS_BAR_BG("value_settings", 75, 9, 1, 1),
    VALUE_SETTINGS_CURSOR("value_settings", 0, 48, 34, 14),
    VALUE_SETTINGS_CURSOR_LEFT("value_settings", 0, 63, 3, 14),
    VALUE_SETTINGS_CURSOR_RIGHT("value_settings", 70, 63, 3, 14),
    VALUE_SETTINGS_LABEL_BG("value_settings", 0, 78, 22, 22);

    public final ResourceLocation location;
    private final int startX, startY, width, height;

    AllGuiTextures(String file, int startX, int startY, int width, int height) {
        this.location = Create.asResource("textures/gui/" + file + ".png");
        this.startX = startX;
        this.startY = startY;
        this.width = width;
        this.height = height;
    }

    @Override
    public ResourceLocation getLocation() {
        return location;
    }

    @Override
    public int getStartX() {
        return startX;
    }

    @Override
    public int getStartY() {
        return startY;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public void render(GuiGraphics graphics, int x, int y) {
        graphics.blit(location, x, y, startX, startY, width, height, 256, 256);
    }
}
