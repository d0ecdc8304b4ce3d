// Stand-in for Minecraft's BuiltInRegistries (net.minecraft.core.registries): the game's registries.
// Vanilla entries (Blocks, Items, SoundEvents, ...) are added when this class loads; mod entries on RegisterEvent.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Only nine game registries are made here, far fewer than Minecraft's class holds.
 */
public final class BuiltInRegistries {
    public static final MappedRegistry<Registry<?>> REGISTRY = new MappedRegistry<>(ResourceKey.createRegistryKey(net.minecraft.resources.ResourceLocation.withDefaultNamespace("root")));
    /**
     * BLOCK and ITEM are plain registries here, while in Minecraft both are defaulted registries
     * whose lookups of absent entries fall back to air.
     */
    public static final MappedRegistry<Block> BLOCK = make(Registries.BLOCK);
    public static final MappedRegistry<Item> ITEM = make(Registries.ITEM);
    public static final MappedRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = make(Registries.BLOCK_ENTITY_TYPE);
    public static final MappedRegistry<EntityType<?>> ENTITY_TYPE = make(Registries.ENTITY_TYPE);
    public static final MappedRegistry<MenuType<?>> MENU = make(Registries.MENU);
    public static final MappedRegistry<SoundEvent> SOUND_EVENT = make(Registries.SOUND_EVENT);
    public static final MappedRegistry<CreativeModeTab> CREATIVE_MODE_TAB = make(Registries.CREATIVE_MODE_TAB);
    public static final MappedRegistry<DataComponentType<?>> DATA_COMPONENT_TYPE = make(Registries.DATA_COMPONENT_TYPE);
    public static final MappedRegistry<ParticleType<?>> PARTICLE_TYPE = make(Registries.PARTICLE_TYPE);

    private BuiltInRegistries() {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> MappedRegistry<T> make(ResourceKey<? extends Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        ((MappedRegistry) REGISTRY).register(ResourceKey.create((ResourceKey) REGISTRY.key(), key.location()), registry);
        return registry;
    }
}
