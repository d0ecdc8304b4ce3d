// Stand-in for Registrate's BlockEntityBuilder (com.tterrag.registrate.builders): type, valid blocks and renderer.
package com.tterrag.registrate.builders;

import com.tterrag.registrate.AbstractRegistrate;
import com.tterrag.registrate.util.entry.BlockEntityEntry;
import com.tterrag.registrate.util.nullness.NonNullFunction;
import com.tterrag.registrate.util.nullness.NonNullSupplier;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityBuilder<T extends BlockEntity, P> {
    @FunctionalInterface
    public interface BlockEntityFactory<T extends BlockEntity> {
        T create(BlockEntityType<T> type, BlockPos pos, BlockState state);
    }

    protected final AbstractRegistrate<?> owner;
    private final P parent;
    private final String name;
    private final BlockEntityFactory<T> factory;
    private final List<NonNullSupplier<? extends Block>> validBlocks = new ArrayList<>();
    private final List<Consumer<BlockEntityType<T>>> onRegister = new ArrayList<>();
    private NonNullSupplier<NonNullFunction<BlockEntityRendererProvider.Context, BlockEntityRenderer<? super T>>> renderer;
    protected final BlockEntityEntry<T> entry;

    public BlockEntityBuilder(AbstractRegistrate<?> owner, P parent, String name, BlockEntityFactory<T> factory) {
        this.owner = owner;
        this.parent = parent;
        this.name = name;
        this.factory = factory;
        this.entry = new BlockEntityEntry<>(ResourceLocation.fromNamespaceAndPath(owner.getModid(), name));
    }

    public BlockEntityBuilder<T, P> validBlock(NonNullSupplier<? extends Block> block) {
        validBlocks.add(block);
        return this;
    }

    /** Kept until EntityRenderersEvent.RegisterRenderers, where the client side registers it. */
    public BlockEntityBuilder<T, P> renderer(NonNullSupplier<NonNullFunction<BlockEntityRendererProvider.Context, BlockEntityRenderer<? super T>>> renderer) {
        this.renderer = renderer;
        return this;
    }

    // Stand-in wiring: runs once the type exists (used for Flywheel visuals).
    protected void onRegister(Consumer<BlockEntityType<T>> callback) {
        onRegister.add(callback);
    }

    @SuppressWarnings("unchecked")
    public BlockEntityEntry<T> register() {
        owner.enqueue(Registries.BLOCK_ENTITY_TYPE, name, () -> {
            Set<Block> blocks = new LinkedHashSet<>();
            validBlocks.forEach(b -> blocks.add(b.get()));
            BlockEntityType<T>[] self = new BlockEntityType[1];
            self[0] = new BlockEntityType<T>((pos, state) -> factory.create(self[0], pos, state), Set.copyOf(blocks), null);
            return self[0];
        }, entry, type -> onRegister.forEach(c -> c.accept(type)));
        if (renderer != null)
            owner.addRenderer(entry, renderer);
        return entry;
    }
}
