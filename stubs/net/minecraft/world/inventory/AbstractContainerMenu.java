// Stand-in for Minecraft's AbstractContainerMenu (net.minecraft.world.inventory): slots, data slots, clicks and buttons.
// A server menu opened for the local client keeps its client copy (set by ServerPlayer.openMenu) and broadcastChanges
// copies the data slots and slot items to it.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    @Nullable private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    // Stand-in wiring: the client side copy of this server menu (null when none).
    @Nullable public AbstractContainerMenu clientCopy;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) { this.menuType = menuType; this.containerId = containerId; }

    public MenuType<?> getType() { if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type"); return menuType; }
    protected Slot addSlot(Slot slot) { slot.index = slots.size(); slots.add(slot); return slot; }
    protected DataSlot addDataSlot(DataSlot slot) { dataSlots.add(slot); return slot; }
    public void setData(int id, int value) { dataSlots.get(id).set(value); }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }

    public abstract ItemStack quickMoveStack(Player player, int index);
    public abstract boolean stillValid(Player player);
    public boolean clickMenuButton(Player player, int id) { return false; }
    public void removed(Player player) { if (!carried.isEmpty()) { player.getInventory().placeItemBackInInventory(carried); carried = ItemStack.EMPTY; } }

    // Copies changed data slots and slot items to the client copy.
    public void broadcastChanges() {
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot d = dataSlots.get(i);
            if (d.checkAndClearUpdateFlag() && clientCopy != null && i < clientCopy.dataSlots.size()) clientCopy.setData(i, d.get());
        }
        if (clientCopy != null) for (int i = 0; i < slots.size() && i < clientCopy.slots.size(); i++) {
            ItemStack mine = slots.get(i).getItem(), theirs = clientCopy.slots.get(i).getItem();
            if (!ItemStack.matches(mine, theirs)) clientCopy.slots.get(i).set(mine.copy());
        }
    }
    // Sends every data slot's current value (on open).
    public void sendAllDataToRemote() {
        for (int i = 0; i < dataSlots.size(); i++) { DataSlot d = dataSlots.get(i); d.checkAndClearUpdateFlag(); if (clientCopy != null && i < clientCopy.dataSlots.size()) clientCopy.setData(i, d.get()); }
        broadcastChanges();
    }

    // Plain clicks: PICKUP swaps or merges the carried stack with the slot, QUICK_MOVE asks quickMoveStack.
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Only PICKUP and QUICK_MOVE on real slots act here. Minecraft also handles swap, clone,
        // throw, drag, and clicks outside the menu (such as -999).
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (clickType == ClickType.QUICK_MOVE) { quickMoveStack(player, slotId); return; }
        if (clickType != ClickType.PICKUP) return;
        ItemStack here = slot.getItem();
        if (carried.isEmpty()) {
            if (!here.isEmpty() && slot.mayPickup(player)) { carried = slot.remove(button == 1 ? (here.getCount() + 1) / 2 : here.getCount()); slot.onTake(player, carried); }
        } else if (slot.mayPlace(carried)) {
            if (here.isEmpty() || ItemStack.isSameItemSameComponents(here, carried)) carried = slot.safeInsert(carried, button == 1 ? 1 : carried.getCount());
            else if (slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) { slot.set(carried); carried = here; }
        }
        slot.setChanged();
    }
}
