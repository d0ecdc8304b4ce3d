/*
 * Registers the mod's custom sound events through a deferred register. LandenoMod attaches that
 * register to the mod bus through register(modBus). The holders are public handles that resolve to
 * their SoundEvent only once registration has run, so they cannot be dereferenced during class
 * initialization.
 */
package net.landeno;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {
    private static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.SOUND_EVENT, LandenoMod.MOD_ID);

    /**
     * A variable-range event: how far it can be heard scales with the volume it is played at.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TOBOGGAN_CHAIN_LIFT =
            SOUND_EVENTS.register("toboggan_chain_lift", () -> SoundEvent.createVariableRangeEvent(
                    ResourceLocation.fromNamespaceAndPath(LandenoMod.MOD_ID, "toboggan_chain_lift")
            ));

    /**
     * Fixed-range events: this one is heard up to 48 blocks away and the support pass up to 40,
     * regardless of volume.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> GONDOLA_CABLE_TRAVEL =
            SOUND_EVENTS.register("gondola_cable_travel", () -> SoundEvent.createFixedRangeEvent(
                    ResourceLocation.fromNamespaceAndPath(LandenoMod.MOD_ID, "gondola_cable_travel"),
                    48.0F
            ));

    public static final DeferredHolder<SoundEvent, SoundEvent> GONDOLA_SUPPORT_PASS =
            SOUND_EVENTS.register("gondola_support_pass", () -> SoundEvent.createFixedRangeEvent(
                    ResourceLocation.fromNamespaceAndPath(LandenoMod.MOD_ID, "gondola_support_pass"),
                    40.0F
            ));

    public static void register(IEventBus modBus) {
        SOUND_EVENTS.register(modBus);
    }

    private ModSounds() {
    }
}
