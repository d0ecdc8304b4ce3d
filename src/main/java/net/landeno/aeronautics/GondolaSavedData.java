/*
 * Persists gondola state for one server level in the level's saved-data storage. It keeps a record
 * per body UUID with wheel positions, side, distance, a body point, an optional holding pointer
 * and a preserve flag. Alongside that it keeps a separate per-body chunk key and one level-wide
 * population number. Callers reach the single instance through get and change it through the
 * mutators; put always calls setDirty, and the others call it only when stored state actually
 * changes, so the game writes the tag built by save on its next save pass. load reads that same
 * tag layout back.
 */
package net.landeno.aeronautics;

import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

final class GondolaSavedData extends SavedData {
    /**
     * Key under which the level's data storage files this data; changing it would leave previously
     * saved data unread.
     */
    private static final String DATA_NAME = "landeno_gondolas";

    private final Map<UUID, GondolaData> gondolas = new HashMap<>();
    /**
     * Body UUID to a long chunk key, kept apart from gondolas: setActiveChunk does not require a
     * gondola record for the body, and remove drops entries from both maps.
     */
    private final Map<UUID, Long> activeChunks = new HashMap<>();
    /**
     * -1 means unset. Values are clamped to at least -1 on load and in the setter, and save omits
     * the key for -1 so an absent key reads back as -1.
     */
    private int expectedWorldJoinPopulation = -1;

    private GondolaSavedData() {
    }

