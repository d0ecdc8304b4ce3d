// Stand-in for Minecraft's Inventory (net.minecraft.world.entity.player): 36 main slots (0-8 hotbar), 4 armour, 1 off hand.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) { this.player = player; }

    public static boolean isHotbarSlot(int i) { return i >= 0 && i < 9; }
    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }
    @Override public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }
    @Override public ItemStack getItem(int slot) {
        for (List<ItemStack> l : compartments) { if (slot < l.size()) return l.get(slot); slot -= l.size(); }
        return ItemStack.EMPTY;
    }
    @Override public void setItem(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> l : compartments) { if (slot < l.size()) { l.set(slot, stack); return; } slot -= l.size(); }
    }
    @Override public ItemStack removeItem(int slot, int count) { ItemStack s = getItem(slot); return s.isEmpty() ? ItemStack.EMPTY : s.split(count); }
    @Override public void setChanged() {}

    public int getFreeSlot() { for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i; return -1; }
    // Merges into matching stacks first, then free slots; what does not fit stays in the given stack.
    public boolean add(ItemStack stack) {
        // Returns false on any leftover, where Minecraft's returns true once part has moved; the
        // selected and off-hand slots get no priority.
        if (stack.isEmpty()) return false;
        for (ItemStack s : items) {
            if (stack.isEmpty()) break;
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < s.getMaxStackSize()) {
                int k = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                s.grow(k); stack.shrink(k);
            }
        }
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            if (free < 0) return false;
            items.set(free, stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
        }
        return true;
    }
    /**
     * Leftovers are not dropped in the world, unlike Minecraft.
     */
    public void placeItemBackInInventory(ItemStack stack) { add(stack); }
}
