/*
 * Mod entry point. The constructor wires registries, network payload registration, configs and
 * client setup onto the mod event bus. Registrate's listeners are attached first so later
 * registrations reach the bus. The creative tab is created and set as the default before ModBlocks
 * and ModItems, so their entries land in it. The container is kept in a field because
 * onClientSetup runs later and needs it for the config screen.
 */
package net.landeno;

import com.simibubi.create.foundation.data.CreateRegistrate;

import net.landeno.block.ModBlocks;
import net.landeno.client.LandenoClient;
import net.landeno.config.LandenoConfig;
import net.landeno.entity.ModEntities;
import net.landeno.item.ModItems;
import net.landeno.menu.ModMenus;
import net.landeno.network.CablewayWheelSoundPayload;
import net.landeno.network.GondolaChunkRefreshPayload;
import net.landeno.network.GondolaSoundPayload;
import net.landeno.network.JoinHoldPayload;
import net.landeno.network.SledBrakePayload;
import net.landeno.network.TobogganTrackCurveEditPayload;
import net.landeno.network.TobogganTrackPayload;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@Mod(LandenoMod.MOD_ID)
public class LandenoMod {
    public static final String MOD_ID = "landeno";
    /**
     * Single Registrate instance for the mod id. The other registration classes build their
     * entries through it.
     */
    public static final CreateRegistrate REGISTRATE = CreateRegistrate.create(MOD_ID);
    private final ModContainer modContainer;

    public LandenoMod(IEventBus modBus, ModContainer modContainer) {
        REGISTRATE.registerEventListeners(modBus);
        // Forces the partial models to be created during mod construction.
        ModPartials.register();

        AllCreativeModeTabs.register();
        REGISTRATE.setCreativeTab(AllCreativeModeTabs.LANDENO_TAB);

        ModEntities.ENTITY_TYPES.register(modBus);
        ModSounds.register(modBus);
        ModBlocks.register();
        ModItems.register();
        ModMenus.register(modBus);
        AllBlockEntityTypes.register();

        // Each payload class registers its own packet handling when the payload registration event
        // arrives.
        modBus.addListener(TobogganTrackPayload::register);
        modBus.addListener(TobogganTrackCurveEditPayload::register);
        modBus.addListener(SledBrakePayload::register);
        modBus.addListener(GondolaChunkRefreshPayload::register);
        modBus.addListener(GondolaSoundPayload::register);
        modBus.addListener(JoinHoldPayload::register);
        modBus.addListener(CablewayWheelSoundPayload::register);
        // The creative-tab contents event is a mod-bus event, so the tab filter is hooked here
        // alongside the other mod-bus listeners.
        modBus.addListener(AllCreativeModeTabs::configureContents);

        // SERVER settings are loaded per world, and CLIENT settings stay local to the
        // installation.
        modContainer.registerConfig(ModConfig.Type.SERVER, LandenoConfig.SERVER_SPEC);
        modContainer.registerConfig(ModConfig.Type.CLIENT, LandenoConfig.CLIENT_SPEC);

        modBus.addListener(this::onClientSetup);

        this.modContainer = modContainer;
    }

    private void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs both calls on the main thread after parallel setup finishes, rather
        // than on a setup worker thread.
        event.enqueueWork(() -> LandenoClient.registerConfigScreen(modContainer));
        event.enqueueWork(LandenoPonderPlugin::register);
    }
}
