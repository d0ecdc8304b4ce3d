// Stand-in for Registrate's BlockEntityEntry (com.tterrag.registrate.util.entry): only what landeno uses.
package com.tterrag.registrate.util.entry;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityEntry<T extends BlockEntity> extends RegistryEntry<BlockEntityType<?>, BlockEntityType<T>> {
    public BlockEntityEntry(ResourceLocation id) {
        super(Registries.BLOCK_ENTITY_TYPE, id);
    }

    public T create(BlockPos pos, BlockState state) {
        return get().create(pos, state);
    }

    public boolean is(BlockEntity blockEntity) {
        return blockEntity != null && blockEntity.getType() == get();
    }

    @SuppressWarnings("unchecked")
    public Optional<T> get(BlockGetter level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        return is(be) ? Optional.of((T) be) : Optional.empty();
    }
}
