// Stand-in for Minecraft's DataComponents (net.minecraft.core.component): the item data kinds landeno uses.
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", DataComponentType.<CustomData>builder().networkSynchronized(CustomData.STREAM_CODEC).build());
    /**
     * No codec here, so no stream codec; in the game both this and CUSTOM_NAME sync over the
     * network.
     */
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", DataComponentType.<Integer>builder().build());
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", DataComponentType.<Component>builder().build());

    private DataComponents() {}

    public static void bootstrap() {}

    private static <T> DataComponentType<T> register(String id, DataComponentType<T> type) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(id), type);
    }
}
