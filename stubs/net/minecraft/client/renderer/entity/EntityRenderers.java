// Stand-in for Minecraft's EntityRenderers (net.minecraft.client.renderer.entity): the provider registry, renderers made once each.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new HashMap<>();
    private static final Map<EntityType<?>, EntityRenderer<?>> RENDERERS = new HashMap<>();

    /**
     * Registering again drops the cached renderer; the game's registry has no get or has and
     * builds every renderer at once on resource reload.
     */
    public static <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
        RENDERERS.remove(type);
    }

    public static boolean has(EntityType<?> type) { return PROVIDERS.containsKey(type); }

    @SuppressWarnings("unchecked")
    public static <T extends Entity> EntityRenderer<T> get(EntityType<?> type, EntityRendererProvider.Context context) {
        EntityRendererProvider<?> provider = PROVIDERS.get(type);
        if (provider == null) return null;
        return (EntityRenderer<T>) RENDERERS.computeIfAbsent(type, t -> provider.create(context));
    }
}
