// Stand-in for Minecraft's ChunkAccess (net.minecraft.world.level.chunk): the blocks and block entities of one column.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final Map<BlockPos, BlockState> states = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private boolean unsaved;

    protected ChunkAccess(ChunkPos pos) { this.chunkPos = pos; }

    public ChunkPos getPos() { return chunkPos; }
    @Override public BlockState getBlockState(BlockPos pos) { BlockState s = states.get(pos); return s == null ? Blocks.AIR.defaultBlockState() : s; }
    @Override @Nullable public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }
    // Stand-in wiring: every non-air position stored in this chunk.
    public Map<BlockPos, BlockState> getStoredStates() { return states; }
    public void setUnsaved(boolean u) { unsaved = u; }
}
