/*
 * Creates the mod's creative tab and controls what appears in it and in what order. LandenoMod
 * creates the tab before blocks and items and makes it Registrate's default tab, so entries
 * registered afterwards are placed in it automatically. configureContents is registered as a
 * mod-bus listener. It strips a fixed set of those entries and appends a chosen subset back in a
 * fixed order.
 */
package net.landeno;

import com.tterrag.registrate.util.entry.RegistryEntry;

import net.landeno.block.ModBlocks;
import net.landeno.item.ModItems;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

public class AllCreativeModeTabs {
    /**
     * The icon supplier is only invoked when the icon is needed, so the wheel block exists by
     * then.
     */
    public static final RegistryEntry<CreativeModeTab, CreativeModeTab> LANDENO_TAB =
            LandenoMod.REGISTRATE.defaultCreativeTab(
                            "create_landeno",
                            builder -> builder.title(Component.translatable("itemGroup.landeno"))
                                    .icon(() -> new ItemStack(ModBlocks.SEILBAHN_RAD.get()))
                                    .build()
                    )
                    .register();

    public static void register() {
    }

    public static void configureContents(BuildCreativeModeTabContentsEvent event) {
        // The event fires once per tab, so vanilla and other mods' tabs pass through untouched.
        if (event.getTab() != LANDENO_TAB.get()) {
            return;
        }

        // Covers both the tab page and the creative search results, so removals and additions stay
        // consistent between them.
        CreativeModeTab.TabVisibility visibility = CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS;

        // Removing first clears the entries Registrate added in registration order, so the accept
        // calls below set the final order. Both crawler blocks and the rear tiller are removed and
        // not added back here, so they stay out of the tab and out of search.
        event.remove(ModBlocks.SEILBAHN_RAD.asStack(), visibility);
        event.remove(ModBlocks.CABLEWAY_SUPPORT.asStack(), visibility);
        event.remove(ModItems.GONDOLA_ITEM.asStack(), visibility);
        event.remove(ModItems.CABLE_ITEM.asStack(), visibility);
        event.remove(ModBlocks.SOMMERRODELBAHN_STRECKENPFEILER.asStack(), visibility);
        event.remove(ModBlocks.GONDELRODELBAHNSENSOR.asStack(), visibility);
        event.remove(ModItems.TOBOGGAN_TRACK_BUILDER.asStack(), visibility);
        event.remove(ModBlocks.RODELBAHN.asStack(), visibility);
        event.remove(ModItems.RODELBAHN_CLASSIC.asStack(), visibility);
        event.remove(ModBlocks.PISTENRAUPE.asStack(), visibility);
        event.remove(ModBlocks.PISTENRAUPE_V2.asStack(), visibility);
        event.remove(ModBlocks.HECKFRAESE.asStack(), visibility);
        event.remove(ModItems.SKI.asStack(), visibility);

        event.accept(ModBlocks.SEILBAHN_RAD.asStack(), visibility);
        event.accept(ModBlocks.CABLEWAY_SUPPORT.asStack(), visibility);
        event.accept(ModItems.GONDOLA_ITEM.asStack(), visibility);
        event.accept(ModItems.CABLE_ITEM.asStack(), visibility);
        // DEMO_BUILD is false, so both checks return true and the sensor and backrest sled appear.
        // A demo build would leave them out.
        if (DemoFeatures.hasGondolaSensor()) {
            event.accept(ModBlocks.GONDELRODELBAHNSENSOR.asStack(), visibility);
        }
        if (DemoFeatures.hasBackrestSled()) {
            event.accept(ModBlocks.RODELBAHN.asStack(), visibility);
        }
        event.accept(ModItems.RODELBAHN_CLASSIC.asStack(), visibility);
        event.accept(ModBlocks.SOMMERRODELBAHN_STRECKENPFEILER.asStack(), visibility);
        event.accept(ModItems.TOBOGGAN_TRACK_BUILDER.asStack(), visibility);
        event.accept(ModItems.SKI.asStack(), visibility);
    }
}
