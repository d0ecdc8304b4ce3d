// Stand-in for Create's AllSoundEvents (com.simibubi.create): only the sounds landeno names.
package com.simibubi.create;

import com.tterrag.registrate.util.entry.RegistryEntry;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;

public class AllSoundEvents {
    public static final SoundEntry SCROLL_VALUE = new SoundEntry("scroll_value");

    public static void register() {
    }

    public static class SoundEntry {
        private final RegistryEntry<SoundEvent, SoundEvent> event;

        SoundEntry(String name) {
            event = Create.REGISTRATE.simple(name, Registries.SOUND_EVENT,
                    () -> SoundEvent.createVariableRangeEvent(Create.asResource(name)));
        }

        public SoundEvent getMainEvent() {
            return event.get();
        }
    }
}
