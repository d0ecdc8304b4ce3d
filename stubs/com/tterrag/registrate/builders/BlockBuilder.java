// Stand-in for Registrate's BlockBuilder (com.tterrag.registrate.builders): only what landeno uses.
package com.tterrag.registrate.builders;

import com.tterrag.registrate.AbstractRegistrate;
import com.tterrag.registrate.util.entry.BlockEntry;
import com.tterrag.registrate.util.nullness.NonNullBiFunction;
import com.tterrag.registrate.util.nullness.NonNullFunction;
import com.tterrag.registrate.util.nullness.NonNullUnaryOperator;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class BlockBuilder<T extends Block, P> {
    private final AbstractRegistrate<?> owner;
    private final P parent;
    private final String name;
    private final NonNullFunction<BlockBehaviour.Properties, T> factory;
    private final BlockEntry<T> entry;
    private NonNullUnaryOperator<BlockBehaviour.Properties> properties = p -> p;

    public BlockBuilder(AbstractRegistrate<?> owner, P parent, String name, NonNullFunction<BlockBehaviour.Properties, T> factory) {
        this.owner = owner;
        this.parent = parent;
        this.name = name;
        this.factory = factory;
        this.entry = new BlockEntry<>(ResourceLocation.fromNamespaceAndPath(owner.getModid(), name));
    }

    public BlockBuilder<T, P> properties(NonNullUnaryOperator<BlockBehaviour.Properties> op) {
        properties = properties.then(op);
        return this;
    }

    /** The block item is made on the item registry event from the registered block. */
    public <I extends Item> ItemBuilder<I, BlockBuilder<T, P>> item(NonNullBiFunction<? super T, Item.Properties, ? extends I> itemFactory) {
        return new ItemBuilder<I, BlockBuilder<T, P>>(owner, this, name, p -> itemFactory.apply(entry.get(), p));
    }

    public BlockEntry<T> register() {
        // Only queues the block; Registrate's builder also sets up default blockstate, model, lang
        // and loot table data, none of which exists here.
        return owner.enqueue(Registries.BLOCK, name, () -> factory.apply(properties.apply(BlockBehaviour.Properties.of())), entry, null);
    }
}
