// Stand-in for NeoForge's ChunkEvent (net.neoforged.neoforge.event.level): a chunk loaded or unloaded.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

public abstract class ChunkEvent extends LevelEvent {
    private final ChunkAccess chunk;
    protected ChunkEvent(LevelChunk chunk) { super(chunk.getLevel()); this.chunk = chunk; }
    public ChunkAccess getChunk() { return chunk; }

    public static class Load extends ChunkEvent {
        private final boolean newChunk;
        /**
         * newChunk is kept but never read; NeoForge exposes it through isNewChunk.
         */
        public Load(LevelChunk chunk, boolean newChunk) { super(chunk); this.newChunk = newChunk; }
        @Override public LevelChunk getChunk() { return (LevelChunk) super.getChunk(); }
    }
    public static class Unload extends ChunkEvent {
        public Unload(LevelChunk chunk) { super(chunk); }
    }
}
