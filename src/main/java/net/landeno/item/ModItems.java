/*
 * Creates five item entries through the mod's shared Create registrate, each from a registry name
 * and a constructor. The entries are built when the class initialises; register() has no body, so
 * calling it only forces that initialisation.
 */
package net.landeno.item;

import com.simibubi.create.foundation.data.CreateRegistrate;
import com.tterrag.registrate.util.entry.ItemEntry;

import net.landeno.LandenoMod;

public class ModItems {

    private static final CreateRegistrate REGISTRATE = LandenoMod.REGISTRATE;

    public static final ItemEntry<GondolaItem> GONDOLA_ITEM = REGISTRATE
            .item("gondola", GondolaItem::new)
            .register();

    public static final ItemEntry<CablewayCableItem> CABLE_ITEM = REGISTRATE
            .item("cableway_cable", CablewayCableItem::new)
            .register();

    public static final ItemEntry<SkiItem> SKI = REGISTRATE
            .item("ski", SkiItem::new)
            .register();

    public static final ItemEntry<TobogganTrackBuilderItem> TOBOGGAN_TRACK_BUILDER = REGISTRATE
            .item("track_connector", TobogganTrackBuilderItem::new)
            .register();

    public static final ItemEntry<ClassicRodelbahnItem> RODELBAHN_CLASSIC = REGISTRATE
            .item("rodelbahn_classic", ClassicRodelbahnItem::new)
            .register();

    public static void register() {}
}
