/*
 * Hooks the mod into Create's Ponder system on the client. register() is called from client setup
 * and adds one plugin instance to the index; Ponder then calls getModId and registerScenes on it.
 * The wheel block, cable item and gondola item all point to the same "cableway_basics" storyboard,
 * so pondering any of the three shows one shared scene.
 */
package net.landeno;

import net.landeno.block.ModBlocks;
import net.landeno.item.ModItems;
import net.landeno.ponder.LandenoPonderScenes;
import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.foundation.PonderIndex;
import net.minecraft.resources.ResourceLocation;

public final class LandenoPonderPlugin implements PonderPlugin {
    public static void register() {
        PonderIndex.addPlugin(new LandenoPonderPlugin());
    }

    @Override
    public String getModId() {
        return LandenoMod.MOD_ID;
    }

    @Override
    public void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {
        helper.forComponents(ModBlocks.SEILBAHN_RAD.getId())
                .addStoryBoard("cableway_basics", LandenoPonderScenes::cablewayBasics);
        helper.forComponents(ModItems.CABLE_ITEM.getId())
                .addStoryBoard("cableway_basics", LandenoPonderScenes::cablewayBasics);
        helper.forComponents(ModItems.GONDOLA_ITEM.getId())
                .addStoryBoard("cableway_basics", LandenoPonderScenes::cablewayBasics);
    }
}
