// Stand-in for Minecraft's Style (net.minecraft.network.chat): colour and text formatting.
package net.minecraft.network.chat;

import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;

/**
 * Colour plus five flags, where each with-method returns a new record.
 */
public record Style(@Nullable Integer color, boolean bold, boolean italic, boolean underlined, boolean strikethrough, boolean obfuscated) {
    public static final Style EMPTY = new Style(null, false, false, false, false, false);

    public Style withColor(@Nullable Integer rgb) { return new Style(rgb, bold, italic, underlined, strikethrough, obfuscated); }
    /**
     * Null gives false here, while the game keeps null as unset so that the parent's value
     * applies.
     */
    public Style withBold(@Nullable Boolean b) { return new Style(color, b != null && b, italic, underlined, strikethrough, obfuscated); }
    public Style withItalic(@Nullable Boolean b) { return new Style(color, bold, b != null && b, underlined, strikethrough, obfuscated); }
    public Style withUnderlined(@Nullable Boolean b) { return new Style(color, bold, italic, b != null && b, strikethrough, obfuscated); }
    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true, obfuscated);
            case OBFUSCATED -> new Style(color, bold, italic, underlined, strikethrough, true);
            case RESET -> EMPTY;
            default -> withColor(f.getColor());
        };
    }
}
