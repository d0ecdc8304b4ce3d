// Stand-in for NeoForge's DeferredHolder (net.neoforged.neoforge.registries): a registry entry known by id before it exists.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) { return new DeferredHolder<>(key); }

    @SuppressWarnings("unchecked")
    private MappedRegistry<R> registry() {
        MappedRegistry<R> r = (MappedRegistry<R>) BuiltInRegistries.REGISTRY.get(key.registry());
        if (r == null) throw new IllegalStateException("Unknown registry " + key.registry());
        return r;
    }
    @Override @SuppressWarnings("unchecked")
    public T get() {
        R v = registry().get(key);
        if (v == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return (T) v;
    }
    @Override public R value() { return get(); }
    public ResourceLocation getId() { return key.location(); }
    @Override public boolean isBound() { return registry().get(key) != null; }
    @Override public boolean equals(Object o) { return o instanceof DeferredHolder<?, ?> h && h.key == key; }
    @Override public int hashCode() { return key.hashCode(); }
    @Override public String toString() { return "DeferredHolder{" + key + "}"; }
}
