// Stand-in for Minecraft's EnumProperty (net.minecraft.world.level.block.state.properties): values of a StringRepresentable enum.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.util.StringRepresentable;

public class EnumProperty<T extends Enum<T> & StringRepresentable> extends Property<T> {
    private final List<T> values;
    protected EnumProperty(String name, Class<T> clazz, Collection<T> values) { super(name, clazz); this.values = List.copyOf(values); }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> clazz) { return create(name, clazz, t -> true); }
    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> clazz, Predicate<T> filter) {
        List<T> out = new ArrayList<>();
        for (T v : clazz.getEnumConstants()) if (filter.test(v)) out.add(v);
        return new EnumProperty<>(name, clazz, out);
    }
    @SafeVarargs
    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> clazz, T... values) { return new EnumProperty<>(name, clazz, Arrays.asList(values)); }
    @Override public List<T> getPossibleValues() { return values; }
    @Override public String getName(T v) { return v.getSerializedName(); }
}
