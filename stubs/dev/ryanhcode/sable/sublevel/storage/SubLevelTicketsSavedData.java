// Stand-in for Sable's SubLevelTicketsSavedData (dev.ryanhcode.sable.sublevel.storage): a level's sub-level load tickets as saved data.
package dev.ryanhcode.sable.sublevel.storage;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelTicketInfo;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;

/** Saves the container's tickets; tickets read back wait in {@link #loaded()} until the container takes them (and are saved meanwhile). */
public final class SubLevelTicketsSavedData extends SavedData {
    private final ServerLevel level;
    private final Object2ObjectMap<UUID, SubLevelTicketInfo> loaded = new Object2ObjectOpenHashMap<>();

    private SubLevelTicketsSavedData(ServerLevel level) {
        this.level = level;
    }

    public static SubLevelTicketsSavedData getOrLoad(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new Factory<>(() -> new SubLevelTicketsSavedData(level),
                (tag, registries) -> load(level, tag), DataFixTypes.SAVED_DATA_MAP_DATA), "sable_sub_level_tickets");
    }

    private static SubLevelTicketsSavedData load(ServerLevel level, CompoundTag tag) {
        SubLevelTicketsSavedData data = new SubLevelTicketsSavedData(level);
        ListTag list = tag.getList("tickets", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            data.loaded.put(entry.getUUID("id"), SubLevelTicketInfo.load(entry));
        }
        return data;
    }

    public Object2ObjectMap<UUID, SubLevelTicketInfo> loaded() {
        return loaded;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        Map<UUID, SubLevelTicketInfo> tickets = new LinkedHashMap<>(loaded);
        tickets.putAll(container.getTickets());
        for (Map.Entry<UUID, SubLevelTicketInfo> entry : tickets.entrySet()) {
            CompoundTag ticket = entry.getValue().save();
            ticket.putUUID("id", entry.getKey());
            list.add(ticket);
        }
        tag.put("tickets", list);
        return tag;
    }
}
