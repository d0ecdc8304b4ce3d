/*
 * Builds a container menu whose first slots are display-only filter slots, two per column,
 * followed by the 27 main and 9 hotbar player inventory slots. The filter slots are backed by a
 * private SimpleContainer that is seeded from the block's link behaviour. Subclasses supply
 * links() and hasBlockEntity() for their own block entity type. A click on a filter slot skips
 * vanilla item movement. The slot takes a one-item copy of the cursor stack, or is cleared when
 * the cursor is empty, and on the server that stack is written back through setFrequency and
 * broadcast.
 */
package net.landeno.menu;

import net.landeno.block.PistenraupeLinkBehaviour;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Shared host for the ghost-frequency grid: two filters per column, followed
 * by the player inventory. The client tab guard only affects the client side;
 * the server does not check the tab state.
 */
public abstract class FrequencyMenu extends AbstractContainerMenu {
	protected final Level level;
	protected final BlockPos pos;
	private final Container ghosts;
	/**
	 * Count of filter slots; it is also the boundary in clicked between filter slot ids and
	 * inventory slot ids.
	 */
	private final int ghostSlots;
	private boolean frequencyTabOpen = true;

	protected FrequencyMenu(MenuType<?> type, int containerId, Inventory playerInventory,
			BlockPos pos, int columns, int outboundX, int returnX, int firstRowY, int rowSpacing,
			int inventoryX, int inventoryY) {
		super(type, containerId);
		this.level = playerInventory.player.level();
		this.pos = pos;
		// With 3 columns this gives 6 filter slots at menu indices 0-5, so the player inventory
		// slots start at index 6.
		this.ghostSlots = columns * 2;
		this.ghosts = new SimpleContainer(ghostSlots);

		PistenraupeLinkBehaviour links = links();
		for (int column = 0; column < columns; column++) {
			int y = firstRowY + column * rowSpacing;
			for (int lane = 0; lane < 2; lane++) {
				// Even indices are the outbound lane and odd indices the return lane; clicked
				// reverses this with slotId / 2 and slotId % 2 == 0, so column 2, lane 1 maps to
				// index 5 and back.
				int index = column * 2 + lane;
				// When links() is null, the filter slots are left empty.
				if (links != null)
					ghosts.setItem(index, links.getFrequency(column, lane == 0));
				// x depends on the lane and y on the column; with firstRowY 30 and spacing 24,
				// column 2 sits at y 78.
				addSlot(new GhostSlot(ghosts, index, lane == 0 ? outboundX : returnX, y));
			}
		}

		// Main inventory slots 9-35 on an 18-pixel grid: row 1, slot 4 maps to inventory index 4 +
		// 9 + 9 = 22.
		for (int row = 0; row < 3; row++)
			for (int slot = 0; slot < 9; slot++)
				addSlot(new Slot(playerInventory, slot + row * 9 + 9,
						inventoryX + slot * 18, inventoryY + row * 18));

		// Hotbar slots 0-8 sit 58 pixels below the grid top, which leaves a 4-pixel gap after the
		// three 18-pixel rows.
		for (int slot = 0; slot < 9; slot++)
			addSlot(new Slot(playerInventory, slot, inventoryX + slot * 18, inventoryY + 58));
	}

	protected abstract PistenraupeLinkBehaviour links();

	protected abstract boolean hasBlockEntity();

	/** Only checked on the client; the server accepts ghost clicks regardless. */
	public void setFrequencyTabOpen(boolean open) {
		this.frequencyTabOpen = open;
	}

	@Override
	public void clicked(int slotId, int button, ClickType clickType, Player player) {
		// Negative ids, such as clicks outside the slots, and all inventory slots use vanilla
		// handling.
		if (slotId < 0 || slotId >= ghostSlots) {
			super.clicked(slotId, button, clickType, player);
			return;
		}
		if (level.isClientSide() && !frequencyTabOpen)
			return; // client-side only; the server does not depend on tab state.

		ItemStack carried = getCarried();
		// Only a copy of one item is stored; the cursor stack itself is left as it is.
		ItemStack configured = carried.isEmpty() ? ItemStack.EMPTY : carried.copyWithCount(1);
		ghosts.setItem(slotId, configured);
		// The client only updates its local container so the change shows at once; the server
		// persists it to the links and resyncs.
		if (!level.isClientSide()) {
			PistenraupeLinkBehaviour links = links();
			if (links != null && stillValid(player))
				links.setFrequency(slotId / 2, slotId % 2 == 0, configured);
			broadcastChanges();
		}
	}

	@Override
	public ItemStack quickMoveStack(Player player, int slotIndex) {
		// Shift-click transfer is disabled; returning EMPTY ends vanilla's quick-move loop.
		return ItemStack.EMPTY;
	}

	@Override
	public boolean stillValid(Player player) {
		// 64 is 8 blocks squared, measured from the player to the block's centre.
		return hasBlockEntity() && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5,
				pos.getZ() + 0.5) <= 64;
	}

	/**
	 * Filter slot that vanilla can neither fill nor empty, so only clicked changes it; isActive
	 * hides it while the frequency tab is closed.
	 */
	private final class GhostSlot extends Slot {
		GhostSlot(Container container, int index, int x, int y) {
			super(container, index, x, y);
		}

		@Override
		public boolean isActive() {
			return frequencyTabOpen;
		}

		@Override
		public boolean mayPickup(Player player) {
			return false;
		}

		@Override
		public boolean mayPlace(ItemStack stack) {
			return false;
		}

		@Override
		public int getMaxStackSize() {
			return 1;
		}
	}
}
