// Stand-in for FML's ModConfig (net.neoforged.fml.config): one registered config of a mod.
package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container, String fileName) { this.type = type; this.spec = spec; this.container = container; this.fileName = fileName; }

    public Type getType() { return type; }
    public ModConfigSpec getSpec() { return spec; }
    public String getFileName() { return fileName; }

    // Stand-in wiring for the config load: reads <dir>/<fileName> (defaults when absent or dir is null) and
    // posts ModConfigEvent.Loading on the mod bus.
    public void load(@javax.annotation.Nullable java.nio.file.Path configDir) throws java.io.IOException {
        if (configDir == null) spec.load(); else spec.load(configDir.resolve(fileName));
        if (container.getEventBus() != null) container.getEventBus().post(new net.neoforged.fml.event.config.ModConfigEvent.Loading(this));
    }

    public enum Type {
        /**
         * NeoForge also has COMMON and STARTUP; this stub has neither.
         */
        CLIENT, SERVER;
        public String extension() { return name().toLowerCase(java.util.Locale.ROOT); }
    }
}
