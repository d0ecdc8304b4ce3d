/*
 * Exposes a cableway wheel's station settings to a screen and applies button presses to the block
 * entity. Thirteen settings are registered as DataSlots by index through addWheelSetting. On the
 * server each get reads the live value from the SeilbahnRadBlockEntity. On the client, get and set
 * go through the clientSettings array, which the vanilla sync fills. clickMenuButton decodes a
 * button id by range into one setter call and then broadcasts, so the screen sees the result.
 */
package net.landeno.menu;

import net.landeno.block.CablewayWheelColor;
import net.landeno.block.SeilbahnRadBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Station settings menu. Changes arrive as integer button ids through the
 * vanilla container button-click mechanism and are applied on the server to
 * the {@link SeilbahnRadBlockEntity}.
 */
public class StationLengthMenu extends AbstractContainerMenu {
	public static final int DECREASE = 0, INCREASE = 1, RESET = 2;
	/**
	 * Value-carrying buttons encode their value as base plus value: length n is sent as 16 + n,
	 * outbound door mode m as 64 + m, and return door mode as 80 + m.
	 */
	public static final int SET_LENGTH_BASE = 16, SET_OUTBOUND_DOOR_MODE_BASE = 64, SET_RETURN_DOOR_MODE_BASE = 80;
	public static final int TOGGLE_OUTBOUND_CLOSE_AFTER_WHEEL = 96;
	public static final int TOGGLE_RETURN_CLOSE_AFTER_WHEEL = 97;
	public static final int SET_STATION_SWING_ANGLE_BASE = 128;
	public static final int SET_WHEEL_COLOR_BASE = 192;
	public static final int TOGGLE_ROUTE_LINK = 98;
	public static final int SET_ROUTE_SWING_ANGLE_BASE = 256;
	public static final int SET_ROUTE_SAG_BASE = 320;
	/**
	 * Page buttons cover 384 to 388, because clickMenuButton accepts five pages.
	 */
	public static final int SET_MENU_PAGE_BASE = 384;

	private final Level level;
	private final BlockPos wheelPos;
	private final DataSlot stationLength;
	private final DataSlot stationSwingAngle;
	private final DataSlot outboundDoorMode;
	private final DataSlot returnDoorMode;
	private final DataSlot closeOutboundDoorsAfterWheel;
	private final DataSlot closeReturnDoorsAfterWheel;
	private final DataSlot transferLinkPresent;
	private final DataSlot transferLinkEnabled;
	private final DataSlot wheelColor;
	private final DataSlot routeSwingAngle;
	private final DataSlot routeSag;
	/**
	 * Set when the client receives setting 11, so hasReceivedMenuPage can tell a synced page 0
	 * from the default.
	 */
	private boolean clientMenuPageReceived;
	// Client-side values used until the server's sync arrives.
	private final int[] clientSettings = {SeilbahnRadBlockEntity.DEFAULT_STATION_LENGTH,
		SeilbahnRadBlockEntity.DEFAULT_STATION_SWING_ANGLE, SeilbahnRadBlockEntity.StationDoorMode.BOTH.ordinal(),
		SeilbahnRadBlockEntity.StationDoorMode.BOTH.ordinal(), 0, 0, 0, 0, CablewayWheelColor.RED.id(),
		SeilbahnRadBlockEntity.DEFAULT_ROUTE_SWING_ANGLE, 0, 0, 0};
	private final DataSlot menuPage;
	private final DataSlot experimentalCableSagEnabled;

	public StationLengthMenu(int id, Inventory playerInventory, RegistryFriendlyByteBuf buffer) {
		this(id, playerInventory, buffer.readBlockPos());
	}

