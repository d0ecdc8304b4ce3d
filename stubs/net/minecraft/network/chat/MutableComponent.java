// Stand-in for Minecraft's MutableComponent (net.minecraft.network.chat): a literal or translatable text with style and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/**
 * Holds a literal or a translation key with args, resolved through Language on each read.
 */
public class MutableComponent implements Component {
    @Nullable private final String literal;
    @Nullable private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(@Nullable String literal, @Nullable String key, Object[] args) { this.literal = literal; this.key = key; this.args = args; }

    @Nullable public String getKey() { return key; }
    public Object[] getArgs() { return args; }
    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }
    @Override public MutableComponent plainCopy() { return new MutableComponent(literal, key, args); }

    @Override public String getContentsString() {
        if (literal != null) return literal;
        Language lang = Language.getInstance();
        return lang.has(key) ? Language.format(lang.getOrDefault(key), args) : key;
    }

    public MutableComponent setStyle(Style s) { style = s; return this; }
    public MutableComponent append(Component c) { siblings.add(c); return this; }
    public MutableComponent withStyle(ChatFormatting f) { return setStyle(style.applyFormat(f)); }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent m && Objects.equals(m.literal, literal) && Objects.equals(m.key, key)
            && Arrays.equals(m.args, args) && m.style.equals(style) && m.siblings.equals(siblings);
    }
    @Override public int hashCode() { return Objects.hash(literal, key, Arrays.hashCode(args), style, siblings); }
    /**
     * This gives the displayed text here, while the game's toString shows a debug form of
     * contents, style and siblings.
     */
    @Override public String toString() { return getString(); }
}
