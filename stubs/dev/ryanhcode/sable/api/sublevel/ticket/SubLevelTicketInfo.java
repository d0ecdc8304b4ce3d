// Stand-in for Sable's SubLevelTicketInfo (dev.ryanhcode.sable.api.sublevel.ticket): a body's load tickets and where it was last saved.
package dev.ryanhcode.sable.api.sublevel.ticket;

import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Unit;
import net.minecraft.world.level.ChunkPos;

public final class SubLevelTicketInfo {
    private GlobalSavedSubLevelPointer pointer;
    private final Map<SubLevelLoadingTicketType<?>, Set<Object>> tickets = new LinkedHashMap<>();

    public SubLevelTicketInfo(GlobalSavedSubLevelPointer pointer) {
        this.pointer = pointer;
    }

    public GlobalSavedSubLevelPointer getPointer() {
        return pointer;
    }

    public void setPointer(GlobalSavedSubLevelPointer pointer) {
        this.pointer = pointer;
    }

    public <T> void add(SubLevelLoadingTicketType<T> type, T value) {
        tickets.computeIfAbsent(type, key -> new LinkedHashSet<>()).add(value);
    }

    public <T> boolean remove(SubLevelLoadingTicketType<T> type, T value) {
        Set<Object> values = tickets.get(type);
        if (values == null || !values.remove(value)) return false;
        if (values.isEmpty()) tickets.remove(type);
        return true;
    }

    public boolean isEmpty() {
        return tickets.isEmpty();
    }

    /** Only Unit-valued ticket types are saved (the one type here, COMMAND_FORCED, is one). */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (pointer != null) {
            tag.putInt("chunk_x", pointer.chunkPos().x);
            tag.putInt("chunk_z", pointer.chunkPos().z);
            tag.putShort("storage_index", pointer.storageIndex());
            tag.putShort("sub_level_index", pointer.subLevelIndex());
        }
        CompoundTag types = new CompoundTag();
        tickets.forEach((type, values) -> types.putBoolean(type.name(), values.contains(Unit.INSTANCE)));
        tag.put("types", types);
        return tag;
    }

    @SuppressWarnings("unchecked")
    public static SubLevelTicketInfo load(CompoundTag tag) {
        SubLevelTicketInfo info = new SubLevelTicketInfo(!tag.contains("chunk_x") ? null : new GlobalSavedSubLevelPointer(
                new ChunkPos(tag.getInt("chunk_x"), tag.getInt("chunk_z")), tag.getShort("storage_index"), tag.getShort("sub_level_index")));
        CompoundTag types = tag.getCompound("types");
        for (String name : types.getAllKeys()) {
            SubLevelLoadingTicketType<?> type = SubLevelLoadingTicketType.byName(name);
            if (type != null && types.getBoolean(name)) info.add((SubLevelLoadingTicketType<Unit>) type, Unit.INSTANCE);
        }
        return info;
    }
}
