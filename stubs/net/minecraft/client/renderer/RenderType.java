// Stand-in for Minecraft's RenderType (net.minecraft.client.renderer): named render layers, no GL state.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();
    private static final RenderType SOLID = of("solid"), CUTOUT_MIPPED = of("cutout_mipped");

    private final String name;

    protected RenderType(String name) { this.name = name; }

    private static RenderType of(String name) { return TYPES.computeIfAbsent(name, RenderType::new); }

    public static RenderType solid() { return SOLID; }
    public static RenderType cutoutMipped() { return CUTOUT_MIPPED; }
    public static RenderType entitySolid(ResourceLocation texture) { return of("entity_solid:" + texture); }

    @Override public String toString() { return "RenderType[" + name + "]"; }
}
