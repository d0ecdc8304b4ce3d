// Stand-in for Minecraft's Registry (net.minecraft.core): id <-> value maps for one kind of thing.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();
    @Nullable T get(@Nullable ResourceLocation id);
    @Nullable T get(@Nullable ResourceKey<T> key);
    @Nullable ResourceLocation getKey(T value);
    Optional<ResourceKey<T>> getResourceKey(T value);
    int getId(@Nullable T value);
    @Nullable T byId(int id);
    boolean containsKey(ResourceLocation id);
    Set<ResourceLocation> keySet();
    Optional<Holder.Reference<T>> getHolder(ResourceLocation id);
    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);
    Holder<T> wrapAsHolder(T value);
    Iterable<T> getTagOrEmpty(TagKey<T> tag);
    Stream<T> stream();
    default Optional<T> getOptional(@Nullable ResourceLocation id) { return Optional.ofNullable(get(id)); }
    default T getOrThrow(ResourceKey<T> key) { T v = get(key); if (v == null) throw new IllegalStateException("Missing key in " + key() + ": " + key); return v; }
    default int size() { return keySet().size(); }

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        ((MappedRegistry<V>) registry).register(ResourceKey.create(registry.key(), id), value);
        return value;
    }
    static <V, T extends V> T register(Registry<V> registry, String id, T value) { return register(registry, ResourceLocation.parse(id), value); }
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) { return register(registry, key.location(), value); }
    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return ((MappedRegistry<T>) registry).register(ResourceKey.create(registry.key(), id), value);
    }
}
