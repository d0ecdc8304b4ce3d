// Stand-in for Minecraft's Style (net.minecraft.network.chat): colour and text formatting.
package net.minecraft.network.chat;

import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;

public record Style(@Nullable Integer color, boolean bold, boolean italic, boolean underlined, boolean strikethrough, boolean obfuscated) {
    public static final Style EMPTY = new Style(null, false, false, false, false, false);

    @Nullable public Integer getColor() { return color; }
    public boolean isBold() { return bold; }
    public boolean isItalic() { return italic; }
    public boolean isEmpty() { return equals(EMPTY); }
    public Style withColor(@Nullable Integer rgb) { return new Style(rgb, bold, italic, underlined, strikethrough, obfuscated); }
    public Style withColor(ChatFormatting f) { return withColor(f.getColor()); }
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
    public Style applyFormats(ChatFormatting... fs) { Style s = this; for (ChatFormatting f : fs) s = s.applyFormat(f); return s; }
    // Fields of this style win; unset ones come from the parent.
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, bold || parent.bold, italic || parent.italic, underlined || parent.underlined,
            strikethrough || parent.strikethrough, obfuscated || parent.obfuscated);
    }
}
