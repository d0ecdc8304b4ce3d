package net.landeno.item;

import net.minecraft.world.item.Item;

/**
 * Ski item; it has no use of its own yet and is only listed in the creative tab.
 */
public class SkiItem extends Item {

    /**
     * Behaves as a plain Item; only the properties given here differ.
     */
    public SkiItem(Item.Properties properties) {
        super(properties);
    }
}
