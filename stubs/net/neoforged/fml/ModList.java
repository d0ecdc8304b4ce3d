// Stand-in for FML's ModList (net.neoforged.fml): the loaded mods (the start adds them).
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    public static ModList get() { return INSTANCE; }
    // Stand-in wiring.
    public void add(ModContainer container) { mods.put(container.getModId(), container); }
}
