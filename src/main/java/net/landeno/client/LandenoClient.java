/*
 * Registers client-side pieces on the mod event bus: menu screens for three menu types and the
 * sled seat entity renderer. registerConfigScreen has no event annotation, so mod setup must call
 * it with the mod's container to install NeoForge's generic configuration screen.
 */
package net.landeno.client;

import net.landeno.entity.ModEntities;
import net.landeno.menu.ModMenus;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@EventBusSubscriber(modid = "landeno", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LandenoClient {
    private LandenoClient() {
    }

    /**
     * Must be called explicitly with the mod's container. The factory builds a ConfigurationScreen
     * on top of the parent screen.
     */
    public static void registerConfigScreen(ModContainer container) {
        IConfigScreenFactory factory = (modContainer, parent) ->
                new ConfigurationScreen(modContainer, parent);

        container.registerExtensionPoint(IConfigScreenFactory.class, factory);
    }

    @SubscribeEvent
    public static void registerMenuScreens(RegisterMenuScreensEvent event) {
        // Each menu type is paired with the constructor of its screen, which the client uses
        // whenever that menu opens.
        event.register(
                ModMenus.STATION_LENGTH.get(),
                (menu, inventory, title) -> new StationLengthScreen(menu, inventory, title)
        );
        event.register(
                ModMenus.PISTENRAUPE.get(),
                (menu, inventory, title) -> new PistenraupeScreen(menu, inventory, title)
        );
        event.register(
                ModMenus.HECKFRAESE.get(),
                (menu, inventory, title) -> new HeckfraeseScreen(menu, inventory, title)
        );
    }

    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The constructor reference acts as the renderer provider for sled seat entities.
        event.registerEntityRenderer(ModEntities.SLED_SEAT.get(), SledSeatRenderer::new);
    }
}
