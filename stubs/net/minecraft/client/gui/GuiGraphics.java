// Stand-in for Minecraft's GuiGraphics (net.minecraft.client.gui): keeps the text, fills and blits it is asked to draw.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    public record Text(String text, int x, int y, int color) {}
    public record Fill(int x1, int y1, int x2, int y2, int color) {}
    public record Blit(ResourceLocation texture, int x, int y, int width, int height) {}

    private final PoseStack pose = new PoseStack();
    private final int guiWidth, guiHeight;
    public final List<Text> texts = new ArrayList<>();
    public final List<Fill> fills = new ArrayList<>();
    public final List<Blit> blits = new ArrayList<>();
    public final List<ItemStack> items = new ArrayList<>();
    public final List<Component> tooltips = new ArrayList<>();

    public GuiGraphics(int guiWidth, int guiHeight) { this.guiWidth = guiWidth; this.guiHeight = guiHeight; }
    public GuiGraphics(Minecraft minecraft) {
        this(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
    }

    public PoseStack pose() { return pose; }
    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }

    /** Everything drawn as text so far, in order. */
    public List<String> strings() { return texts.stream().map(Text::text).toList(); }

    /**
     * Nothing is drawn and the shadow flag is ignored. The text is only recorded at raw
     * coordinates that leave out the pose, whereas Minecraft renders through the current pose.
     */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(new Text(text, x, y, color));
        return x + font.width(text);
    }
    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }
    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }
    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) { fills.add(new Fill(x1, y1, x2, y2, color)); }

    /**
     * u, v and the texture size are dropped here, while Minecraft uses them to pick which part of
     * the texture is drawn.
     */
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {
        blits.add(new Blit(texture, x, y, width, height));
    }

    public void renderItem(ItemStack stack, int x, int y) { items.add(stack); }
    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) { tooltips.addAll(lines); }
}
