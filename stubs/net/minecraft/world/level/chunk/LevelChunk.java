// Stand-in for Minecraft's LevelChunk (net.minecraft.world.level.chunk): a chunk of a level. setBlockState runs the
// placement and removal hooks and keeps the block entity in step with the block, as the game does.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private boolean loaded;

    public LevelChunk(Level level, ChunkPos pos) { super(pos); this.level = level; }

    public Level getLevel() { return level; }
    public boolean isLoaded() { return loaded; }
    public void setLoaded(boolean l) { loaded = l; }

    // Returns the old state, or null when nothing changed.
    @Nullable public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old == state) return null;
        if (state.isAir()) states.remove(key); else states.put(key, state);
        Block oldBlock = old.getBlock(), newBlock = state.getBlock();
        if (!level.isClientSide()) {
            old.onRemove(level, key, state, isMoving);
        } else if (oldBlock != newBlock && old.hasBlockEntity()) {
            level.removeBlockEntity(key);
        }
        if (getBlockState(key).getBlock() != newBlock) return null; // a hook replaced it
        if (!level.isClientSide()) state.onPlace(level, key, old, isMoving);
        if (state.hasBlockEntity()) {
            BlockEntity be = blockEntities.get(key);
            if (be == null || !be.getType().isValid(state)) {
                be = ((EntityBlock) newBlock).newBlockEntity(key, state);
                if (be != null) level.setBlockEntity(be);
            } else {
                be.setBlockState(state);
            }
        }
        setUnsaved(true);
        return old;
    }

    // Puts a block entity in this chunk (replacing one at the same spot).
    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        be.setLevel(level);
        be.clearRemoved();
        BlockEntity old = blockEntities.put(pos, be);
        if (old != null && old != be) old.setRemoved();
        if (loaded) be.onLoad();
    }
    @Nullable public BlockEntity removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
        return be;
    }
}
