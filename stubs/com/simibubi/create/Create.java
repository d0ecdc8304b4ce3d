// Stand-in for Create's main class (com.simibubi.create): its registrate and the redstone link network.
package com.simibubi.create;

import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.simibubi.create.foundation.data.CreateRegistrate;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

public class Create {
    public static final String ID = "create";
    public static final CreateRegistrate REGISTRATE = CreateRegistrate.create(ID);
    public static final RedstoneLinkNetworkHandler REDSTONE_LINK_NETWORK_HANDLER = new RedstoneLinkNetworkHandler();

    public static ResourceLocation asResource(String path) {
        return ResourceLocation.fromNamespaceAndPath(ID, path);
    }

    // Stand-in wiring: Create's own entries join the mod bus of the addon that loads them.
    public static void init(IEventBus modBus) {
        AllBlocks.register();
        AllItems.register();
        AllSoundEvents.register();
        AllBlockEntityTypes.register();
        REGISTRATE.registerEventListeners(modBus);
    }
}
