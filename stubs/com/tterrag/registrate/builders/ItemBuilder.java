// Stand-in for Registrate's ItemBuilder (com.tterrag.registrate.builders): only what landeno uses.
package com.tterrag.registrate.builders;

import com.tterrag.registrate.AbstractRegistrate;
import com.tterrag.registrate.util.entry.ItemEntry;
import com.tterrag.registrate.util.nullness.NonNullFunction;
import com.tterrag.registrate.util.nullness.NonNullUnaryOperator;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemBuilder<T extends Item, P> {
    private final AbstractRegistrate<?> owner;
    private final P parent;
    private final String name;
    private final NonNullFunction<Item.Properties, ? extends T> factory;
    private NonNullUnaryOperator<Item.Properties> properties = p -> p;

    public ItemBuilder(AbstractRegistrate<?> owner, P parent, String name, NonNullFunction<Item.Properties, ? extends T> factory) {
        this.owner = owner;
        this.parent = parent;
        this.name = name;
        this.factory = factory;
    }

    /**
     * Only queues the item; Registrate's builder also sets up a default item model and lang entry.
     */
    public ItemEntry<T> register() {
        return owner.enqueue(Registries.ITEM, name, () -> factory.apply(properties.apply(new Item.Properties())),
                new ItemEntry<T>(ResourceLocation.fromNamespaceAndPath(owner.getModid(), name)), null);
    }

    public P build() {
        register();
        return parent;
    }
}
