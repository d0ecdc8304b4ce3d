// Stand-in for Minecraft's BlockEntityType (net.minecraft.world.level.block.entity): makes block entities for its valid blocks.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks, @Nullable Object dataType) { this.factory = factory; this.validBlocks = validBlocks; }

    @Nullable public static ResourceLocation getKey(BlockEntityType<?> type) { return BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type); }
    @Nullable public T create(BlockPos pos, BlockState state) { return factory.create(pos, state); }
    /**
     * An empty valid-block set accepts every state in this stub, while Minecraft checks set
     * membership alone, so an empty set accepts none.
     */
    public boolean isValid(BlockState state) { return validBlocks.isEmpty() || validBlocks.contains(state.getBlock()); }
    public Set<Block> getValidBlocks() { return validBlocks; }
    @Override public String toString() { ResourceLocation id = getKey(this); return "BlockEntityType{" + id + "}"; }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
