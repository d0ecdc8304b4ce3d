// Stand-in for Minecraft's SoundEvents (net.minecraft.sounds): the vanilla sounds landeno names.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only these few vanilla sounds are registered here, unlike Minecraft's SoundEvents, which
 * registers its whole list of sounds in this class.
 */
public final class SoundEvents {
    public static final Holder.Reference<SoundEvent> UI_BUTTON_CLICK = registerForHolder("ui.button.click");
    public static final SoundEvent CHAIN_PLACE = register("block.chain.place");
    public static final SoundEvent LEVER_CLICK = register("block.lever.click");
    public static final SoundEvent STONE_PLACE = register("block.stone.place");
    public static final SoundEvent STONE_BREAK = register("block.stone.break");
    public static final SoundEvent STONE_STEP = register("block.stone.step");
    public static final SoundEvent STONE_HIT = register("block.stone.hit");
    public static final SoundEvent STONE_FALL = register("block.stone.fall");
    public static final SoundEvent WOOD_PLACE = register("block.wood.place");
    public static final SoundEvent SNOW_PLACE = register("block.snow.place");
    public static final SoundEvent SNOW_BREAK = register("block.snow.break");
    public static final SoundEvent SNOW_STEP = register("block.snow.step");
    public static final SoundEvent SNOW_HIT = register("block.snow.hit");
    public static final SoundEvent SNOW_FALL = register("block.snow.fall");
    public static final SoundEvent METAL_PLACE = register("block.metal.place");
    public static final SoundEvent WOODEN_BUTTON_CLICK_OFF = register("block.wooden_button.click_off");
    public static final SoundEvent WOODEN_BUTTON_CLICK_ON = register("block.wooden_button.click_on");
    public static final SoundEvent ITEM_PICKUP = register("entity.item.pickup");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = register("entity.experience_orb.pickup");

    private SoundEvents() {}

    public static void bootstrap() {}

    private static SoundEvent register(String id) { return registerForHolder(id).value(); }
    private static Holder.Reference<SoundEvent> registerForHolder(String id) {
        ResourceLocation location = ResourceLocation.withDefaultNamespace(id);
        return Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, location, SoundEvent.createVariableRangeEvent(location));
    }
}
