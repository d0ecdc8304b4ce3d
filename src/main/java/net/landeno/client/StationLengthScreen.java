/*
 * Client-side tabbed settings screen for a cableway wheel station, with five pages. The pages edit
 * station length and swing angle, per-cable door behaviour, the route link toggle, the wheel
 * colour, and the route swing angle and cable sag. No setting is written to the block here: each
 * change goes to the server as a menu button id, through handleInventoryButtonClick. Most ids are
 * a base constant plus the chosen value, ordinal or colour id. Slider values live in local preview
 * fields that render() refreshes from the menu every frame, except for a slider being dragged. The
 * open page is read back from the menu once it has arrived, and switching tabs sends the new page
 * to the server.
 */
package net.landeno.client;

import com.simibubi.create.AllSoundEvents;
import com.simibubi.create.foundation.gui.AllGuiTextures;

import net.landeno.block.CablewayWheelColor;
import net.landeno.block.SeilbahnRadBlockEntity;
import net.landeno.menu.StationLengthMenu;
import net.createmod.catnip.gui.UIRenderHelper;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public class StationLengthScreen extends AbstractContainerScreen<StationLengthMenu> {
    /**
     * X offsets in these constants count from leftPos. Slider, door-section and footer Y offsets
     * count from panelTop(), which lies TAB_HEIGHT below topPos.
     */
    private static final int WIDTH = 260;
    private static final int PANEL_HEIGHT = 196;
    private static final int TAB_HEIGHT = 22;
    private static final int TABS_PER_ROW = 4;
    private static final int TAB_COUNT = 5;
    /**
     * Total image height is 22 for the top tab row, plus 196 for the panel, plus 22 for the tab
     * row below it: 22 + 196 + 22 = 240.
     */
    private static final int HEIGHT = 240;
    private static final int TAB_WIDTH = 60;
    /**
     * With a start at 7 and a 2-pixel gap, the four top tabs begin at 7, 69, 131 and 193, and the
     * last ends at 253, inside the 260-wide image.
     */
    private static final int TAB_GAP = 2;
    private static final int TAB_START_X = 7;
    /**
     * The slider bar spans leftPos + 30 to leftPos + 230; drawing, hit testing and mouse-to-value
     * mapping all use these 200 pixels.
     */
    private static final int SLIDER_X = 30;
    private static final int SLIDER_WIDTH = 200;
    /**
     * Bar rows below panelTop(); each lies 30 pixels into its 42-pixel panel drawn at 25 or 75,
     * and the cable page reuses the same rows as the literals 55 and 105.
     */
    private static final int LENGTH_SLIDER_Y = 55;
    private static final int ANGLE_SLIDER_Y = 105;
    /**
     * Door mode buttons start at MODE_X + ordinal * (58 + 3), so ordinal 2 starts 132 pixels from
     * leftPos.
     */
    private static final int MODE_X = 10;
    private static final int MODE_WIDTH = 58;
    private static final int MODE_GAP = 3;
    private static final int MODE_HEIGHT = 16;
    /**
     * Door sections span 34 to 95 and 102 to 163 below panelTop(); mode buttons sit 19 below a
     * section's top and the close-after-wheel toggle 39 below it.
     */
    private static final int OUTBOUND_Y = 34;
    private static final int RETURN_Y = 102;
    private static final int SECTION_HEIGHT = 61;
    /**
     * The reset button is 62 wide from x 12, and spans 174 to 190 below panelTop(), inside the
     * 196-pixel panel.
     */
    private static final int RESET_X = 12;
    private static final int FOOTER_Y = 174;
    private static final int FOOTER_HEIGHT = 16;
    /**
     * Each flag marks a slider held with the left button; while it is set, render() leaves that
     * preview alone and mouseDragged keeps moving it.
     */
    private boolean draggingLength;
    private boolean draggingAngle;
    private boolean draggingRouteSwingAngle;
    private boolean draggingRouteSag;
    /**
     * Set once the saved page has been applied or the user has picked a tab, so a page value
     * arriving later does not override that choice.
     */
    private boolean restoredSavedPage;
    /**
     * Index of the shown page, 0 to 4; renderBg draws the cable page for any value above 3.
     */
    private int page;
    /**
     * Local slider values that start at the block entity defaults; init() replaces them from the
     * menu, and so does each frame in which the matching slider is not dragged.
     */
    private int previewLength = SeilbahnRadBlockEntity.DEFAULT_STATION_LENGTH;
    private int previewSwingAngle = SeilbahnRadBlockEntity.DEFAULT_STATION_SWING_ANGLE;
    private int previewRouteSwingAngle = SeilbahnRadBlockEntity.DEFAULT_ROUTE_SWING_ANGLE;
    private int previewRouteSag;

    public StationLengthScreen(StationLengthMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = WIDTH;
        this.imageHeight = HEIGHT;
        // Puts the inventory label's row far below the 240-pixel image.
        this.inventoryLabelY = 1000;
    }

    @Override
    protected void init() {
        super.init();
        // Seeds the previews from the menu before the first frame; the saved page may not have
        // reached the client yet, so the restore below can do nothing here.
        this.previewLength = this.menu.getStationLength();
        this.previewSwingAngle = this.menu.getStationSwingAngle();
        this.previewRouteSwingAngle = this.menu.getRouteSwingAngle();
        this.previewRouteSag = this.menu.getRouteSag();
        this.restoreSavedPageIfAvailable();
    }

    @Override
    public void containerTick() {
        super.containerTick();
        // Retries every tick until the menu reports the saved page; after that, restoredSavedPage
        // stops further restores.
        this.restoreSavedPageIfAvailable();
    }

    private void restoreSavedPageIfAvailable() {
        if (!this.restoredSavedPage && this.menu.hasReceivedMenuPage()) {
            this.page = this.menu.getMenuPage();
            this.restoredSavedPage = true;
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.panelTop();
        // Tabs are drawn before the panel, so the panel covers the 5 pixels by which each
        // unselected tab is shifted toward it. The selected tab ends flush with the panel edge and
        // stays whole.
        this.renderTabs(graphics, mouseX, mouseY);
        UIRenderHelper.drawStretched(graphics, x, y, WIDTH, PANEL_HEIGHT, 0, AllGuiTextures.VALUE_SETTINGS_OUTER_BG);
        // The frame is inset by 4 on each side: 260 - 8 = 252 wide and 196 - 8 = 188 tall.
        this.renderBrassFrame(graphics, x + 4, y + 4, 252, 188);
        if (this.page == 0) {
            this.renderStationPage(graphics, x, y, mouseX, mouseY);
        } else if (this.page == 1) {
            this.renderDoorPage(graphics, x, y, mouseX, mouseY);
        } else if (this.page == 2) {
            this.renderRoutePage(graphics, x, y, mouseX, mouseY);
        } else if (this.page == 3) {
            this.renderColourPage(graphics, x, y, mouseX, mouseY);
        } else {
            this.renderCablePage(graphics, x, y);
        }
    }

    private void renderStationPage(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        // Labels carry the preview value, so the text follows the cursor during a drag.
        this.renderSliderPanel(graphics, x, y + 25, Component.translatable("gui.landeno.station_length_compact", this.previewLength), this.previewLength, SeilbahnRadBlockEntity.MIN_STATION_LENGTH, SeilbahnRadBlockEntity.MAX_STATION_LENGTH, SLIDER_X, LENGTH_SLIDER_Y);
        this.renderSliderPanel(
            graphics,
            x,
            y + 75,
            Component.translatable("gui.landeno.station_swing_compact", this.previewSwingAngle),
            this.previewSwingAngle,
            SeilbahnRadBlockEntity.MIN_STATION_SWING_ANGLE,
            SeilbahnRadBlockEntity.MAX_STATION_SWING_ANGLE,
            SLIDER_X,
            ANGLE_SLIDER_Y
        );
        // The box drawn here must match inReset, which mouseClicked tests on page 0.
        this.renderTextButton(
            graphics,
            x + RESET_X,
            y + FOOTER_Y,
            62,
            FOOTER_HEIGHT,
            Component.translatable("gui.landeno.reset"),
            this.inReset(mouseX, mouseY),
            false
        );
    }

    private void renderTabs(GuiGraphics graphics, int mouseX, int mouseY) {
        for (int index = 0; index < TAB_COUNT; index++) {
            int x = this.tabX(index);
            int y = this.tabY(index);
            boolean selected = index == this.page;
            // Inclusive on all four edges, the same test inTab uses for clicks.
            boolean hovered = mouseX >= x && mouseX <= x + TAB_WIDTH && mouseY >= y && mouseY <= y + TAB_HEIGHT;
            this.renderBrassFrame(graphics, x, y, TAB_WIDTH, TAB_HEIGHT);
            UIRenderHelper.drawStretched(graphics, x + 3, y + 3, TAB_WIDTH - 6, TAB_HEIGHT - 6, 0, AllGuiTextures.VALUE_SETTINGS_LABEL_BG);
            // The selected tint takes precedence over hover; both tint only the area inside the
            // 3-pixel frame.
            if (selected) {
                graphics.fill(x + 3, y + 3, x + TAB_WIDTH - 3, y + TAB_HEIGHT - 3, 2006110050);
            } else if (hovered) {
                graphics.fill(x + 3, y + 3, x + TAB_WIDTH - 3, y + TAB_HEIGHT - 3, 1157356669);
            }

            // Index 4 falls to the default, the cable page label.
            String key = switch (index) {
                case 0 -> "gui.landeno.station_page";
                case 1 -> "gui.landeno.doors_page";
                case 2 -> "gui.landeno.route_page";
                case 3 -> "gui.landeno.wheel_colour_page";
                default -> "gui.landeno.cable_page";
            };
            // x + 30 centres the text in the 60-pixel tab.
            graphics.drawCenteredString(this.font, Component.translatable(key), x + 30, y + 7, selected ? -4178 : -271235);
        }
    }

    private void renderSliderPanel(
        GuiGraphics graphics,
        int x,
        int y,
        Component label,
        int value,
        int minimum,
        int maximum,
        int sliderX,
        int sliderY
    ) {
        // The background runs from x + 10 to x + 250, with the label centred at x + 130.
        UIRenderHelper.drawStretched(graphics, x + 10, y, 240, 42, 0, AllGuiTextures.VALUE_SETTINGS_BAR_BG);
        graphics.drawCenteredString(this.font, label, x + 130, y + 5, -271235);
        int barX = x + sliderX;
        // The bar row comes from panelTop() plus sliderY, not from y, so callers keep the two
        // paired: a panel at 25 with its bar at 55, a panel at 75 with its bar at 105.
        int barY = this.panelTop() + sliderY;

        // Steps by one pixel less than the texture's width and draws each tile at that width;
        // Math.min crops the final tile so the bar ends exactly SLIDER_WIDTH pixels after barX.
        for (int offset = 0; offset < SLIDER_WIDTH; offset += AllGuiTextures.VALUE_SETTINGS_BAR.getWidth() - 1) {
            UIRenderHelper.drawCropped(graphics, barX + offset, barY, Math.min(AllGuiTextures.VALUE_SETTINGS_BAR.getWidth() - 1, SLIDER_WIDTH - offset), 8, 0, AllGuiTextures.VALUE_SETTINGS_BAR);
        }

        // The cursor body is 34 wide, so subtracting 17 centres it on the value's x. The end caps
        // go 3 pixels to its left and just past its 34 pixels, all starting 3 pixels above the
        // bar.
        int cursorX = barX + this.sliderValueX(value, minimum, maximum) - 17;
        AllGuiTextures.VALUE_SETTINGS_CURSOR_LEFT.render(graphics, cursorX - 3, barY - 3);
        UIRenderHelper.drawCropped(graphics, cursorX, barY - 3, 34, 14, 0, AllGuiTextures.VALUE_SETTINGS_CURSOR);
        AllGuiTextures.VALUE_SETTINGS_CURSOR_RIGHT.render(graphics, cursorX + 34, barY - 3);
    }

    private void renderDoorPage(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        graphics.drawCenteredString(this.font, Component.translatable("gui.landeno.station_door_hint"), x + 130, y + 21, -2635613);
        // Sections take offsets relative to panelTop() and read x from leftPos themselves; side 0
        // is outbound, side 1 is return.
        this.renderDoorSection(graphics, 0, OUTBOUND_Y, mouseX, mouseY);
        this.renderDoorSection(graphics, 1, RETURN_Y, mouseX, mouseY);
    }

    private void renderRoutePage(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        // The hint below has three states: active when the link is enabled, separate when a link
        // exists but is disabled, and unavailable when there is no link.
        graphics.drawCenteredString(
            this.font,
            Component.translatable(this.menu.hasRouteLink() ? "gui.landeno.route_link.experimental" : "gui.landeno.route_link.not_connected"),
            x + 130,
            y + 34,
            -12432
        );
        graphics.drawCenteredString(
            this.font,
            Component.translatable(
                this.menu.hasRouteLink()
                    ? this.menu.isRouteLinkEnabled()
                        ? "gui.landeno.route_link.motor_hint_active"
                        : "gui.landeno.route_link.motor_hint_separate"
                    : "gui.landeno.route_link.motor_hint_unavailable"
            ),
            x + 130,
            y + 60,
            -2635613
        );
        graphics.drawCenteredString(this.font, Component.translatable("gui.landeno.route_link.gondola_hint"), x + 130, y + 73, -2635613);
        // The toggle is drawn only when a route link exists, and mouseClicked checks
        // hasRouteLink() too, so the empty area takes no clicks; the toggle shows as selected
        // while the link is enabled.
        if (this.menu.hasRouteLink()) {
            this.renderTextButton(
                graphics,
                x + 24,
                y + 98,
                212,
                30,
                Component.translatable(this.menu.isRouteLinkEnabled() ? "gui.landeno.route_link.disable" : "gui.landeno.route_link.enable"),
                this.inRouteToggle(mouseX, mouseY),
                this.menu.isRouteLinkEnabled()
            );
        }
    }

    private void renderCablePage(GuiGraphics graphics, int x, int y) {
        // Decides whether the sag slider and its stops appear or the locked text takes their
        // place; the click, drag, scroll and setter paths check the same flag.
        boolean sagEnabled = this.menu.isExperimentalCableSagEnabled();
        // Rows 55 and 105 equal LENGTH_SLIDER_Y and ANGLE_SLIDER_Y, the rows the page-4 branches
        // of mouseClicked and mouseScrolled test.
        this.renderSliderPanel(
            graphics,
            x,
            y + 25,
            Component.translatable("gui.landeno.route_swing_compact", this.previewRouteSwingAngle),
            this.previewRouteSwingAngle,
            SeilbahnRadBlockEntity.MIN_ROUTE_SWING_ANGLE,
            SeilbahnRadBlockEntity.MAX_ROUTE_SWING_ANGLE,
            SLIDER_X,
            55
        );
        if (sagEnabled) {
            this.renderSliderPanel(
                graphics,
                x,
                y + 75,
                Component.translatable("gui.landeno.route_sag_compact", Component.translatable(this.routeSagLevelKey(this.previewRouteSag))),
                this.previewRouteSag,
                SeilbahnRadBlockEntity.MIN_ROUTE_SAG,
                SeilbahnRadBlockEntity.MAX_ROUTE_SAG,
                SLIDER_X,
                105
            );
            this.renderRouteSagStops(graphics, x);
            graphics.drawCenteredString(this.font, Component.translatable("gui.landeno.route_sag_hint"), x + 130, y + 142, -2635613);
        } else {
            // The locked text fills the space the sag slider would use.
            this.renderLockedCableSagInfo(graphics, x, y);
        }
    }

    private void renderLockedCableSagInfo(GuiGraphics graphics, int x, int y) {
        graphics.drawCenteredString(this.font, Component.translatable("gui.landeno.route_sag_locked_control"), x + 130, y + 94, -5000269);
        graphics.drawCenteredString(this.font, Component.translatable("gui.landeno.route_sag_locked"), x + 130, y + 112, -5723992);
        graphics.drawCenteredString(this.font, Component.translatable("gui.landeno.route_sag_locked_path"), x + 130, y + 125, -9211021);
    }

    private void renderRouteSagStops(GuiGraphics graphics, int x) {
        // Stop marks start 8 pixels below the bar row at 105, right under the 8-pixel-high bar.
        int stopY = this.panelTop() + 105 + 8;

        // Draws one 3 by 3 mark per integer sag from minimum to maximum, placed with the same
        // sliderValueX mapping as the cursor; the current preview's mark is highlighted.
        for (int sag = SeilbahnRadBlockEntity.MIN_ROUTE_SAG; sag <= SeilbahnRadBlockEntity.MAX_ROUTE_SAG; sag++) {
            int stopX = x + SLIDER_X + this.sliderValueX(sag, SeilbahnRadBlockEntity.MIN_ROUTE_SAG, SeilbahnRadBlockEntity.MAX_ROUTE_SAG);
            int color = sag == this.previewRouteSag ? -4178 : -6588347;
            graphics.fill(stopX - 1, stopY, stopX + 2, stopY + 3, color);
        }
    }

    private void renderColourPage(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        graphics.drawCenteredString(this.font, Component.translatable("gui.landeno.wheel_colour_hint"), x + 130, y + 22, -2635613);
        CablewayWheelColor selected = this.menu.getWheelColor();

        // Buttons form a 4-column grid keyed by color.id(), with a 56-pixel column pitch and a
        // 64-pixel row pitch.
        for (CablewayWheelColor color : CablewayWheelColor.values()) {
            int buttonX = this.colourButtonX(color);
            int buttonY = this.colourButtonY(color);
            boolean hovered = this.inColourButton(color, mouseX, mouseY);
            boolean active = selected == color;
            this.renderBrassFrame(graphics, buttonX, buttonY, 52, 48);
            // The swatch fills the inner 44 by 25 area, and the hover tint is drawn over it.
            graphics.fill(buttonX + 4, buttonY + 4, buttonX + 48, buttonY + 29, color.displayColor());
            if (hovered) {
                graphics.fill(buttonX + 4, buttonY + 4, buttonX + 48, buttonY + 29, 0x33FFFFFF);
            }

            if (active) {
                // The outline starts 2 pixels outside the swatch and is 2 thick, so its inner edge
                // lies on the swatch: 2 + 2 = 4 at top and left, 2 + 48 - 2 = 48 at the right.
                this.renderSelectionOutline(graphics, buttonX + 2, buttonY + 2, 48, 29, -4178);
            }

            graphics.drawCenteredString(this.font, Component.translatable("gui.landeno.wheel_colour." + color.getSerializedName()), buttonX + 26, buttonY + 35, active ? -4178 : -271235);
        }
    }

    private void renderDoorSection(GuiGraphics graphics, int cableSide, int y, int mouseX, int mouseY) {
        int x = this.leftPos;
        int sectionTop = this.panelTop() + y;
        // A 242-wide frame from x + 9 ends at x + 251, enclosing the 240-wide buttons that start
        // at x + 10.
        this.renderBrassFrame(graphics, x + 9, sectionTop, 242, SECTION_HEIGHT);
        graphics.drawString(
            this.font,
            Component.translatable(cableSide == 0 ? "gui.landeno.cable_outbound_compact" : "gui.landeno.cable_return_compact"),
            x + 15,
            sectionTop + 4,
            -271235,
            false
        );
        SeilbahnRadBlockEntity.StationDoorMode selectedMode = this.menu.getDoorMode(cableSide);
        SeilbahnRadBlockEntity.StationDoorMode[] modes = SeilbahnRadBlockEntity.StationDoorMode.values();

        for (SeilbahnRadBlockEntity.StationDoorMode mode : modes) {
            // Uses the same formula as inModeButton, so the drawn box and the clickable box match.
            int buttonX = x + MODE_X + mode.ordinal() * (MODE_WIDTH + MODE_GAP);
            this.renderTextButton(
                graphics,
                buttonX,
                sectionTop + 19,
                MODE_WIDTH,
                MODE_HEIGHT,
                this.doorModeLabel(mode),
                this.inModeButton(cableSide, mode, mouseX, mouseY),
                selectedMode == mode
            );
        }

        // The label names the current behaviour, and the button shows as selected while doors
        // close after the wheel.
        boolean closeAfterWheel = this.menu.closesDoorsAfterWheel(cableSide);
        this.renderTextButton(
            graphics,
            x + 10,
            sectionTop + 39,
            240,
            15,
            Component.translatable(closeAfterWheel ? "gui.landeno.doors.close_after_wheel" : "gui.landeno.doors.open_to_station_end"),
            this.inCloseAfterWheel(cableSide, mouseX, mouseY),
            closeAfterWheel
        );
    }

    private void renderTextButton(GuiGraphics graphics, int x, int y, int width, int height, Component label, boolean hovered, boolean selected) {
        this.renderBrassFrame(graphics, x, y, width, height);
        UIRenderHelper.drawStretched(graphics, x + 3, y + 3, width - 6, height - 6, 0, AllGuiTextures.VALUE_SETTINGS_LABEL_BG);
        if (selected) {
            graphics.fill(x + 3, y + 3, x + width - 3, y + height - 3, 2006110050);
        } else if (hovered) {
            graphics.fill(x + 3, y + 3, x + width - 3, y + height - 3, 1157356669);
        }

        // (height - 8) / 2 centres 8-pixel text vertically: a 16-pixel button puts it 4 pixels
        // down, a 15-pixel one 3 pixels down.
        graphics.drawCenteredString(this.font, label, x + width / 2, y + (height - 8) / 2, selected ? -4178 : -271235);
    }

    /**
     * Left empty so the default title and inventory labels are not drawn; the pages draw their own
     * text.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Pulls the menu's values into the previews each frame, skipping any slider being dragged,
        // so the menu value cannot pull the cursor back mid-drag.
        if (!this.draggingLength) {
            this.previewLength = this.menu.getStationLength();
        }

        if (!this.draggingAngle) {
            this.previewSwingAngle = this.menu.getStationSwingAngle();
        }

        if (!this.draggingRouteSwingAngle) {
            this.previewRouteSwingAngle = this.menu.getRouteSwingAngle();
        }

        if (!this.draggingRouteSag) {
            this.previewRouteSag = this.menu.getRouteSag();
        }

        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        } else {
            // Tabs are tested before page content; clicking the tab already shown consumes the
            // click without sending anything.
            int clickedTab = this.tabAt(mouseX, mouseY);
            if (clickedTab >= 0) {
                if (this.page != clickedTab) {
                    this.page = clickedTab;
                    // Marks the page as chosen so a saved page arriving later is ignored, then
                    // tells the server which page is open.
                    this.restoredSavedPage = true;
                    this.sendButton(StationLengthMenu.SET_MENU_PAGE_BASE + this.page);
                }

                return true;
            } else if (this.page == 0) {
                // Sets both station previews to their defaults and sends RESET; render() then
                // replaces the previews with whatever the menu reports.
                if (this.inReset(mouseX, mouseY)) {
                    this.previewLength = SeilbahnRadBlockEntity.DEFAULT_STATION_LENGTH;
                    this.previewSwingAngle = SeilbahnRadBlockEntity.DEFAULT_STATION_SWING_ANGLE;
                    this.sendButton(StationLengthMenu.RESET);
                    return true;
                } else if (this.inSlider(mouseX, mouseY, LENGTH_SLIDER_Y)) {
                    // Starts the drag and moves the value to the click position at once.
                    this.draggingLength = true;
                    this.updateLengthSlider(mouseX);
                    return true;
                } else if (this.inSlider(mouseX, mouseY, ANGLE_SLIDER_Y)) {
                    this.draggingAngle = true;
                    this.updateAngleSlider(mouseX);
                    return true;
                } else {
                    return super.mouseClicked(mouseX, mouseY, button);
                }
            } else if (this.page == 1) {
                // Checks outbound (0), then return (1), testing each side's mode buttons before
                // its close-after-wheel toggle; the mode ordinal is added to that side's base id.
                for (int cableSide : new int[]{0, 1}) {
                    for (SeilbahnRadBlockEntity.StationDoorMode mode : SeilbahnRadBlockEntity.StationDoorMode.values()) {
                        if (this.inModeButton(cableSide, mode, mouseX, mouseY)) {
                            this.sendButton((cableSide == 0 ? StationLengthMenu.SET_OUTBOUND_DOOR_MODE_BASE : StationLengthMenu.SET_RETURN_DOOR_MODE_BASE) + mode.ordinal());
                            return true;
                        }
                    }

                    if (this.inCloseAfterWheel(cableSide, mouseX, mouseY)) {
                        this.sendButton(cableSide == 0 ? StationLengthMenu.TOGGLE_OUTBOUND_CLOSE_AFTER_WHEEL : StationLengthMenu.TOGGLE_RETURN_CLOSE_AFTER_WHEEL);
                        return true;
                    }
                }

                return super.mouseClicked(mouseX, mouseY, button);
            } else if (this.page == 2) {
                if (this.menu.hasRouteLink() && this.inRouteToggle(mouseX, mouseY)) {
                    this.sendButton(StationLengthMenu.TOGGLE_ROUTE_LINK);
                    return true;
                } else {
                    return super.mouseClicked(mouseX, mouseY, button);
                }
            } else if (this.page == 3) {
                for (CablewayWheelColor color : CablewayWheelColor.values()) {
                    if (this.inColourButton(color, mouseX, mouseY)) {
                        // The id carries the colour's id on top of SET_WHEEL_COLOR_BASE.
                        this.sendButton(StationLengthMenu.SET_WHEEL_COLOR_BASE + color.id());
                        return true;
                    }
                }

                return super.mouseClicked(mouseX, mouseY, button);
            } else if (this.inSlider(mouseX, mouseY, 55)) {
                this.draggingRouteSwingAngle = true;
                this.updateRouteSwingSlider(mouseX);
                return true;
            } else if (this.menu.isExperimentalCableSagEnabled() && this.inSlider(mouseX, mouseY, 105)) {
                this.draggingRouteSag = true;
                this.updateRouteSagSlider(mouseX);
                return true;
            } else {
                return super.mouseClicked(mouseX, mouseY, button);
            }
        }
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Each branch requires the left button and moves the slider whose flag mouseClicked set;
        // the sag branch also needs the experimental flag.
        if (button == 0 && this.draggingLength) {
            this.updateLengthSlider(mouseX);
            return true;
        } else if (button == 0 && this.draggingAngle) {
            this.updateAngleSlider(mouseX);
            return true;
        } else if (button == 0 && this.draggingRouteSwingAngle) {
            this.updateRouteSwingSlider(mouseX);
            return true;
        } else if (button == 0 && this.draggingRouteSag && this.menu.isExperimentalCableSagEnabled()) {
            this.updateRouteSagSlider(mouseX);
            return true;
        } else {
            return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        }
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Applies the final mouse x to each dragged slider, then clears every drag flag so
        // render() resumes syncing the previews from the menu.
        if (button == 0 && (this.draggingLength || this.draggingAngle || this.draggingRouteSwingAngle || this.draggingRouteSag)) {
            if (this.draggingLength) {
                this.updateLengthSlider(mouseX);
            }

            if (this.draggingAngle) {
                this.updateAngleSlider(mouseX);
            }

            if (this.draggingRouteSwingAngle) {
                this.updateRouteSwingSlider(mouseX);
            }

            if (this.draggingRouteSag) {
                this.updateRouteSagSlider(mouseX);
            }

            this.draggingLength = false;
            this.draggingAngle = false;
            this.draggingRouteSwingAngle = false;
            this.draggingRouteSag = false;
            return true;
        } else {
            return super.mouseReleased(mouseX, mouseY, button);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // A purely horizontal scroll, with scrollY 0, is passed on.
        if (scrollY == 0.0) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        } else if (this.page == 0) {
            if (this.inSlider(mouseX, mouseY, LENGTH_SLIDER_Y)) {
                // Math.signum turns any wheel delta into one step: 3.0 gives +1 and -0.5 gives -1.
                // The setter clamps the result and sends nothing when it is unchanged.
                this.setLength(this.previewLength + (int)Math.signum(scrollY));
                return true;
            } else if (this.inSlider(mouseX, mouseY, ANGLE_SLIDER_Y)) {
                this.setStationSwingAngle(this.previewSwingAngle + (int)Math.signum(scrollY));
                return true;
            } else {
                return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            }
        } else if (this.page == 4) {
            if (this.inSlider(mouseX, mouseY, 55)) {
                this.setRouteSwingAngle(this.previewRouteSwingAngle + (int)Math.signum(scrollY));
                return true;
            } else if (this.menu.isExperimentalCableSagEnabled() && this.inSlider(mouseX, mouseY, 105)) {
                this.setRouteSag(this.previewRouteSag + (int)Math.signum(scrollY));
                return true;
            } else {
                return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            }
        } else {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
    }

    /**
     * Maps the clamped 0 to 200 pixel offset onto 31 steps above the minimum: 100 pixels gives 100
     * * 31 / 200 = 15.5, rounded to 16. setLength then clamps to the block entity's range.
     */
    private void updateLengthSlider(double mouseX) {
        double relative = Mth.clamp(mouseX - (this.leftPos + SLIDER_X), 0.0, SLIDER_WIDTH);
        this.setLength(SeilbahnRadBlockEntity.MIN_STATION_LENGTH + (int)Math.round(relative * 31.0 / SLIDER_WIDTH));
    }

    /**
     * Same mapping with 45 steps: 100 pixels gives 22.5, which rounds to 23 above the minimum.
     */
    private void updateAngleSlider(double mouseX) {
        double relative = Mth.clamp(mouseX - (this.leftPos + SLIDER_X), 0.0, SLIDER_WIDTH);
        int angleRange = 45;
        this.setStationSwingAngle(SeilbahnRadBlockEntity.MIN_STATION_SWING_ANGLE + (int)Math.round(relative * angleRange / SLIDER_WIDTH));
    }

    /**
     * Same 45-step mapping as the station swing slider, over the route swing range.
     */
    private void updateRouteSwingSlider(double mouseX) {
        double relative = Mth.clamp(mouseX - (this.leftPos + SLIDER_X), 0.0, SLIDER_WIDTH);
        int angleRange = 45;
        this.setRouteSwingAngle(SeilbahnRadBlockEntity.MIN_ROUTE_SWING_ANGLE + (int)Math.round(relative * angleRange / SLIDER_WIDTH));
    }

    /**
     * Does nothing while sag is disabled. Otherwise maps 4 steps over 200 pixels: 24 pixels gives
     * 0.48, which rounds to 0, and 25 gives 0.5, which rounds to 1.
     */
    private void updateRouteSagSlider(double mouseX) {
        if (!this.menu.isExperimentalCableSagEnabled()) {
            return;
        }

        double relative = Mth.clamp(mouseX - (this.leftPos + SLIDER_X), 0.0, SLIDER_WIDTH);
        int sagSteps = 4;
        this.setRouteSag(SeilbahnRadBlockEntity.MIN_ROUTE_SAG + (int)Math.round(relative * sagSteps / SLIDER_WIDTH));
    }

    /**
     * Clamps the value and sends only when it changes, so moving within one step sends nothing;
     * the id is SET_LENGTH_BASE plus the length itself.
     */
    private void setLength(int newLength) {
        newLength = Mth.clamp(newLength, SeilbahnRadBlockEntity.MIN_STATION_LENGTH, SeilbahnRadBlockEntity.MAX_STATION_LENGTH);
        if (newLength != this.previewLength) {
            this.previewLength = newLength;
            this.sendButton(StationLengthMenu.SET_LENGTH_BASE + newLength);
        }
    }

    /**
     * Same clamp-then-send-on-change rule, with the angle added to SET_STATION_SWING_ANGLE_BASE.
     */
    private void setStationSwingAngle(int newAngle) {
        newAngle = Mth.clamp(newAngle, SeilbahnRadBlockEntity.MIN_STATION_SWING_ANGLE, SeilbahnRadBlockEntity.MAX_STATION_SWING_ANGLE);
        if (newAngle != this.previewSwingAngle) {
            this.previewSwingAngle = newAngle;
            this.sendButton(StationLengthMenu.SET_STATION_SWING_ANGLE_BASE + newAngle);
        }
    }

    /**
     * Same rule for the route swing angle and SET_ROUTE_SWING_ANGLE_BASE.
     */
    private void setRouteSwingAngle(int newAngle) {
        newAngle = Mth.clamp(newAngle, SeilbahnRadBlockEntity.MIN_ROUTE_SWING_ANGLE, SeilbahnRadBlockEntity.MAX_ROUTE_SWING_ANGLE);
        if (newAngle != this.previewRouteSwingAngle) {
            this.previewRouteSwingAngle = newAngle;
            this.sendButton(StationLengthMenu.SET_ROUTE_SWING_ANGLE_BASE + newAngle);
        }
    }

    private void setRouteSag(int newSag) {
        // Changes are refused while experimental sag is off, even if a caller gets past its own
        // check.
        if (!this.menu.isExperimentalCableSagEnabled()) {
            return;
        }

        newSag = Mth.clamp(newSag, SeilbahnRadBlockEntity.MIN_ROUTE_SAG, SeilbahnRadBlockEntity.MAX_ROUTE_SAG);
        if (newSag != this.previewRouteSag) {
            this.previewRouteSag = newSag;
            this.sendButton(StationLengthMenu.SET_ROUTE_SAG_BASE + newSag);
        }
    }

    /**
     * Sends the id to the server as a menu button click on this container and plays the
     * scroll-value UI sound; it does neither when there is no client or game mode.
     */
    private void sendButton(int button) {
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, button);
            this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(AllSoundEvents.SCROLL_VALUE.getMainEvent(), 1.0F, 0.35F));
        }
    }

    /**
     * Returns the value's pixel offset along the 200-pixel bar, rounded to the nearest pixel: with
     * minimum 0, maximum 4 and value 3, 3 * 200 / 4 = 150.
     */
    private int sliderValueX(int value, int minimum, int maximum) {
        return (int)Math.round((double)((value - minimum) * SLIDER_WIDTH) / (maximum - minimum));
    }

    private Component doorModeLabel(SeilbahnRadBlockEntity.StationDoorMode mode) {
        // The key is built from the enum constant's name in lower case.
        return Component.translatable("gui.landeno.doors." + mode.name().toLowerCase());
    }

    private String routeSagLevelKey(int sag) {
        // Clamps first, so the key names a level between MIN_ROUTE_SAG and MAX_ROUTE_SAG.
        return "gui.landeno.route_sag_level." + Mth.clamp(sag, SeilbahnRadBlockEntity.MIN_ROUTE_SAG, SeilbahnRadBlockEntity.MAX_ROUTE_SAG);
    }

    /**
     * The hit box is 6 pixels wider than the bar on each side and spans 10 above the bar row to 13
     * below it, covering the cursor drawn from 3 above to 11 below. For the bar at 55 that is
     * panelTop() + 45 to panelTop() + 68.
     */
    private boolean inSlider(double mouseX, double mouseY, int sliderY) {
        int y = this.panelTop() + sliderY;
        return mouseX >= this.leftPos + SLIDER_X - 6 && mouseX <= this.leftPos + SLIDER_X + SLIDER_WIDTH + 6 && mouseY >= y - 10 && mouseY <= y + 13;
    }

    /**
     * Mirrors the geometry in renderDoorSection: 19 below the section top, at the same
     * ordinal-based x.
     */
    private boolean inModeButton(int cableSide, SeilbahnRadBlockEntity.StationDoorMode mode, double mouseX, double mouseY) {
        int sectionY = cableSide == 0 ? OUTBOUND_Y : RETURN_Y;
        int x = this.leftPos + MODE_X + mode.ordinal() * (MODE_WIDTH + MODE_GAP);
        int y = this.panelTop() + sectionY + 19;
        return mouseX >= x && mouseX <= x + MODE_WIDTH && mouseY >= y && mouseY <= y + MODE_HEIGHT;
    }

    /**
     * Spans leftPos + 10 to leftPos + 250 and 39 to 54 below the section top, matching the 240 by
     * 15 button.
     */
    private boolean inCloseAfterWheel(int cableSide, double mouseX, double mouseY) {
        int sectionY = cableSide == 0 ? OUTBOUND_Y : RETURN_Y;
        return mouseX >= this.leftPos + 10
            && mouseX <= this.leftPos + WIDTH - 10
            && mouseY >= this.panelTop() + sectionY + 39
            && mouseY <= this.panelTop() + sectionY + 54;
    }

    /**
     * Matches the reset button drawn in renderStationPage.
     */
    private boolean inReset(double mouseX, double mouseY) {
        return mouseX >= this.leftPos + RESET_X
            && mouseX <= this.leftPos + RESET_X + 62
            && mouseY >= this.panelTop() + FOOTER_Y
            && mouseY <= this.panelTop() + FOOTER_Y + FOOTER_HEIGHT;
    }

    private boolean inTab(int tab, double mouseX, double mouseY) {
        int x = this.tabX(tab);
        int y = this.tabY(tab);
        return mouseX >= x && mouseX <= x + TAB_WIDTH && mouseY >= y && mouseY <= y + TAB_HEIGHT;
    }

    /**
     * Returns the first tab containing the point, or -1 when the point is on no tab.
     */
    private int tabAt(double mouseX, double mouseY) {
        for (int index = 0; index < TAB_COUNT; index++) {
            if (this.inTab(index, mouseX, mouseY)) {
                return index;
            }
        }

        return -1;
    }

    /**
     * The panel starts below the top tab row.
     */
    private int panelTop() {
        return this.topPos + TAB_HEIGHT;
    }

    // Tabs past the first row of four sit below the panel instead of above it.
    private int tabX(int index) {
        // Tabs in the lower row start at TAB_START_X.
        if (index >= TABS_PER_ROW) {
            return this.leftPos + TAB_START_X;
        }

        // In the top row, index 2 gives 7 + 2 * 62 = 131 pixels from leftPos.
        return this.leftPos + TAB_START_X + index % TABS_PER_ROW * (TAB_WIDTH + TAB_GAP);
    }

    /**
     * The selected tab touches the panel: a top tab ends at panelTop(), and a lower tab starts at
     * the panel bottom. Unselected tabs move 5 pixels toward the panel, under the panel drawn
     * after them.
     */
    private int tabY(int index) {
        if (index >= TABS_PER_ROW) {
            int panelBottom = this.panelTop() + PANEL_HEIGHT;
            return panelBottom + (index == this.page ? 0 : -5);
        }

        return this.topPos + (index == this.page ? 0 : 5);
    }

    /**
     * Matches the 212 by 30 toggle drawn at x + 24 and 98 below panelTop().
     */
    private boolean inRouteToggle(double mouseX, double mouseY) {
        return mouseX >= this.leftPos + 24
            && mouseX <= this.leftPos + WIDTH - 24
            && mouseY >= this.panelTop() + 98
            && mouseY <= this.panelTop() + 98 + 30;
    }

    /**
     * The column comes from id % 4 at a 56-pixel pitch: id 5 gives 17 + 1 * 56 = 73 from leftPos.
     */
    private int colourButtonX(CablewayWheelColor colour) {
        return this.leftPos + 17 + colour.id() % 4 * 56;
    }

    /**
     * The row comes from id / 4 at a 64-pixel pitch: id 5 gives 48 + 1 * 64 = 112 below
     * panelTop().
     */
    private int colourButtonY(CablewayWheelColor colour) {
        return this.panelTop() + 48 + colour.id() / 4 * 64;
    }

    /**
     * Uses the same 52 by 48 box as the drawn frame.
     */
    private boolean inColourButton(CablewayWheelColor colour, double mouseX, double mouseY) {
        int x = this.colourButtonX(colour);
        int y = this.colourButtonY(colour);
        return mouseX >= x && mouseX <= x + 52 && mouseY >= y && mouseY <= y + 48;
    }

    /**
     * Draws four 2-pixel strips along the inside of the rectangle and leaves the middle untouched.
     */
    private void renderSelectionOutline(GuiGraphics graphics, int x, int y, int width, int height, int colour) {
        graphics.fill(x, y, x + width, y + 2, colour);
        graphics.fill(x, y + height - 2, x + width, y + height, colour);
        graphics.fill(x, y, x + 2, y + height, colour);
        graphics.fill(x + width - 2, y, x + width, y + height, colour);
    }

    /**
     * Draws 4-pixel corners, with 3-pixel edges running width - 8 and height - 8 between them; the
     * middle is left for the caller's own background.
     */
    private void renderBrassFrame(GuiGraphics graphics, int x, int y, int width, int height) {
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
