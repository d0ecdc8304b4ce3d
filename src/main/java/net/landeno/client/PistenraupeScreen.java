/*
 * Draws a two-page container screen for the Pistenraupe menu: a strip of tabs, a brass-framed
 * panel below it and the player inventory at the bottom. The field page decides both what renderBg
 * draws and which clicks mouseClicked handles, and every change of page (plus each init) is passed
 * to the menu through setFrequencyTabOpen; removed() sets it back to true. Style buttons do not
 * change anything locally: they send the style id to the server through
 * handleInventoryButtonClick, and the highlight follows whatever menu.getStyle() reports. Drawing
 * and hit tests use the same position helpers, so clickable areas match the drawn ones.
 */
package net.landeno.client;

import com.simibubi.create.AllSoundEvents;
import com.simibubi.create.foundation.gui.AllGuiTextures;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;

import java.util.List;

import net.landeno.block.PistenraupeStyle;
import net.landeno.menu.PistenraupeMenu;
import net.createmod.catnip.gui.UIRenderHelper;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Screen della Pistenraupe a due tab:
 *
 *   1. "Comandi": 4 righe (su, giù, sinistra, destra), ognuna con una coppia
 *      di slot frequenza.
 *   2. "Veicolo": scelta dello stile visivo. Il click invia la scelta al menu
 *      via {@code handleInventoryButtonClick}.
 */
public class PistenraupeScreen extends AbstractSimiContainerScreen<PistenraupeMenu> {

    private static final int WIDTH = AllGuiTextures.PLAYER_INVENTORY.getWidth();
    private static final int TAB_HEIGHT = PistenraupeMenu.TAB_HEIGHT;
    private static final int PANEL_HEIGHT = PistenraupeMenu.PANEL_HEIGHT;
    private static final int INVENTORY_TOP = 154;
    private static final int TAB_COUNT = 2;
    private static final int TAB_WIDTH = 80;
    private static final int TAB_GAP = 2;
    /**
     * Centres the tab row: the row is 80 * 2 + 2 * 1 = 162 pixels wide, so each side gets (WIDTH -
     * 162) / 2.
     */
    private static final int TAB_START_X = (WIDTH - (TAB_WIDTH * TAB_COUNT + TAB_GAP * (TAB_COUNT - 1))) / 2;

    private static final int STYLE_BUTTON_X = 18;
    private static final int STYLE_BUTTON_WIDTH = WIDTH - 36;
    private static final int STYLE_BUTTON_HEIGHT = 32;
    /**
     * Indexed by style ordinal in both drawing and hit testing, so it needs an entry for every
     * PistenraupeStyle constant.
     */
    private static final int[] STYLE_BUTTON_Y = { 38, 80 };

    /**
     * ROW_KEYS and ROW_ARROWS are read with the same row index, so they must keep the same length
     * and order.
     */
    private static final String[] ROW_KEYS = { "up", "down", "left", "right" };
    private static final String[] ROW_ARROWS = { "↑", "↓", "←", "→" };

    /**
     * 0 is the frequency page, 1 the vehicle page; a new screen starts on 0, and re-running init
     * keeps the current value.
     */
    private int page;

