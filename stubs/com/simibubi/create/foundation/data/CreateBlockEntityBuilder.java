// Stand-in for Create's CreateBlockEntityBuilder (com.simibubi.create.foundation.data): adds the Flywheel visual.
package com.simibubi.create.foundation.data;

import com.tterrag.registrate.AbstractRegistrate;
import com.tterrag.registrate.builders.BlockEntityBuilder;
import com.tterrag.registrate.util.nullness.NonNullFunction;
import com.tterrag.registrate.util.nullness.NonNullSupplier;

import dev.engine_room.flywheel.api.visualization.VisualizerRegistry;
import dev.engine_room.flywheel.lib.visualization.SimpleBlockEntityVisualizer;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

public class CreateBlockEntityBuilder<T extends BlockEntity, P> extends BlockEntityBuilder<T, P> {
    public CreateBlockEntityBuilder(AbstractRegistrate<?> owner, P parent, String name, BlockEntityFactory<T> factory) {
        super(owner, parent, name, factory);
    }

    /** The factory is handed to Flywheel's visualizer registry once the type is registered. */
    public CreateBlockEntityBuilder<T, P> visual(NonNullSupplier<SimpleBlockEntityVisualizer.Factory<T>> visualFactory) {
        return visual(visualFactory, true);
    }

    public CreateBlockEntityBuilder<T, P> visual(NonNullSupplier<SimpleBlockEntityVisualizer.Factory<T>> visualFactory,
            boolean renderNormally) {
        // Each call adds another onRegister callback, and it runs on every side, while Create's
        // builder keeps one callback and sets the visualizer only on the client.
        onRegister(type -> VisualizerRegistry.setVisualizer(type,
                new SimpleBlockEntityVisualizer<>(visualFactory.get(), be -> !renderNormally)));
        return this;
    }

    @Override
    public CreateBlockEntityBuilder<T, P> validBlock(NonNullSupplier<? extends Block> block) {
        super.validBlock(block);
        return this;
    }

    @Override
    public CreateBlockEntityBuilder<T, P> renderer(
            NonNullSupplier<NonNullFunction<BlockEntityRendererProvider.Context, BlockEntityRenderer<? super T>>> renderer) {
        super.renderer(renderer);
        return this;
    }
}
