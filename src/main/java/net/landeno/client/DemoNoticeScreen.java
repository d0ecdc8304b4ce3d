/*
 * Shows a modal notice over another screen. render first paints the parent underneath, then a
 * brass-framed panel with translated text lines, a framed note and two buttons, all placed from
 * the panel's centred top-left corner. mouseClicked rebuilds the same button rectangles for
 * isInside, so the layout numbers in render and mouseClicked must change together. The left button
 * opens an external page through the platform and leaves the screen open. The right button, and
 * two key codes in keyPressed, call onClose, which restores the parent screen.
 */
package net.landeno.client;

import com.simibubi.create.foundation.gui.AllGuiTextures;

import net.createmod.catnip.gui.UIRenderHelper;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class DemoNoticeScreen extends Screen {
    /**
     * Opened by the left button; the notice stays open afterwards.
     */
    private static final String CURSEFORGE_CHANGELOG_URL = "https://www.curseforge.com/minecraft/mc-mods/create-landeno";

    private static final int PANEL_WIDTH = 360;
    private static final int PANEL_HEIGHT = 208;
    private static final int BUTTON_WIDTH = 154;
    private static final int BUTTON_HEIGHT = 24;

    /**
     * The screen drawn beneath this one and put back by onClose; render calls it every frame, so
     * it must be non-null.
     */
    private final Screen parent;

    public DemoNoticeScreen(Screen parent) {
        super(Component.translatable("gui.landeno.demo_notice.title"));
        this.parent = parent;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The parent is drawn with mouse position (-1, -1) so its own hover checks don't match the
        // real pointer; only this screen's buttons react to it.
        parent.render(graphics, -1, -1, partialTick);

        // Integer centring: on a 480x270 window, left = (480-360)/2 = 60 and top = (270-208)/2 =
        // 31. mouseClicked repeats this arithmetic.
        int left = (width - PANEL_WIDTH) / 2;
        int top = (height - PANEL_HEIGHT) / 2;
        graphics.pose().pushPose();
        // Raising z by 1000 puts everything drawn before popPose in front of what the parent
        // rendered.
        graphics.pose().translate(0.0F, 0.0F, 1000.0F);
        renderPanel(graphics, left, top);

        graphics.drawCenteredString(font, Component.translatable("gui.landeno.demo_notice.eyebrow"),
            left + PANEL_WIDTH / 2, top + 17, 0xFFFBDC7D);
        graphics.drawCenteredString(font, title, left + PANEL_WIDTH / 2, top + 38, 0xFFFFEFAE);
        // A 1-pixel divider under the title, inset 44 px from each side of the panel.
        graphics.fill(left + 44, top + 59, left + PANEL_WIDTH - 44, top + 60, 0xFFB8863B);

        graphics.drawCenteredString(font, Component.translatable("gui.landeno.demo_notice.line_1"),
            left + PANEL_WIDTH / 2, top + 76, 0xFFE6D3A8);
        graphics.drawCenteredString(font, Component.translatable("gui.landeno.demo_notice.line_2"),
            left + PANEL_WIDTH / 2, top + 91, 0xFFE6D3A8);
        graphics.drawCenteredString(font, Component.translatable("gui.landeno.demo_notice.line_3"),
            left + PANEL_WIDTH / 2, top + 106, 0xFFE6D3A8);

        int noteLeft = left + 28;
        int noteTop = top + 127;
        // The note box spans the panel width minus 28 px on each side and is 29 px tall, holding
        // two text rows at +6 and +17.
        renderInset(graphics, noteLeft, noteTop, PANEL_WIDTH - 56, 29);
        graphics.drawCenteredString(font, Component.translatable("gui.landeno.demo_notice.feedback"),
            left + PANEL_WIDTH / 2, noteTop + 6, 0xFFFFCF70);
        graphics.drawCenteredString(font, Component.translatable("gui.landeno.demo_notice.backup"),
            left + PANEL_WIDTH / 2, noteTop + 17, 0xFFC7B99C);

        int buttonY = top + 169;
        int firstButtonX = left + 25;
        // Both 154-px buttons sit 25 px from their panel edge. In the 360-px panel the first
        // covers x 25..179 and the second 181..335, leaving a 2-px gap.
        int secondButtonX = left + PANEL_WIDTH - 25 - BUTTON_WIDTH;
        renderButton(graphics, firstButtonX, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT,
            Component.translatable("gui.landeno.demo_notice.changelog"),
            isInside(mouseX, mouseY, firstButtonX, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT), true);
        renderButton(graphics, secondButtonX, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT,
            Component.translatable("gui.landeno.demo_notice.close"),
            isInside(mouseX, mouseY, secondButtonX, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT), false);
        // Balances pushPose so the z offset does not carry into later rendering.
        graphics.pose().popPose();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Mouse buttons other than button 0 go to the default handling.
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }

        int left = (width - PANEL_WIDTH) / 2;
        int top = (height - PANEL_HEIGHT) / 2;
        // Must match the rectangles in render, or the clickable areas and the drawn buttons drift
        // apart.
        int buttonY = top + 169;
        int firstButtonX = left + 25;
        int secondButtonX = left + PANEL_WIDTH - 25 - BUTTON_WIDTH;

        if (isInside(mouseX, mouseY, firstButtonX, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT)) {
            // Returns true without closing, so the notice remains after the page is opened.
            Util.getPlatform().openUri(CURSEFORGE_CHANGELOG_URL);
            return true;
        }
        if (isInside(mouseX, mouseY, secondButtonX, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT)) {
            onClose();
            return true;
        }

        // A button-0 click outside both buttons is still reported as handled, so it ends here and
        // never reaches super.mouseClicked.
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Either of these two key codes closes the notice; every other key falls through to the
        // default handling.
        if (keyCode == 256 || keyCode == 257) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Returns to the parent screen instead of clearing the screen.
        minecraft.setScreen(parent);
    }

    /**
     * Layers from the outside in: the frame, a dark fill from 3 px in, a stretched texture from 4
     * px in, and a second dark fill from 7 px in. That second fill leaves only a 3-px textured
     * band visible. A 1-px highlight line is drawn last, 9 px below the top.
     */
    private void renderPanel(GuiGraphics graphics, int x, int y) {
        renderBrassFrame(graphics, x, y, PANEL_WIDTH, PANEL_HEIGHT);
        graphics.fill(x + 3, y + 3, x + PANEL_WIDTH - 3, y + PANEL_HEIGHT - 3, 0xFF161A22);
        UIRenderHelper.drawStretched(graphics, x + 4, y + 4, PANEL_WIDTH - 8, PANEL_HEIGHT - 8, 0,
            AllGuiTextures.VALUE_SETTINGS_OUTER_BG);
        graphics.fill(x + 7, y + 7, x + PANEL_WIDTH - 7, y + PANEL_HEIGHT - 7, 0xFF161A22);
        graphics.fill(x + 9, y + 9, x + PANEL_WIDTH - 9, y + 10, 0xFFFFE18A);
    }

    private void renderInset(GuiGraphics graphics, int x, int y, int width, int height) {
        renderBrassFrame(graphics, x, y, width, height);
        UIRenderHelper.drawStretched(graphics, x + 3, y + 3, width - 6, height - 6, 0,
            AllGuiTextures.VALUE_SETTINGS_LABEL_BG);
    }

    private void renderButton(GuiGraphics graphics, int x, int y, int width, int height, Component label,
            boolean hovered, boolean primary) {
        renderBrassFrame(graphics, x, y, width, height);
        UIRenderHelper.drawStretched(graphics, x + 3, y + 3, width - 6, height - 6, 0,
            AllGuiTextures.VALUE_SETTINGS_LABEL_BG);
        // Colours are ARGB. The 0xA8 alpha lets the texture show through the fill, and the hover
        // overlay's 0x55 alpha lightens it further.
        int fill = primary ? 0xA85A8E55 : 0xA84E5966;
        graphics.fill(x + 3, y + 3, x + width - 3, y + height - 3, fill);
        if (hovered) {
            graphics.fill(x + 3, y + 3, x + width - 3, y + height - 3, 0x55FFEFAE);
        }
        // Hover takes priority over primary for the text colour; y + 8 puts the label near
        // mid-height in a 24-px button.
        graphics.drawCenteredString(font, label, x + width / 2, y + 8,
            hovered ? 0xFFFFFFFF : primary ? 0xFFFFF2C5 : 0xFFE5EBEF);
    }

    /**
     * Bounds are half-open: a pointer exactly at x + width or y + height counts as outside, so two
     * adjacent rectangles never both match.
     */
    private static boolean isInside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Corners are drawn in 4-px squares and the edges fill the space between them. The vertical
     * sides are 3 px wide, stretched over height - 8; the top and bottom are cropped to width - 8.
     * Sizes below 8 give negative edge lengths. This is the same drawing as
     * GroomerGui.renderBrassFrame.
     */
    private static void renderBrassFrame(GuiGraphics graphics, int x, int y, int width, int height) {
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
