// Stand-in for FML's ModConfigEvent (net.neoforged.fml.event.config): a config was loaded or reloaded (mod bus).
package net.neoforged.fml.event.config;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ModConfigEvent extends Event implements IModBusEvent {
    private final ModConfig config;
    protected ModConfigEvent(ModConfig config) { this.config = config; }

    /**
     * Lacks NeoForge's Reloading and Unloading.
     */
    public static class Loading extends ModConfigEvent { public Loading(ModConfig c) { super(c); } }
}