	public StationLengthMenu(int id, Inventory playerInventory, BlockPos wheelPos) {
		super(ModMenus.STATION_LENGTH.get(), id);
		this.level = playerInventory.player.level();
		this.wheelPos = wheelPos;

		// The index passed here must match the clientSettings position and the case in get. Both
		// sides register in the same order, so the sync ids line up.
		stationLength = addWheelSetting(0);
		stationSwingAngle = addWheelSetting(1);
		outboundDoorMode = addWheelSetting(2);
		returnDoorMode = addWheelSetting(3);
		closeOutboundDoorsAfterWheel = addWheelSetting(4);
		closeReturnDoorsAfterWheel = addWheelSetting(5);
		transferLinkPresent = addWheelSetting(6);
		transferLinkEnabled = addWheelSetting(7);
		wheelColor = addWheelSetting(8);
		routeSwingAngle = addWheelSetting(9);
		routeSag = addWheelSetting(10);
		menuPage = addWheelSetting(11);
		experimentalCableSagEnabled = addWheelSetting(12);
	}

	public int getStationLength() {
		return stationLength.get();
	}

	public int getStationSwingAngle() {
		return stationSwingAngle.get();
	}

	public SeilbahnRadBlockEntity.StationDoorMode getDoorMode(int cableSide) {
		// cableSide 1 selects the return side; any other value reads the outbound side.
		return SeilbahnRadBlockEntity.StationDoorMode.byId((cableSide == 1 ? returnDoorMode : outboundDoorMode).get());
	}

	public boolean closesDoorsAfterWheel(int cableSide) {
		return (cableSide == 1 ? closeReturnDoorsAfterWheel : closeOutboundDoorsAfterWheel).get() != 0;
	}

	/** True when a live, reciprocal cableway-wheel transfer link exists. */
	public boolean hasRouteLink() {
		return transferLinkPresent.get() != 0;
	}

	public boolean isRouteLinkEnabled() {
		return transferLinkEnabled.get() != 0;
	}

	public CablewayWheelColor getWheelColor() {
		return CablewayWheelColor.byId(wheelColor.get());
	}

	public int getRouteSwingAngle() {
		return routeSwingAngle.get();
	}

	public int getRouteSag() {
		return routeSag.get();
	}

	/** Server feature flag, synchronized like the other settings. */
	public boolean isExperimentalCableSagEnabled() {
		return experimentalCableSagEnabled.get() != 0;
	}

	public int getMenuPage() {
		return menuPage.get();
	}

	/**
	 * On the client, true once the menu page setting has been written by a sync;
	 * a synced page 0 cannot otherwise be told apart from the default value.
	 */
	public boolean hasReceivedMenuPage() {
		// On the server the page is always live, so the result is true.
		return !this.level.isClientSide() || clientMenuPageReceived;
	}

