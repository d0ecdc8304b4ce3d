// Stand-in for Registrate's NoConfigBuilder (com.tterrag.registrate.builders): only what landeno uses.
package com.tterrag.registrate.builders;

import com.tterrag.registrate.AbstractRegistrate;
import com.tterrag.registrate.util.entry.RegistryEntry;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class NoConfigBuilder<R, T extends R, P> {
    private final AbstractRegistrate<?> owner;
    private final P parent;
    private final String name;
    private final ResourceKey<? extends Registry<R>> registry;
    private final Supplier<T> factory;
    private final Consumer<RegistryEntry<R, T>> onEntry;

    public NoConfigBuilder(AbstractRegistrate<?> owner, P parent, String name, ResourceKey<? extends Registry<R>> registry,
            Supplier<T> factory, Consumer<RegistryEntry<R, T>> onEntry) {
        this.owner = owner;
        this.parent = parent;
        this.name = name;
        this.registry = registry;
        this.factory = factory;
        this.onEntry = onEntry;
    }

    public RegistryEntry<R, T> register() {
        RegistryEntry<R, T> entry = owner.enqueue(registry, name, factory,
                new RegistryEntry<R, T>(registry, ResourceLocation.fromNamespaceAndPath(owner.getModid(), name)), null);
        if (onEntry != null)
            onEntry.accept(entry);
        return entry;
    }
}
