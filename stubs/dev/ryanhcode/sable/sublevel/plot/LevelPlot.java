// Stand-in for Sable's sub-level plot (dev.ryanhcode.sable.sublevel.plot): the far-away region of the level that holds a body's blocks.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Plots form a grid of SIZE_CHUNKS x SIZE_CHUNKS chunk squares starting at chunk ORIGIN_CHUNK on
 * both axes (block 20,000,000), far from anything a player builds.
 */
public final class LevelPlot {
    public static final int ORIGIN_CHUNK = 1_250_000;
    public static final int SIZE_CHUNKS = 8;

    private final Level level;
    private final int plotX;
    private final int plotZ;
    private final BlockPos centerBlock;
    private final Set<BlockPos> blocks = new LinkedHashSet<>();

    public LevelPlot(Level level, int plotX, int plotZ, int centerY) {
        this.level = level;
        this.plotX = plotX;
        this.plotZ = plotZ;
        int half = SIZE_CHUNKS * 8;
        this.centerBlock = new BlockPos(((ORIGIN_CHUNK + plotX * SIZE_CHUNKS) << 4) + half, centerY,
                ((ORIGIN_CHUNK + plotZ * SIZE_CHUNKS) << 4) + half);
    }

    /** The plot grid key of a block column, Long.MIN_VALUE outside the plot region. */
    public static long plotKeyAt(double x, double z) {
        int chunkX = ((int) Math.floor(x) >> 4) - ORIGIN_CHUNK;
        int chunkZ = ((int) Math.floor(z) >> 4) - ORIGIN_CHUNK;
        if (chunkX < 0 || chunkZ < 0) return Long.MIN_VALUE;
        return key(chunkX / SIZE_CHUNKS, chunkZ / SIZE_CHUNKS);
    }

    public static long key(int plotX, int plotZ) {
        return ChunkPos.asLong(plotX, plotZ);
    }

    public int plotX() {
        return plotX;
    }

    public int plotZ() {
        return plotZ;
    }

    public BlockPos getCenterBlock() {
        return centerBlock;
    }

    /** Positions the body's blocks were put at (blocks may since have turned to air). */
    public Set<BlockPos> blocks() {
        return blocks;
    }

    public void addBlock(BlockPos pos) {
        blocks.add(pos.immutable());
    }

    /** One holder per chunk with blocks, its box chunk-local in X/Z and absolute in Y. */
    public List<PlotChunkHolder> getLoadedChunks() {
        Map<Long, BoundingBox3i> boxes = new LinkedHashMap<>();
        for (BlockPos pos : blocks) {
            int x = pos.getX() & 15;
            int z = pos.getZ() & 15;
            boxes.merge(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4),
                    new BoundingBox3i(x, pos.getY(), z, x, pos.getY(), z),
                    (a, b) -> a.include(b.minX(), b.minY(), b.minZ()));
        }
        List<PlotChunkHolder> holders = new ArrayList<>();
        boxes.forEach((chunk, box) -> holders.add(new PlotChunkHolder(level, new ChunkPos(chunk), box)));
        return holders;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("plot_x", plotX);
        tag.putInt("plot_z", plotZ);
        tag.putInt("center_y", centerBlock.getY());
        tag.putLongArray("blocks", blocks.stream().mapToLong(BlockPos::asLong).toArray());
        return tag;
    }

    public static LevelPlot load(Level level, CompoundTag tag) {
        LevelPlot plot = new LevelPlot(level, tag.getInt("plot_x"), tag.getInt("plot_z"), tag.getInt("center_y"));
        for (long packed : tag.getLongArray("blocks")) {
            plot.blocks.add(BlockPos.of(packed));
        }
        return plot;
    }
}
