// Stand-in for Minecraft's SimpleContainer (net.minecraft.world): a fixed number of slots in a list.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    public final NonNullList<ItemStack> items;

    public SimpleContainer(int size) { this.size = size; this.items = NonNullList.withSize(size, ItemStack.EMPTY); }

    @Override public int getContainerSize() { return size; }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < size ? items.get(slot) : ItemStack.EMPTY; }
    @Override public ItemStack removeItem(int slot, int count) { ItemStack s = getItem(slot); if (s.isEmpty()) return ItemStack.EMPTY; ItemStack out = s.split(count); setChanged(); return out; }
    @Override public void setItem(int slot, ItemStack stack) { items.set(slot, stack); setChanged(); }
    /**
     * Changes notify no one here, unlike Minecraft's SimpleContainer, which tells its registered
     * listeners.
     */
    @Override public void setChanged() {}
}