	@Override
	public boolean clickMenuButton(Player player, int buttonId) {
		SeilbahnRadBlockEntity wheel = getWheel();
		// Every button requires the wheel to still exist and the player to be within range.
		if (wheel == null || !stillValid(player)) {
			return false;
		}

		// Branches are tested in order and the first match wins. For example, button 16 + n sets
		// the station length to n when n lies between MIN_STATION_LENGTH and MAX_STATION_LENGTH.
		if (buttonId >= StationLengthMenu.SET_LENGTH_BASE + SeilbahnRadBlockEntity.MIN_STATION_LENGTH
			&& buttonId <= StationLengthMenu.SET_LENGTH_BASE + SeilbahnRadBlockEntity.MAX_STATION_LENGTH) {
			wheel.setStationLength(buttonId - StationLengthMenu.SET_LENGTH_BASE);
		} else if (buttonId == StationLengthMenu.DECREASE) {
			// The raw value is passed to the setter; this method applies no range check for
			// stepping.
			wheel.setStationLength(wheel.getStationLength() - 1);
		} else if (buttonId == StationLengthMenu.INCREASE) {
			wheel.setStationLength(wheel.getStationLength() + 1);
		} else if (buttonId == StationLengthMenu.RESET) {
			// Resets length, swing angle, both door modes and both close-after-wheel flags.
			wheel.setStationLength(SeilbahnRadBlockEntity.DEFAULT_STATION_LENGTH);
			wheel.setStationSwingAngle(SeilbahnRadBlockEntity.DEFAULT_STATION_SWING_ANGLE);
			wheel.setDoorMode(0, SeilbahnRadBlockEntity.StationDoorMode.BOTH);
			wheel.setDoorMode(1, SeilbahnRadBlockEntity.StationDoorMode.BOTH);
			wheel.setClosesDoorsAfterWheel(0, false);
			wheel.setClosesDoorsAfterWheel(1, false);
			// Route settings and wheel color are left unchanged.
		} else if (buttonId >= StationLengthMenu.SET_OUTBOUND_DOOR_MODE_BASE
			&& buttonId < StationLengthMenu.SET_OUTBOUND_DOOR_MODE_BASE
				+ SeilbahnRadBlockEntity.StationDoorMode.values().length) {
			wheel.setDoorMode(0, SeilbahnRadBlockEntity.StationDoorMode.byId(
				buttonId - StationLengthMenu.SET_OUTBOUND_DOOR_MODE_BASE));
		} else if (buttonId >= StationLengthMenu.SET_RETURN_DOOR_MODE_BASE
			&& buttonId < StationLengthMenu.SET_RETURN_DOOR_MODE_BASE
				+ SeilbahnRadBlockEntity.StationDoorMode.values().length) {
			wheel.setDoorMode(1, SeilbahnRadBlockEntity.StationDoorMode.byId(
				buttonId - StationLengthMenu.SET_RETURN_DOOR_MODE_BASE));
		} else if (buttonId == StationLengthMenu.TOGGLE_OUTBOUND_CLOSE_AFTER_WHEEL) {
			wheel.setClosesDoorsAfterWheel(0, !wheel.closesDoorsAfterWheel(0));
		} else if (buttonId == StationLengthMenu.TOGGLE_RETURN_CLOSE_AFTER_WHEEL) {
			wheel.setClosesDoorsAfterWheel(1, !wheel.closesDoorsAfterWheel(1));
		} else if (buttonId >= StationLengthMenu.SET_STATION_SWING_ANGLE_BASE + SeilbahnRadBlockEntity.MIN_STATION_SWING_ANGLE
			&& buttonId <= StationLengthMenu.SET_STATION_SWING_ANGLE_BASE + SeilbahnRadBlockEntity.MAX_STATION_SWING_ANGLE) {
			wheel.setStationSwingAngle(buttonId - StationLengthMenu.SET_STATION_SWING_ANGLE_BASE);
		} else if (buttonId >= StationLengthMenu.SET_ROUTE_SWING_ANGLE_BASE + SeilbahnRadBlockEntity.MIN_ROUTE_SWING_ANGLE
			&& buttonId <= StationLengthMenu.SET_ROUTE_SWING_ANGLE_BASE + SeilbahnRadBlockEntity.MAX_ROUTE_SWING_ANGLE) {
			wheel.setRouteSwingAngle(buttonId - StationLengthMenu.SET_ROUTE_SWING_ANGLE_BASE);
		}
		else if (SeilbahnRadBlockEntity.isExperimentalCableSagEnabled()
			&& buttonId >= StationLengthMenu.SET_ROUTE_SAG_BASE
			&& buttonId <= StationLengthMenu.SET_ROUTE_SAG_BASE + SeilbahnRadBlockEntity.MAX_ROUTE_SAG) {
			wheel.setRouteSag(buttonId - StationLengthMenu.SET_ROUTE_SAG_BASE);
		}
		else if (buttonId >= StationLengthMenu.SET_MENU_PAGE_BASE
			&& buttonId < StationLengthMenu.SET_MENU_PAGE_BASE + 5) {
			wheel.setStationMenuPage(buttonId - StationLengthMenu.SET_MENU_PAGE_BASE);
		} else if (buttonId >= StationLengthMenu.SET_WHEEL_COLOR_BASE
			&& buttonId < StationLengthMenu.SET_WHEEL_COLOR_BASE + CablewayWheelColor.values().length) {
			wheel.setWheelColor(CablewayWheelColor.byId(buttonId - StationLengthMenu.SET_WHEEL_COLOR_BASE));
		} else if (buttonId == StationLengthMenu.TOGGLE_ROUTE_LINK && wheel.getTransferWheel() != null) {
			SeilbahnRadBlockEntity targetWheel = level.getBlockEntity(wheel.getTransferWheel()) instanceof SeilbahnRadBlockEntity target
				&& wheel.isReciprocallyLinkedTo(target) ? target : null;
			// A link that points at a missing or non-reciprocal wheel is cleared, and false is
			// returned without a broadcast.
			if (targetWheel == null) {
				wheel.clearTransferWheel();
				return false;
			}
			boolean enabled = !wheel.isTransferEnabled();
			wheel.setTransferEnabled(enabled);
			// The true argument shows the message in the action bar instead of chat.
			player.displayClientMessage(Component.translatable(enabled
				? "message.landeno.route_link_enabled"
				: "message.landeno.route_link_disabled"), true);
		} else {
			// Unrecognised ids change nothing and report the click as unhandled.
			return false;
		}

		// Makes the data slots re-read the wheel and send any changed values to the client.
		broadcastChanges();
		return true;
	}

