/*
 * Frequency menu for a HeckfraeseBlockEntity with three filter columns. The client builds it from
 * a block position read from the opening buffer, and the server builds it from a known position.
 */
package net.landeno.menu;

import net.landeno.block.HeckfraeseBlockEntity;
import net.landeno.block.PistenraupeLinkBehaviour;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

public class HeckfraeseMenu extends FrequencyMenu {
	/** Layout of the three ghost-filter columns and the player inventory. */
	public static final int PANEL_HEIGHT = 112;
	public static final int SLOT_FIRST_X = 117, SLOT_SECOND_X = 143, SLOT_ROW_Y = 30, SLOT_ROW_SPACING = 24;
	public static final int INVENTORY_X = 8, INVENTORY_Y = 134;

	public HeckfraeseMenu(int id, Inventory playerInventory, RegistryFriendlyByteBuf buffer) {
		// Reads the block position that was written into the buffer when the menu was opened.
		this(id, playerInventory, buffer.readBlockPos());
	}

	public HeckfraeseMenu(int id, Inventory playerInventory, BlockPos pos) {
		super(ModMenus.HECKFRAESE.get(), id, playerInventory, pos, 3, SLOT_FIRST_X, SLOT_SECOND_X,
				SLOT_ROW_Y, SLOT_ROW_SPACING, INVENTORY_X, INVENTORY_Y);
	}

	@Override
	protected PistenraupeLinkBehaviour links() {
		// Returns null when the block at pos is not a HeckfraeseBlockEntity, so the filters start
		// empty and clicks are not persisted.
		return level.getBlockEntity(pos) instanceof HeckfraeseBlockEntity tiller ? tiller.getLinks() : null;
	}

	@Override
	protected boolean hasBlockEntity() {
		// Used by stillValid, which closes the menu once the block entity is gone.
		return level.getBlockEntity(pos) instanceof HeckfraeseBlockEntity;
	}
}
