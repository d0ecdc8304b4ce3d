// Stand-in for Minecraft's Font (net.minecraft.client.gui): fixed 6-pixel glyphs, 9-pixel lines.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * 6; }
    public int width(Component text) { return width(text.getString()); }
}
