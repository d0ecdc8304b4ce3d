// Stand-in for Sable's SubLevelStorage (dev.ryanhcode.sable.sublevel.storage.serialization): a level's holding chunks and saved bodies, kept as saved data.
package dev.ryanhcode.sable.sublevel.storage.serialization;

import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

/** Tags keyed by chunk (and local pointer); every load returns a fresh copy, as reading from disk would. */
public final class SubLevelStorage extends SavedData {
    private final Map<Long, CompoundTag> holdingChunks = new HashMap<>();
    private final Map<Long, Map<Integer, CompoundTag>> subLevels = new HashMap<>();

    public static SubLevelStorage getOrLoad(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new Factory<>(SubLevelStorage::new, (tag, registries) -> load(tag),
                DataFixTypes.SAVED_DATA_MAP_DATA), "sable_sub_level_storage");
    }

    public SubLevelHoldingChunk attemptLoadHoldingChunk(ChunkPos pos) {
        CompoundTag tag = holdingChunks.get(pos.toLong());
        return tag == null ? null : SubLevelHoldingChunk.load(tag);
    }

    public void attemptSaveHoldingChunk(ChunkPos pos, SubLevelHoldingChunk chunk) {
        holdingChunks.put(pos.toLong(), chunk.save());
        setDirty();
    }

    /** Drops the holding chunk and the bodies saved under it. */
    public void attemptRemoveHoldingChunk(ChunkPos pos) {
        holdingChunks.remove(pos.toLong());
        subLevels.remove(pos.toLong());
        setDirty();
    }

    public SubLevelData attemptLoadSubLevel(ChunkPos pos, int local) {
        CompoundTag tag = subLevels.getOrDefault(pos.toLong(), Map.of()).get(local);
        return tag == null ? null : new SubLevelData(tag.getUUID("uuid"), tag.copy());
    }

    public void attemptSaveSubLevel(ChunkPos pos, int local, SubLevelData data) {
        CompoundTag tag = data.fullTag().copy();
        tag.putUUID("uuid", data.uuid());
        subLevels.computeIfAbsent(pos.toLong(), key -> new HashMap<>()).put(local, tag);
        setDirty();
    }

    public void attemptRemoveSubLevel(ChunkPos pos, int local) {
        Map<Integer, CompoundTag> chunk = subLevels.get(pos.toLong());
        if (chunk != null && chunk.remove(local) != null) setDirty();
    }

    private static SubLevelStorage load(CompoundTag tag) {
        SubLevelStorage storage = new SubLevelStorage();
        ListTag chunks = tag.getList("holding_chunks", Tag.TAG_COMPOUND);
        for (int i = 0; i < chunks.size(); i++) {
            storage.holdingChunks.put(chunks.getCompound(i).getLong("pos"), chunks.getCompound(i).getCompound("chunk"));
        }
        ListTag bodies = tag.getList("sub_levels", Tag.TAG_COMPOUND);
        for (int i = 0; i < bodies.size(); i++) {
            CompoundTag entry = bodies.getCompound(i);
            storage.subLevels.computeIfAbsent(entry.getLong("pos"), key -> new HashMap<>()).put(entry.getInt("local"), entry.getCompound("data"));
        }
        return storage;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag chunks = new ListTag();
        holdingChunks.forEach((pos, chunk) -> {
            CompoundTag entry = new CompoundTag();
            entry.putLong("pos", pos);
            entry.put("chunk", chunk);
            chunks.add(entry);
        });
        ListTag bodies = new ListTag();
        subLevels.forEach((pos, byLocal) -> byLocal.forEach((local, data) -> {
            CompoundTag entry = new CompoundTag();
            entry.putLong("pos", pos);
            entry.putInt("local", local);
            entry.put("data", data);
            bodies.add(entry);
        }));
        tag.put("holding_chunks", chunks);
        tag.put("sub_levels", bodies);
        return tag;
    }
}
