/*
 * Container screen for HeckfraeseMenu. A brass-framed panel at the top holds one labelled row per
 * action, each row showing two frequency slot backgrounds, with the player inventory below from y
 * 116. Slot positions and panel height come from HeckfraeseMenu constants, so the drawn
 * backgrounds line up with the menu's slots.
 */
package net.landeno.client;

import com.simibubi.create.foundation.gui.AllGuiTextures;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;

import net.landeno.menu.HeckfraeseMenu;
import net.createmod.catnip.gui.UIRenderHelper;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class HeckfraeseScreen extends AbstractSimiContainerScreen<HeckfraeseMenu> {
    private static final int WIDTH = AllGuiTextures.PLAYER_INVENTORY.getWidth();
    private static final int PANEL_HEIGHT = HeckfraeseMenu.PANEL_HEIGHT;
    private static final int INVENTORY_TOP = 116;

    /**
     * These are parallel arrays, and the loop runs to ROW_KEYS.length, so ROW_ICONS needs an entry
     * for every key.
     */
    private static final String[] ROW_KEYS = {"lift_up", "lift_down", "roller"};
    private static final String[] ROW_ICONS = {"↑", "↓", "↻"};

    public HeckfraeseScreen(HeckfraeseMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void init() {
        // The window size is set before super.init so it is in place when that runs; the total
        // height is 116 plus the inventory texture height.
        setWindowSize(WIDTH, INVENTORY_TOP + AllGuiTextures.PLAYER_INVENTORY.getHeight());
        super.init();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;

        UIRenderHelper.drawStretched(graphics, x, y, WIDTH, PANEL_HEIGHT, 0, AllGuiTextures.VALUE_SETTINGS_OUTER_BG);
        GroomerGui.renderBrassFrame(graphics, x + 4, y + 4, WIDTH - 8, PANEL_HEIGHT - 8);

        graphics.drawCenteredString(font, Component.translatable("gui.landeno.heckfraese.title"),
                x + WIDTH / 2, y + 9, 0xFFFFEFAE);
        graphics.drawCenteredString(font, Component.translatable("gui.landeno.heckfraese.hint"),
                x + WIDTH / 2, y + 19, 0xFFD7C8A3);

        for (int row = 0; row < ROW_KEYS.length; row++) {
            // Rows start at SLOT_ROW_Y and are SLOT_ROW_SPACING apart; each label background
            // starts 3 px above its row and is 22 px tall.
            int rowY = y + HeckfraeseMenu.SLOT_ROW_Y + row * HeckfraeseMenu.SLOT_ROW_SPACING;
            UIRenderHelper.drawStretched(graphics, x + 10, rowY - 3, 100, 22, 0, AllGuiTextures.VALUE_SETTINGS_LABEL_BG);
            graphics.drawString(font, ROW_ICONS[row], x + 17, rowY + 4, 0xFFFBDC7D, false);
            // The key is the prefix plus the row name, e.g. gui.landeno.heckfraese.lift_up for row
            // 0.
            graphics.drawString(font, Component.translatable("gui.landeno.heckfraese." + ROW_KEYS[row]),
                    x + 31, rowY + 4, 0xFFFBDC7D, false);

            // u values 0 and 18 pick two different slot looks from the same texture row.
            GroomerGui.renderFrequencySlot(graphics, x + HeckfraeseMenu.SLOT_FIRST_X, rowY, 0);
            GroomerGui.renderFrequencySlot(graphics, x + HeckfraeseMenu.SLOT_SECOND_X, rowY, 18);
        }

        renderPlayerInventory(graphics, x, y + INVENTORY_TOP);
    }
}
