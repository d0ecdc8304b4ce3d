// Stand-in for Minecraft's ChatFormatting (net.minecraft): text colours and styles.
package net.minecraft;

import javax.annotation.Nullable;

public enum ChatFormatting {
    /**
     * Only a subset of the game's formatting codes exists here.
     */
    DARK_PURPLE('5', 0xAA00AA), GOLD('6', 0xFFAA00), GRAY('7', 0xAAAAAA),
    GREEN('a', 0x55FF55), AQUA('b', 0x55FFFF), RED('c', 0xFF5555), YELLOW('e', 0xFFFF55),
    OBFUSCATED('k', null), BOLD('l', null), STRIKETHROUGH('m', null), UNDERLINE('n', null), ITALIC('o', null), RESET('r', null);

    private final char code;
    @Nullable private final Integer color;

    ChatFormatting(char code, @Nullable Integer color) { this.code = code; this.color = color; }
    @Nullable public Integer getColor() { return color; }
    @Override public String toString() { return "\u00a7" + code; }
}
