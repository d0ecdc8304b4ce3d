// Stand-in for Minecraft's TitleScreen (net.minecraft.client.gui.screens): the main menu, drawn as its title only.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.translatable("narrator.screen.title")); }

    @Override public boolean shouldCloseOnEsc() { return false; }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Minecraft also draws the logo and buttons here.
        graphics.drawCenteredString(font, title, width / 2, height / 4, 0xFFFFFFFF);
    }
}
