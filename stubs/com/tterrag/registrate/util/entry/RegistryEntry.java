// Stand-in for Registrate's RegistryEntry (com.tterrag.registrate.util.entry): resolves once its registry event ran.
package com.tterrag.registrate.util.entry;

import com.tterrag.registrate.util.nullness.NonNullSupplier;

import java.util.Objects;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class RegistryEntry<R, T extends R> implements NonNullSupplier<T> {
    private final ResourceKey<R> key;
    private T value;

    public RegistryEntry(ResourceKey<? extends Registry<R>> registry, ResourceLocation id) {
        this.key = ResourceKey.create(registry, id);
    }

    @Override
    public T get() {
        return Objects.requireNonNull(value, () -> "Registry entry not present: " + key.location());
    }

    public boolean isPresent() {
        return value != null;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    // Stand-in wiring: set by the registrate when the registry event creates the value.
    public void bind(T value) {
        this.value = value;
    }
}
