// Stand-in for Sable's GlobalSavedSubLevelPointer (dev.ryanhcode.sable.sublevel.storage.holding): where a saved body sits in holding storage.
package dev.ryanhcode.sable.sublevel.storage.holding;

import net.minecraft.world.level.ChunkPos;

public record GlobalSavedSubLevelPointer(ChunkPos chunkPos, short storageIndex, short subLevelIndex) {
    /** The pointer within its holding chunk: storage and sub-level index packed into one int. */
    public int local() {
        return storageIndex << 16 | subLevelIndex & 0xFFFF;
    }
}
