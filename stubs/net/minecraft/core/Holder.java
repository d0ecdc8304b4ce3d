// Stand-in for Minecraft's Holder (net.minecraft.core): a registry entry or a direct value.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();
    default boolean isBound() { return true; }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {}

    // A named entry of a registry; bound once the registry holds the value.
    final class Reference<T> implements Holder<T> {
        private final MappedRegistry<T> owner;
        private final ResourceKey<T> key;
        private T value;

        Reference(MappedRegistry<T> owner, ResourceKey<T> key, T value) { this.owner = owner; this.key = key; this.value = value; }
        public ResourceKey<T> key() { return key; }
        @Override public T value() { if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry " + owner); return value; }
        void bind(T v) { value = v; }
        @Override public boolean isBound() { return value != null; }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
