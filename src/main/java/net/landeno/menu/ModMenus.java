/*
 * Registers the mod's three menu types through a NeoForge deferred register under the landeno
 * namespace. Each type is built with IMenuTypeExtension.create, so its client-side constructor
 * receives a RegistryFriendlyByteBuf with extra opening data. Each menu reads a block position
 * from that buffer.
 */
package net.landeno.menu;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenus {
	/**
	 * Menu types are registered under the landeno namespace; register(modBus) must run during
	 * mod construction so the entries exist before first use.
	 */
	private static final DeferredRegister<MenuType<?>> MENUS =
			DeferredRegister.create(Registries.MENU, "landeno");

	/**
	 * The Supplier resolves only after registration; each menu constructor calls get() on its own
	 * entry.
	 */
	public static final Supplier<MenuType<StationLengthMenu>> STATION_LENGTH =
			MENUS.register("station_length",
					() -> IMenuTypeExtension.create(StationLengthMenu::new));
	public static final Supplier<MenuType<PistenraupeMenu>> PISTENRAUPE =
			MENUS.register("pistenraupe", () -> IMenuTypeExtension.create(PistenraupeMenu::new));
	public static final Supplier<MenuType<HeckfraeseMenu>> HECKFRAESE =
			MENUS.register("heckfraese", () -> IMenuTypeExtension.create(HeckfraeseMenu::new));

	private ModMenus() {
	}

	/**
	 * Attaches the deferred register to the mod event bus so the entries are created during
	 * registration.
	 */
	public static void register(IEventBus modBus) {
		MENUS.register(modBus);
	}
}
