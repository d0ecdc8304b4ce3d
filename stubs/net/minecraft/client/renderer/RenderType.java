// Stand-in for Minecraft's RenderType (net.minecraft.client.renderer): named render layers, no GL state.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();
    private static final RenderType SOLID = of("solid"), CUTOUT = of("cutout"), CUTOUT_MIPPED = of("cutout_mipped"),
            TRANSLUCENT = of("translucent"), LINES = of("lines");

    private final String name;

    protected RenderType(String name) { this.name = name; }

    private static RenderType of(String name) { return TYPES.computeIfAbsent(name, RenderType::new); }

    public static RenderType solid() { return SOLID; }
    public static RenderType cutout() { return CUTOUT; }
    public static RenderType cutoutMipped() { return CUTOUT_MIPPED; }
    public static RenderType translucent() { return TRANSLUCENT; }
    public static RenderType lines() { return LINES; }
    public static RenderType entityCutout(ResourceLocation texture) { return of("entity_cutout:" + texture); }
    public static RenderType entitySolid(ResourceLocation texture) { return of("entity_solid:" + texture); }
    public static RenderType entityTranslucent(ResourceLocation texture) { return of("entity_translucent:" + texture); }

    public String name() { return name; }
    @Override public String toString() { return "RenderType[" + name + "]"; }
}
