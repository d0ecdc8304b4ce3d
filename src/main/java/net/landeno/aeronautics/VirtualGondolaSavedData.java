/*
 * Persists virtual gondolas for one server level in its saved-data storage as two maps from UUID
 * to the same record type: the main gondola set and a set of active cabin checkpoints. Each record
 * holds its wheel positions, an anchor distance with the speed and game tick it was taken at,
 * support positions, station lengths, and the cabin as block offsets with raw state and
 * block-entity tags. Position over time is derived instead of stored each tick: distanceAt
 * extrapolates from the anchor and atTimeWithSpeed creates a new anchor. Both maps are written
 * through saveEntries and read back with the same key layout.
 */
package net.landeno.aeronautics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.landeno.block.GondolaTrack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class VirtualGondolaSavedData extends SavedData {
    /**
     * Key under which the level's data storage files this data; changing it would leave previously
     * saved data unread.
     */
    private static final String DATA_NAME = "landeno_virtual_gondolas";

    private final Map<UUID, VirtualGondolaData> gondolas = new HashMap<>();
    /**
     * Changes to one map never touch the other, and each is saved under its own list key.
     */
    private final Map<UUID, VirtualGondolaData> activeCabinCheckpoints = new HashMap<>();

    private VirtualGondolaSavedData() {
    }

    /**
     * Returns the level's cached instance, loading it from stored NBT on first access or creating
     * it empty; the null data-fix type means no datafixer runs.
     */
    static VirtualGondolaSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(VirtualGondolaSavedData::new, VirtualGondolaSavedData::load, null),
                DATA_NAME
        );
    }

    static VirtualGondolaSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        VirtualGondolaSavedData data = new VirtualGondolaSavedData();
        ListTag entries = tag.getList("Gondolas", Tag.TAG_COMPOUND);
        for (Tag entryTag : entries) {
            // Entries without an Id UUID are skipped.
            if (!(entryTag instanceof CompoundTag entry) || !entry.hasUUID("Id")) {
                continue;
            }

            List<BlockPos> supports = new ArrayList<>();
            for (long support : entry.getLongArray("Supports")) {
                supports.add(BlockPos.of(support));
            }
            List<CabinBlock> cabin = new ArrayList<>();
            ListTag cabinEntries = entry.getList("Cabin", Tag.TAG_COMPOUND);
            for (Tag blockTag : cabinEntries) {
                // Cabin blocks lacking a State tag are dropped; State and BlockEntity are copied
                // so the record shares no tag objects with the loaded NBT.
                if (blockTag instanceof CompoundTag block && block.contains("State")) {
                    cabin.add(new CabinBlock(
                            BlockPos.of(block.getLong("Offset")),
                            block.getCompound("State").copy(),
                            block.contains("BlockEntity") ? block.getCompound("BlockEntity").copy() : null
                    ));
                }
            }
            // A gondola whose cabin ends up empty is discarded, so every loaded record has at
            // least one cabin block.
            if (cabin.isEmpty()) {
                continue;
            }

            // List.copyOf makes the stored lists immutable; missing scalar keys read as zero.
            data.gondolas.put(
                    entry.getUUID("Id"),
                    new VirtualGondolaData(
                            BlockPos.of(entry.getLong("FirstWheel")),
                            BlockPos.of(entry.getLong("SecondWheel")),
                            entry.getInt("Side"),
                            entry.getDouble("Distance"),
                            entry.getFloat("Speed"),
                            entry.getLong("MotionTick"),
                            List.copyOf(supports),
                            entry.getDouble("FirstStationLength"),
                            entry.getDouble("SecondStationLength"),
                            List.copyOf(cabin)
                    )
            );
        }
        // Checkpoints go through loadEntries, which applies the same Id, State and empty-cabin
        // rules as the loop above.
        loadEntries(tag.getList("ActiveCabinCheckpoints", Tag.TAG_COMPOUND), data.activeCabinCheckpoints);
        return data;
    }

    /**
     * Fills destination from the layout written by saveEntries; invalid entries are skipped
     * silently, not reported.
     */
    private static void loadEntries(ListTag entries, Map<UUID, VirtualGondolaData> destination) {
        for (Tag entryTag : entries) {
            if (!(entryTag instanceof CompoundTag entry) || !entry.hasUUID("Id")) {
                continue;
            }

            List<BlockPos> supports = new ArrayList<>();
            for (long support : entry.getLongArray("Supports")) {
                supports.add(BlockPos.of(support));
            }
            List<CabinBlock> cabin = new ArrayList<>();
            ListTag cabinEntries = entry.getList("Cabin", Tag.TAG_COMPOUND);
            for (Tag blockTag : cabinEntries) {
                if (blockTag instanceof CompoundTag block && block.contains("State")) {
                    cabin.add(new CabinBlock(
                            BlockPos.of(block.getLong("Offset")),
                            block.getCompound("State").copy(),
                            block.contains("BlockEntity") ? block.getCompound("BlockEntity").copy() : null
                    ));
                }
            }
            if (cabin.isEmpty()) {
                continue;
            }

            destination.put(
                    entry.getUUID("Id"),
                    new VirtualGondolaData(
                            BlockPos.of(entry.getLong("FirstWheel")),
                            BlockPos.of(entry.getLong("SecondWheel")),
                            entry.getInt("Side"),
                            entry.getDouble("Distance"),
                            entry.getFloat("Speed"),
                            entry.getLong("MotionTick"),
                            List.copyOf(supports),
                            entry.getDouble("FirstStationLength"),
                            entry.getDouble("SecondStationLength"),
                            List.copyOf(cabin)
                    )
            );
        }
    }

    Map<UUID, VirtualGondolaData> entries() {
        // Unmodifiable snapshot of the main gondola map.
        return Map.copyOf(this.gondolas);
    }

    Map<UUID, VirtualGondolaData> checkpointEntries() {
        // Unmodifiable snapshot of the checkpoint map.
        return Map.copyOf(this.activeCabinCheckpoints);
    }

    void put(UUID id, VirtualGondolaData data) {
        // Replaces any record with the same id and always marks dirty, even when the new data
        // equals the old.
        this.gondolas.put(id, data);
        this.setDirty();
    }

    void remove(UUID id) {
        // Marks dirty only when a record was actually removed.
        if (this.gondolas.remove(id) != null) {
            this.setDirty();
        }
    }

    void putCheckpoint(UUID id, VirtualGondolaData data) {
        this.activeCabinCheckpoints.put(id, data);
        this.setDirty();
    }

    void removeCheckpoint(UUID id) {
        if (this.activeCabinCheckpoints.remove(id) != null) {
            this.setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Both maps share saveEntries, so their layout matches what load and loadEntries read.
        tag.put("Gondolas", saveEntries(this.gondolas));
        tag.put("ActiveCabinCheckpoints", saveEntries(this.activeCabinCheckpoints));
        return tag;
    }

    private static ListTag saveEntries(Map<UUID, VirtualGondolaData> source) {
        ListTag entries = new ListTag();
        for (Map.Entry<UUID, VirtualGondolaData> entry : source.entrySet()) {
            VirtualGondolaData data = entry.getValue();
            CompoundTag gondolaTag = new CompoundTag();
            gondolaTag.putUUID("Id", entry.getKey());
            gondolaTag.putLong("FirstWheel", data.firstWheel.asLong());
            gondolaTag.putLong("SecondWheel", data.secondWheel.asLong());
            gondolaTag.putInt("Side", data.side);
            gondolaTag.putDouble("Distance", data.distance);
            gondolaTag.putFloat("Speed", data.speed);
            gondolaTag.putLong("MotionTick", data.motionTick);
            // Supports are packed into a long array via BlockPos.asLong, the inverse of the
            // BlockPos.of loop in load.
            gondolaTag.putLongArray("Supports", data.supports.stream().mapToLong(BlockPos::asLong).toArray());
            gondolaTag.putDouble("FirstStationLength", data.firstStationLength);
            gondolaTag.putDouble("SecondStationLength", data.secondStationLength);
            ListTag cabin = new ListTag();
            for (CabinBlock block : data.cabin) {
                CompoundTag blockTag = new CompoundTag();
                blockTag.putLong("Offset", block.offset.asLong());
                // The copy keeps the saved tag independent of the record's tag, so later edits to
                // either do not leak into the other.
                blockTag.put("State", block.state.copy());
                // BlockEntity is optional; load reads it back as null when the key is absent.
                if (block.blockEntity != null) {
                    blockTag.put("BlockEntity", block.blockEntity.copy());
                }
                cabin.add(blockTag);
            }
            gondolaTag.put("Cabin", cabin);
            entries.add(gondolaTag);
        }
        return entries;
    }

    /**
     * Motion is stored as an anchor: distance at game tick motionTick, moving at speed from that
     * tick on.
     */
    record VirtualGondolaData(
            BlockPos firstWheel,
            BlockPos secondWheel,
            int side,
            double distance,
            float speed,
            long motionTick,
            List<BlockPos> supports,
            double firstStationLength,
            double secondStationLength,
            List<CabinBlock> cabin
    ) {
        double distanceAt(long gameTime) {
            // Negative elapsed time is clamped to zero, so a gameTime before motionTick returns
            // the anchor distance unchanged. Example: distance 10, motionTick 100, gameTime 120
            // gives elapsed 20; if signedMovementPerTick returned 0.5, the result is 10 + 0.5 * 20
            // = 20.
            long elapsed = Math.max(0L, gameTime - this.motionTick);
            return this.distance + GondolaTrack.signedMovementPerTick(this.speed) * elapsed;
        }

        /**
         * Re-anchors at gameTime: the distance reached so far becomes the new anchor and the new
         * speed applies only from then on, keeping distance continuous across a speed change. All
         * other fields, including both lists, are reused as they are.
         */
        VirtualGondolaData atTimeWithSpeed(long gameTime, float speed) {
            return new VirtualGondolaData(
                    this.firstWheel,
                    this.secondWheel,
                    this.side,
                    this.distanceAt(gameTime),
                    speed,
                    gameTime,
                    this.supports,
                    this.firstStationLength,
                    this.secondStationLength,
                    this.cabin
            );
        }
    }

    /**
     * state and blockEntity are raw NBT; blockEntity is null when no BlockEntity tag was stored.
     */
    record CabinBlock(BlockPos offset, CompoundTag state, CompoundTag blockEntity) {
    }
}
