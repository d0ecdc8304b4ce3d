/*
 * Frequency menu for a PistenraupeBlockEntity with four filter columns and a style selector. The
 * style id is synced through a standalone DataSlot. The server refreshes it from the block entity
 * on every broadcast. A menu button click with the id SET_STYLE_BASE plus a style id stores a new
 * style on the block entity.
 */
package net.landeno.menu;

import net.landeno.block.PistenraupeBlockEntity;
import net.landeno.block.PistenraupeLinkBehaviour;
import net.landeno.block.PistenraupeStyle;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.DataSlot;

public class PistenraupeMenu extends FrequencyMenu {
	/**
	 * Matches the 4 columns passed to the base constructor, times two lanes.
	 */
	public static final int GHOST_SLOTS = 8;
	public static final int SET_STYLE_BASE = 0;
	public static final int TAB_HEIGHT = 22;
	public static final int PANEL_HEIGHT = 128;
	/** Ghost grid and inventory geometry. */
	public static final int SLOT_FIRST_X = 117, SLOT_SECOND_X = 143, SLOT_ROW_Y = 52, SLOT_ROW_SPACING = 24;
	public static final int INVENTORY_X = 8, INVENTORY_Y = 172;

	/**
	 * Holds the style id; on the server it mirrors the block entity, and on the client it holds
	 * the last synced value.
	 */
	private final DataSlot style = DataSlot.standalone();

	public PistenraupeMenu(int id, Inventory playerInventory, RegistryFriendlyByteBuf buffer) {
		this(id, playerInventory, buffer.readBlockPos());
	}

	public PistenraupeMenu(int id, Inventory playerInventory, BlockPos pos) {
		super(ModMenus.PISTENRAUPE.get(), id, playerInventory, pos, 4, SLOT_FIRST_X, SLOT_SECOND_X,
				SLOT_ROW_Y, SLOT_ROW_SPACING, INVENTORY_X, INVENTORY_Y);
		PistenraupeBlockEntity groomer = groomer();
		// When the block entity is missing, the slot keeps its default value.
		if (groomer != null)
			style.set(groomer.getStyle().id());
		// The slot is seeded before it is registered, so it already holds the current style.
		addDataSlot(style);
	}

	private PistenraupeBlockEntity groomer() {
		return level.getBlockEntity(pos) instanceof PistenraupeBlockEntity groomer ? groomer : null;
	}

	@Override
	protected PistenraupeLinkBehaviour links() {
		PistenraupeBlockEntity groomer = groomer();
		return groomer == null ? null : groomer.getLinks();
	}

	@Override
	protected boolean hasBlockEntity() {
		return groomer() != null;
	}

	public PistenraupeStyle getStyle() {
		// Converts the synced int back into a style.
		return PistenraupeStyle.byId(style.get());
	}

	@Override
	public void broadcastChanges() {
		// Reads the groomer's style each time, so a change made elsewhere reaches this menu too.
		PistenraupeBlockEntity groomer = groomer();
		if (groomer != null)
			style.set(groomer.getStyle().id());
		super.broadcastChanges();
	}

	@Override
	public boolean clickMenuButton(Player player, int buttonId) {
		PistenraupeBlockEntity groomer = groomer();
		// SET_STYLE_BASE is 0, so button 2 selects style id 2.
		int chosen = buttonId - SET_STYLE_BASE;
		// Rejects clicks when the block entity is missing, the player is out of range, or the id
		// lies outside the style values.
		if (groomer == null || !stillValid(player) || chosen < 0
				|| chosen >= PistenraupeStyle.values().length)
			return false;
		PistenraupeStyle style = PistenraupeStyle.byId(chosen);
		groomer.setStyle(style);
		// Updates the slot directly, so the broadcast that follows carries the new id.
		this.style.set(style.id());
		broadcastChanges();
		return true;
	}
}