    public PistenraupeScreen(PistenraupeMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected void init() {
        // The height covers the tab strip and panel above INVENTORY_TOP plus the inventory texture
        // below it.
        setWindowSize(WIDTH, INVENTORY_TOP + AllGuiTextures.PLAYER_INVENTORY.getHeight());
        super.init();
        // Re-applied on every init so the menu agrees with the page that is actually shown.
        menu.setFrequencyTabOpen(page == 0);
    }

    @Override
    public void removed() {
        // Whatever page was open, the menu is left in its frequency-page state once the screen
        // goes away.
        menu.setFrequencyTabOpen(true);
        super.removed();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int panelY = panelTop();
        renderTabs(graphics, mouseX, mouseY);
        UIRenderHelper.drawStretched(graphics, x, panelY, WIDTH, PANEL_HEIGHT,
                0, AllGuiTextures.VALUE_SETTINGS_OUTER_BG);
        GroomerGui.renderBrassFrame(graphics, x + 4, panelY + 4, WIDTH - 8, PANEL_HEIGHT - 8);

        if (page == 0) {
            renderFrequencyPage(graphics, x, panelY);
        } else {
            renderVehiclePage(graphics, x, panelY, mouseX, mouseY);
        }

        renderPlayerInventory(graphics, x, topPos + INVENTORY_TOP);
    }

    private void renderFrequencyPage(GuiGraphics graphics, int x, int panelY) {
        graphics.drawCenteredString(font, Component.translatable("gui.landeno.pistenraupe.title"),
                x + WIDTH / 2, panelY + 9, 0xFFFFEFAE);
        graphics.drawCenteredString(font,
                Component.translatable("gui.landeno.pistenraupe.hint"),
                x + WIDTH / 2, panelY + 19, 0xFFD7C8A3);

        for (int row = 0; row < ROW_KEYS.length; row++) {
            // Uses the menu's own slot row constants and topPos, so the drawn label frames and
            // slot backgrounds line up with the slots the menu places.
            int y = topPos + PistenraupeMenu.SLOT_ROW_Y + row * PistenraupeMenu.SLOT_ROW_SPACING;
            UIRenderHelper.drawStretched(graphics, x + 10, y - 3, 100, 22,
                    0, AllGuiTextures.VALUE_SETTINGS_LABEL_BG);
            graphics.drawString(font, ROW_ARROWS[row], x + 17, y + 4, 0xFFFBDC7D, false);
            graphics.drawString(font,
                    Component.translatable("gui.landeno.pistenraupe." + ROW_KEYS[row]),
                    x + 31, y + 4, 0xFFFBDC7D, false);
            // Coppia di slot frequenza per questa direzione.
            GroomerGui.renderFrequencySlot(graphics, x + PistenraupeMenu.SLOT_FIRST_X, y, 0);
            GroomerGui.renderFrequencySlot(graphics, x + PistenraupeMenu.SLOT_SECOND_X, y, 18);
        }
    }

    private void renderVehiclePage(GuiGraphics graphics, int x, int panelY, int mouseX, int mouseY) {
        graphics.drawCenteredString(font,
                Component.translatable("gui.landeno.pistenraupe.vehicle_title"),
                x + WIDTH / 2, panelY + 9, 0xFFFFEFAE);
        graphics.drawCenteredString(font,
                Component.translatable("gui.landeno.pistenraupe.vehicle_hint"),
                x + WIDTH / 2, panelY + 19, 0xFFD7C8A3);

        PistenraupeStyle selected = menu.getStyle();
        for (PistenraupeStyle style : PistenraupeStyle.values()) {
            // Buttons are stacked by ordinal: style 0 at panel offset 38, style 1 at 80.
            int y = panelY + STYLE_BUTTON_Y[style.ordinal()];
            boolean hovered = inStyleButton(style, mouseX, mouseY);
            renderTextButton(graphics, x + STYLE_BUTTON_X, y, STYLE_BUTTON_WIDTH, STYLE_BUTTON_HEIGHT,
                    styleLabel(style), hovered, style == selected);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Tooltips are drawn after super.render so they lie above the panel and slots; they only
        // apply on page 1, where the buttons exist.
        super.render(graphics, mouseX, mouseY, partialTick);
        if (page == 1) {
            for (PistenraupeStyle style : PistenraupeStyle.values()) {
                if (inStyleButton(style, mouseX, mouseY)) {
                    graphics.renderComponentTooltip(font, List.of(
                            styleLabel(style).copy(),
                            Component.translatable(
                                    "gui.landeno.pistenraupe.style." + styleKey(style) + ".tooltip")
                                    .withStyle(ChatFormatting.GRAY)
                    ), mouseX, mouseY);
                }
            }
        }
    }

    private void renderTabs(GuiGraphics graphics, int mouseX, int mouseY) {
        for (int tab = 0; tab < TAB_COUNT; tab++) {
            int x = tabX(tab);
            // tabY puts the selected tab 5 pixels higher than the others.
            int y = tabY(tab);
            boolean selected = tab == page;
            boolean hovered = inTab(tab, mouseX, mouseY);
            GroomerGui.renderBrassFrame(graphics, x, y, TAB_WIDTH, TAB_HEIGHT);
            UIRenderHelper.drawStretched(graphics, x + 3, y + 3, TAB_WIDTH - 6, TAB_HEIGHT - 6,
                    0, AllGuiTextures.VALUE_SETTINGS_LABEL_BG);
            if (selected) {
                // The selected tint wins over the hover tint, so hovering the current tab changes
                // nothing.
                graphics.fill(x + 3, y + 3, x + TAB_WIDTH - 3, y + TAB_HEIGHT - 3, 0x7792CF62);
            } else if (hovered) {
                graphics.fill(x + 3, y + 3, x + TAB_WIDTH - 3, y + TAB_HEIGHT - 3, 0x44FBDC7D);
            }
            Component label = Component.translatable(tab == 0
                    ? "gui.landeno.pistenraupe.tab.controls"
                    : "gui.landeno.pistenraupe.tab.vehicle");
            graphics.drawCenteredString(font, label, x + TAB_WIDTH / 2, y + 7,
                    selected ? 0xFFFFEFAE : 0xFFFBDC7D);
        }
    }

    private void renderTextButton(GuiGraphics graphics, int x, int y, int width, int height,
                                  Component label, boolean hovered, boolean selected) {
        GroomerGui.renderBrassFrame(graphics, x, y, width, height);
        UIRenderHelper.drawStretched(graphics, x + 3, y + 3, width - 6, height - 6,
                0, AllGuiTextures.VALUE_SETTINGS_LABEL_BG);
        if (selected) {
            graphics.fill(x + 3, y + 3, x + width - 3, y + height - 3, 0x7792CF62);
        } else if (hovered) {
            graphics.fill(x + 3, y + 3, x + width - 3, y + height - 3, 0x44FBDC7D);
        }
        // Centres 8-pixel-high text: for a 32-pixel button the text starts 12 pixels down.
        graphics.drawCenteredString(font, label, x + width / 2, y + (height - 8) / 2,
                selected ? 0xFFFFEFAE : 0xFFFBDC7D);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled; a click on the already open tab is still consumed
        // without sound.
        if (button == 0) {
            for (int tab = 0; tab < TAB_COUNT; tab++) {
                if (inTab(tab, mouseX, mouseY)) {
                    if (page != tab) {
                        page = tab;
                        menu.setFrequencyTabOpen(page == 0);
                        playClick();
                    }
                    return true;
                }
            }
            if (page == 1) {
                for (PistenraupeStyle style : PistenraupeStyle.values()) {
                    if (inStyleButton(style, mouseX, mouseY)) {
                        // Clicking the style already in use, or clicking before the game mode
                        // exists, sends nothing but still consumes the click.
                        if (menu.getStyle() != style && minecraft != null && minecraft.gameMode != null) {
                            minecraft.gameMode.handleInventoryButtonClick(
                                    menu.containerId,
                                    style.id());
                            playClick();
                        }
                        return true;
                    }
                }
            }
        }
        // Clicks outside the tabs and style buttons fall through to the normal slot handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void playClick() {
        if (minecraft != null) {
            minecraft.getSoundManager().play(
                    SimpleSoundInstance.forUI(AllSoundEvents.SCROLL_VALUE.getMainEvent(), 1.0F, 0.35F));
        }
    }

    private static String styleKey(PistenraupeStyle style) {
        // Every style other than PISTENRAUPE shares the "vehicle" translation key.
        return style == PistenraupeStyle.PISTENRAUPE ? "pistenraupe" : "vehicle";
    }

    private static Component styleLabel(PistenraupeStyle style) {
        return Component.translatable("gui.landeno.pistenraupe.style." + styleKey(style));
    }

    private boolean inStyleButton(PistenraupeStyle style, double mouseX, double mouseY) {
        int x = leftPos + STYLE_BUTTON_X;
        int y = panelTop() + STYLE_BUTTON_Y[style.ordinal()];
        // Both bounds are inclusive, so the hit area is one pixel wider and taller than the drawn
        // button.
        return mouseX >= x && mouseX <= x + STYLE_BUTTON_WIDTH
                && mouseY >= y && mouseY <= y + STYLE_BUTTON_HEIGHT;
    }

    private boolean inTab(int tab, double mouseX, double mouseY) {
        int x = tabX(tab);
        int y = tabY(tab);
        return mouseX >= x && mouseX <= x + TAB_WIDTH && mouseY >= y && mouseY <= y + TAB_HEIGHT;
    }

    private int panelTop() {
        // The panel begins directly under the tab strip.
        return topPos + TAB_HEIGHT;
    }

    private int tabX(int tab) {
        // Tab 0 sits at TAB_START_X, tab 1 at TAB_START_X + 82.
        return leftPos + TAB_START_X + tab * (TAB_WIDTH + TAB_GAP);
    }

    private int tabY(int tab) {
        // Because the hit test also calls this, an unselected tab's click area moves down with its
        // drawing.
        return topPos + (tab == page ? 0 : 5);
    }
}
