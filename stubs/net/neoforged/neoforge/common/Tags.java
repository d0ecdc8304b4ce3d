// Stand-in for NeoForge's Tags (net.neoforged.neoforge.common): the common "c" tags landeno names.
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class Tags {
    private Tags() {}

    public static final class Items {
        public static final TagKey<net.minecraft.world.item.Item> TOOLS_WRENCH = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", "tools/wrench"));
        private Items() {}
    }
}
