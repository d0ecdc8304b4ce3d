// Stand-in for Sable's SubLevelData (dev.ryanhcode.sable.sublevel.storage.serialization): a saved body, its id and full tag.
package dev.ryanhcode.sable.sublevel.storage.serialization;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;

/** fullTag holds "uuid", "plot" (plot_x, plot_z, ...), "pose" and, when set, "user_data". */
public record SubLevelData(UUID uuid, CompoundTag fullTag) {
}
