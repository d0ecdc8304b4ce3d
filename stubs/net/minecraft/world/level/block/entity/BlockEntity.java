// Stand-in for Minecraft's BlockEntity (net.minecraft.world.level.block.entity): per-position data of an EntityBlock,
// saved and loaded as NBT; setChanged/update tags feed the level and the client copy.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    @Nullable protected Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type; this.worldPosition = pos.immutable(); this.blockState = state;
    }

    public BlockEntityType<?> getType() { return type; }
    @Nullable public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public boolean hasLevel() { return level != null; }
    public BlockPos getBlockPos() { return worldPosition; }
    public BlockState getBlockState() { return blockState; }
    public void setBlockState(BlockState state) { blockState = state; }

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {}
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {}

    /**
     * Only loadAdditional runs here; Minecraft's version also reads the block entity's data
     * components from the tag.
     */
    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) { loadAdditional(tag, registries); }
    /**
     * Minecraft also writes the data components into the tag; this stub writes only what
     * saveAdditional adds.
     */
    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) { CompoundTag tag = new CompoundTag(); saveAdditional(tag, registries); return tag; }
    public final CompoundTag saveWithId(HolderLookup.Provider registries) { CompoundTag tag = saveWithoutMetadata(registries); saveId(tag); return tag; }
    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) { CompoundTag tag = saveWithId(registries); saveMetadata(tag); return tag; }
    private void saveId(CompoundTag tag) {
        ResourceLocation id = BlockEntityType.getKey(type);
        if (id == null) throw new RuntimeException(getClass() + " is missing a mapping! This is a bug!");
        tag.putString("id", id.toString());
    }
    private void saveMetadata(CompoundTag tag) { tag.putInt("x", worldPosition.getX()); tag.putInt("y", worldPosition.getY()); tag.putInt("z", worldPosition.getZ()); }
    public static BlockPos getPosFromTag(CompoundTag tag) { return new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z")); }

    // Makes the block entity named by the tag's "id" and loads the tag into it.
    @Nullable public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        // Minecraft catches and logs exceptions from creating or loading the block entity and
        // returns null; here such an exception propagates to the caller.
        BlockEntityType<?> t = BuiltInRegistries.BLOCK_ENTITY_TYPE.get(ResourceLocation.tryParse(tag.getString("id")));
        if (t == null) return null;
        BlockEntity be = t.create(pos, state);
        if (be != null) be.loadWithComponents(tag, registries);
        return be;
    }

    // The data sent to clients with a block update (empty unless a subclass adds to it).
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return new CompoundTag(); }
    // NeoForge: the client side reads an update tag.
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) { loadWithComponents(tag, registries); }

    public void setChanged() {
        if (level != null) {
            level.blockEntityChanged(worldPosition);
            if (!blockState.isAir()) level.updateNeighbourForOutputSignal(worldPosition, blockState.getBlock());
        }
    }
    public boolean isRemoved() { return remove; }
    public void setRemoved() { remove = true; }
    public void clearRemoved() { remove = false; }
    // NeoForge: called when the block entity joins a level, and when its chunk unloads.
    public void onLoad() {}
    public void onChunkUnloaded() {}
    public AABB getRenderBoundingBox() { return new AABB(worldPosition); }
}
