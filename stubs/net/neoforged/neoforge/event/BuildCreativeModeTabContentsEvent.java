// Stand-in for NeoForge's BuildCreativeModeTabContentsEvent (net.neoforged.neoforge.event): lets mods add to and remove
// from a creative tab's list, in order (mod bus).
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Entries are kept in plain lists and found by a linear scan; NeoForge keeps them in hashed
 * ordered sets, though duplicates are rejected the same way.
 */
public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent, CreativeModeTab.Output {
    private final CreativeModeTab tab;
    private final ResourceKey<CreativeModeTab> tabKey;
    private final CreativeModeTab.ItemDisplayParameters parameters;
    private final List<ItemStack> parentEntries, searchEntries;

    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey, CreativeModeTab.ItemDisplayParameters parameters,
                                             List<ItemStack> parentEntries, List<ItemStack> searchEntries) {
        this.tab = tab; this.tabKey = tabKey; this.parameters = parameters; this.parentEntries = parentEntries; this.searchEntries = searchEntries;
    }

    public CreativeModeTab getTab() { return tab; }

    private static int indexOf(List<ItemStack> l, ItemStack s) { for (int i = 0; i < l.size(); i++) if (ItemStack.isSameItemSameComponents(l.get(i), s)) return i; return -1; }
    @Override public void accept(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        if (stack.getCount() != 1) throw new IllegalArgumentException("The stack count must be 1");
        boolean parent = visibility != CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY, search = visibility != CreativeModeTab.TabVisibility.PARENT_TAB_ONLY;
        if (parent && indexOf(parentEntries, stack) >= 0 || search && indexOf(searchEntries, stack) >= 0)
            throw new IllegalStateException("Accidentally adding the same item stack twice " + stack + " to a Creative Mode Tab: " + tabKey.location());
        if (parent) parentEntries.add(stack);
        if (search) searchEntries.add(stack);
    }
    public void remove(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        if (visibility != CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY) { int i = indexOf(parentEntries, stack); if (i >= 0) parentEntries.remove(i); }
        if (visibility != CreativeModeTab.TabVisibility.PARENT_TAB_ONLY) { int i = indexOf(searchEntries, stack); if (i >= 0) searchEntries.remove(i); }
    }
}
