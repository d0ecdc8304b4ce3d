// Stand-in for Create's AllItems (com.simibubi.create): only the items landeno names.
package com.simibubi.create;

import com.tterrag.registrate.util.entry.ItemEntry;

import net.minecraft.world.item.Item;

public class AllItems {
    public static final ItemEntry<Item> WRENCH = Create.REGISTRATE.item("wrench", Item::new)
            .register();

    public static void register() {
    }
}
