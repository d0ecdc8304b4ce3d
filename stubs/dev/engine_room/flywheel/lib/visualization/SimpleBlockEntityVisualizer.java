// Stand-in for Flywheel's SimpleBlockEntityVisualizer (dev.engine_room.flywheel.lib.visualization): a visualizer from a factory.
package dev.engine_room.flywheel.lib.visualization;

import dev.engine_room.flywheel.api.visual.BlockEntityVisual;
import dev.engine_room.flywheel.api.visualization.BlockEntityVisualizer;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;

import java.util.function.Predicate;

import net.minecraft.world.level.block.entity.BlockEntity;

public class SimpleBlockEntityVisualizer<T extends BlockEntity> implements BlockEntityVisualizer<T> {
    @FunctionalInterface
    public interface Factory<T extends BlockEntity> {
        BlockEntityVisual<? super T> create(VisualizationContext ctx, T blockEntity, float partialTick);
    }

    private final Factory<T> factory;
    /**
     * Stored but never read here; Flywheel's own class answers skipVanillaRender by testing this
     * predicate.
     */
    private final Predicate<T> skipVanillaRender;

    public SimpleBlockEntityVisualizer(Factory<T> factory, Predicate<T> skipVanillaRender) {
        this.factory = factory;
        this.skipVanillaRender = skipVanillaRender;
    }

    @Override
    public BlockEntityVisual<? super T> createVisual(VisualizationContext ctx, T blockEntity, float partialTick) {
        return factory.create(ctx, blockEntity, partialTick);
    }
}
