// Stand-in for Minecraft's Font (net.minecraft.client.gui): fixed 6-pixel glyphs, 9-pixel lines.
package net.minecraft.client.gui;

public class Font {
    /**
     * Every code point counts 6 pixels; Minecraft uses each glyph's own width.
     */
    public int width(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * 6; }
}
