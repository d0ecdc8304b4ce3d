// Stand-in for Sable's SubLevelHoldingChunk (dev.ryanhcode.sable.sublevel.storage.holding): the saved bodies held at one chunk.
package dev.ryanhcode.sable.sublevel.storage.holding;

import dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel;
import it.unimi.dsi.fastutil.ints.IntLinkedOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;

public final class SubLevelHoldingChunk {
    private final IntSet subLevelPointers = new IntLinkedOpenHashSet();
    private final List<HoldingSubLevel> loadedHoldingSubLevels = new ArrayList<>();

    /** Local pointers ({@link GlobalSavedSubLevelPointer#local()}) of the bodies stored here. */
    public IntSet getSubLevelPointers() {
        return subLevelPointers;
    }

    public List<HoldingSubLevel> getLoadedHoldingSubLevels() {
        return loadedHoldingSubLevels;
    }

    public boolean isEmpty() {
        return subLevelPointers.isEmpty();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putIntArray("pointers", subLevelPointers.toIntArray());
        return tag;
    }

    public static SubLevelHoldingChunk load(CompoundTag tag) {
        SubLevelHoldingChunk chunk = new SubLevelHoldingChunk();
        for (int pointer : tag.getIntArray("pointers")) chunk.subLevelPointers.add(pointer);
        return chunk;
    }
}
