// Stand-in for Registrate's ItemEntry (com.tterrag.registrate.util.entry): only what landeno uses.
package com.tterrag.registrate.util.entry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemEntry<T extends Item> extends ItemProviderEntry<Item, T> {
    public ItemEntry(ResourceLocation id) {
        super(Registries.ITEM, id);
    }
}
