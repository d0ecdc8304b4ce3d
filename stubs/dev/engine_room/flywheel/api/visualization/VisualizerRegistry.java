// Stand-in for Flywheel's VisualizerRegistry (dev.engine_room.flywheel.api.visualization): visualizers by block entity type.
package dev.engine_room.flywheel.api.visualization;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class VisualizerRegistry {
    private static final Map<BlockEntityType<?>, BlockEntityVisualizer<?>> VISUALIZERS = new ConcurrentHashMap<>();

    private VisualizerRegistry() {
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static <T extends BlockEntity> BlockEntityVisualizer<? super T> getVisualizer(BlockEntityType<T> type) {
        return (BlockEntityVisualizer<? super T>) VISUALIZERS.get(type);
    }

    public static <T extends BlockEntity> void setVisualizer(BlockEntityType<T> type, @Nullable BlockEntityVisualizer<? super T> visualizer) {
        if (visualizer == null)
            VISUALIZERS.remove(type);
        else
            VISUALIZERS.put(type, visualizer);
    }
}
