// Stand-in for NeoForge's IMenuTypeExtension (net.neoforged.neoforge.common.extensions): menu types whose client menu
// reads extra data from a buffer.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.IContainerFactory;

public interface IMenuTypeExtension<T> {
    /**
     * Uses no feature flags; NeoForge passes the defaults.
     */
    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) { return new MenuType<>(factory, FeatureFlagSet.EMPTY); }
    T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData);
}