    /**
     * Returns the level's cached instance, built with load from stored NBT on first access or with
     * the empty constructor when nothing is stored; the null data-fix type means no datafixer runs
     * on the tag.
     */
    static GondolaSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(GondolaSavedData::new, GondolaSavedData::load, null),
                DATA_NAME
        );
    }

    static GondolaSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        GondolaSavedData data = new GondolaSavedData();
        // Clamped like the setter: a stored -5 loads as -1, and a missing or non-int key also
        // gives -1.
        data.expectedWorldJoinPopulation = tag.contains("ExpectedWorldJoinPopulation", Tag.TAG_INT)
                ? Math.max(-1, tag.getInt("ExpectedWorldJoinPopulation"))
                : -1;
        ListTag entries = tag.getList("Gondolas", Tag.TAG_COMPOUND);
        for (Tag entryTag : entries) {
            // Entries without a Body UUID are dropped instead of failing the whole load; missing
            // numeric keys fall back to the tag defaults of zero or false.
            if (!(entryTag instanceof CompoundTag entry) || !entry.hasUUID("Body")) {
                continue;
            }

            // The holding pointer is rebuilt only when HoldingChunkX exists, matching save, which
            // writes its four keys only for a non-null pointer; PreserveSableBody is written only
            // when true, so its absence reads as false.
            data.gondolas.put(
                    entry.getUUID("Body"),
                    new GondolaData(
                            BlockPos.of(entry.getLong("FirstWheel")),
                            BlockPos.of(entry.getLong("SecondWheel")),
                            entry.getInt("Side"),
                            entry.getDouble("Distance"),
                            entry.getDouble("BodyPointX"),
                            entry.getDouble("BodyPointY"),
                            entry.getDouble("BodyPointZ"),
                            entry.contains("HoldingChunkX") ? new GlobalSavedSubLevelPointer(
                                    new ChunkPos(entry.getInt("HoldingChunkX"), entry.getInt("HoldingChunkZ")),
                                    entry.getShort("HoldingStorageIndex"),
                                    entry.getShort("HoldingSubLevelIndex")
                            ) : null,
                            entry.getBoolean("PreserveSableBody")
                    )
            );
        }
        ListTag activeEntries = tag.getList("ActiveGondolaChunks", Tag.TAG_COMPOUND);
        for (Tag activeTag : activeEntries) {
            // Active chunk entries are read independently of Gondolas, so a chunk entry can load
            // for a body with no gondola record.
            if (activeTag instanceof CompoundTag active && active.hasUUID("Body")) {
                data.activeChunks.put(active.getUUID("Body"), active.getLong("Chunk"));
            }
        }
        return data;
    }

    void setActiveChunk(UUID bodyId, long chunkLong) {
        Long previous = this.activeChunks.put(bodyId, chunkLong);
        // previous is unboxed for the compare, so storing the same chunk again leaves the dirty
        // flag alone, while a first store (null previous) always sets it.
        if (previous == null || previous != chunkLong) {
            this.setDirty();
        }
    }

    Map<UUID, Long> activeChunks() {
        // Mutable copy, so callers can change the result without touching stored state or
        // bypassing setDirty.
        return new HashMap<>(this.activeChunks);
    }

    void put(
            UUID bodyId,
            BlockPos firstWheel,
            BlockPos secondWheel,
            int side,
            double distance,
            double bodyPointX,
            double bodyPointY,
            double bodyPointZ,
            GlobalSavedSubLevelPointer holdingPointer,
            boolean preserveSableBody
    ) {
        this.gondolas.put(bodyId, new GondolaData(
                firstWheel,
                secondWheel,
                side,
                distance,
                bodyPointX,
                bodyPointY,
                bodyPointZ,
                holdingPointer,
                preserveSableBody
        ));
        this.setDirty();
    }

    GondolaData get(UUID bodyId) {
        // Null when no gondola is stored for this body.
        return this.gondolas.get(bodyId);
    }

    Map<UUID, GondolaData> entries() {
        // Unmodifiable snapshot, so iterating it is unaffected by later put or remove calls.
        return Map.copyOf(this.gondolas);
    }

    void remove(UUID bodyId) {
        boolean changed = this.gondolas.remove(bodyId) != null;
        // The compound |= always evaluates its right side, so the chunk entry is removed even when
        // no gondola record existed.
        changed |= this.activeChunks.remove(bodyId) != null;
        if (changed) {
            this.setDirty();
        }
    }

    void clear() {
        // Skips setDirty when there are no records, so clearing an empty store does not force a
        // save.
        if (!this.gondolas.isEmpty()) {
            this.gondolas.clear();
            this.setDirty();
        }
    }

    int expectedWorldJoinPopulation() {
        return this.expectedWorldJoinPopulation;
    }

    void setExpectedWorldJoinPopulation(int expectedWorldJoinPopulation) {
        // Any value below -1 collapses to -1, e.g. -3 is stored as -1; setting the current value
        // again leaves the dirty flag alone.
        int value = Math.max(-1, expectedWorldJoinPopulation);
        if (this.expectedWorldJoinPopulation != value) {
            this.expectedWorldJoinPopulation = value;
            this.setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // -1 is saved as an absent key, which load turns back into -1.
        if (this.expectedWorldJoinPopulation >= 0) {
            tag.putInt("ExpectedWorldJoinPopulation", this.expectedWorldJoinPopulation);
        }
        ListTag entries = new ListTag();
        // Each map entry becomes one compound keyed by Body; positions go through asLong so load
        // can restore them with BlockPos.of.
        for (Map.Entry<UUID, GondolaData> entry : this.gondolas.entrySet()) {
            GondolaData data = entry.getValue();
            CompoundTag gondolaTag = new CompoundTag();
            gondolaTag.putUUID("Body", entry.getKey());
            gondolaTag.putLong("FirstWheel", data.firstWheel.asLong());
            gondolaTag.putLong("SecondWheel", data.secondWheel.asLong());
            gondolaTag.putInt("Side", data.side);
            gondolaTag.putDouble("Distance", data.distance);
            gondolaTag.putDouble("BodyPointX", data.bodyPointX);
            gondolaTag.putDouble("BodyPointY", data.bodyPointY);
            gondolaTag.putDouble("BodyPointZ", data.bodyPointZ);
            if (data.holdingPointer != null) {
                gondolaTag.putInt("HoldingChunkX", data.holdingPointer.chunkPos().x);
                gondolaTag.putInt("HoldingChunkZ", data.holdingPointer.chunkPos().z);
                gondolaTag.putShort("HoldingStorageIndex", data.holdingPointer.storageIndex());
                gondolaTag.putShort("HoldingSubLevelIndex", data.holdingPointer.subLevelIndex());
            }
            if (data.preserveSableBody) {
                gondolaTag.putBoolean("PreserveSableBody", true);
            }
            entries.add(gondolaTag);
        }
        tag.put("Gondolas", entries);
        ListTag activeEntries = new ListTag();
        this.activeChunks.forEach((bodyId, chunkLong) -> {
            CompoundTag activeTag = new CompoundTag();
            activeTag.putUUID("Body", bodyId);
            activeTag.putLong("Chunk", chunkLong);
            activeEntries.add(activeTag);
        });
        tag.put("ActiveGondolaChunks", activeEntries);
        return tag;
    }

    /**
     * Immutable record of one gondola; holdingPointer is null when put received null or no holding
     * keys were saved.
     */
    record GondolaData(
            BlockPos firstWheel,
            BlockPos secondWheel,
            int side,
            double distance,
            double bodyPointX,
            double bodyPointY,
            double bodyPointZ,
            GlobalSavedSubLevelPointer holdingPointer,
            boolean preserveSableBody
    ) {
    }
}