	@Override
	public boolean stillValid(Player player) {
		return level.getBlockEntity(wheelPos) instanceof SeilbahnRadBlockEntity
			&& player.distanceToSqr(wheelPos.getX() + 0.5, wheelPos.getY() + 0.5, wheelPos.getZ() + 0.5) <= 64.0;
	}

	@Override
	public ItemStack quickMoveStack(Player player, int slotIndex) {
		return ItemStack.EMPTY;
	}

	private SeilbahnRadBlockEntity getWheel() {
		return level.getBlockEntity(wheelPos) instanceof SeilbahnRadBlockEntity wheel ? wheel : null;
	}

	/**
	 * Registers one anonymous DataSlot for the given setting index. On the server, get reads the
	 * live block entity, and set does nothing because the next get reads the block entity again.
	 * On the client, set stores the synced value and get returns it.
	 */
	private DataSlot addWheelSetting(int setting) {
		return addDataSlot(new DataSlot() {
			@Override
			public int get() {
				if (level.isClientSide()) {
					return clientSettings[setting];
				}

				SeilbahnRadBlockEntity wheel = getWheel();
				// If the wheel has been removed, the server reports the stored default so the sync
				// still has a value.
				if (wheel == null) {
					return clientSettings[setting];
				}

				return switch (setting) {
					case 0 -> wheel.getStationLength();
					case 1 -> wheel.getStationSwingAngle();
					case 2 -> wheel.getDoorMode(0).ordinal();
					case 3 -> wheel.getDoorMode(1).ordinal();
					case 4 -> wheel.closesDoorsAfterWheel(0) ? 1 : 0;
					case 5 -> wheel.closesDoorsAfterWheel(1) ? 1 : 0;
					// Settings 6 and 7 both recheck the link, so a stale transfer position reads
					// as absent and disabled.
					case 6 -> isValidTransferLink(wheel) ? 1 : 0;
					case 7 -> isValidTransferLink(wheel) && wheel.isTransferEnabled() ? 1 : 0;
					case 8 -> wheel.getWheelColor().id();
					case 9 -> wheel.getRouteSwingAngle();
					case 10 -> wheel.getRouteSag();
					case 11 -> wheel.getStationMenuPage();
					case 12 -> SeilbahnRadBlockEntity.isExperimentalCableSagEnabled() ? 1 : 0;
					// The constructor registers only indices 0-12, each of which has a case.
					default -> throw new IllegalStateException("Unknown station setting: " + setting);
				};
			}

			@Override
			public void set(int value) {
				if (level.isClientSide()) {
					clientSettings[setting] = value;
					if (setting == 11)
						clientMenuPageReceived = true;
				}
			}
		});
	}

	/**
	 * A link counts only when a position is stored, a SeilbahnRadBlockEntity sits there, and the
	 * two wheels are linked to each other.
	 */
	private boolean isValidTransferLink(SeilbahnRadBlockEntity wheel) {
		BlockPos transferPos = wheel.getTransferWheel();
		return transferPos != null
			&& level.getBlockEntity(transferPos) instanceof SeilbahnRadBlockEntity targetWheel
			&& wheel.isReciprocallyLinkedTo(targetWheel);
	}
}
