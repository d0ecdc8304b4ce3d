// Stand-in for Sable's PlotChunkHolder (dev.ryanhcode.sable.sublevel.plot): one chunk of a plot and the box its blocks fill.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public final class PlotChunkHolder {
    private final Level level;
    private final ChunkPos pos;
    private final BoundingBox3ic boundingBox;

    PlotChunkHolder(Level level, ChunkPos pos, BoundingBox3ic boundingBox) {
        this.level = level;
        this.pos = pos;
        this.boundingBox = boundingBox;
    }

    public LevelChunk getChunk() {
        return level.getChunk(pos.x, pos.z);
    }

    public BoundingBox3ic getBoundingBox() {
        return boundingBox;
    }
}
