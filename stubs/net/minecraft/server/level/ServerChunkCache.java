// Stand-in for Minecraft's ServerChunkCache (net.minecraft.server.level): chunk access of a server level, with tickets.
// Tickets load the chunks in their radius and are kept (with their expiry) for a run to read.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Adding a region ticket loads its whole square of chunks at once here, while the game loads
 * ticketed chunks over later ticks.
 */
public class ServerChunkCache {
    public final ServerLevel level;
    public final List<Ticket<?>> tickets = new ArrayList<>();

    public record Ticket<T>(TicketType<T> type, ChunkPos pos, int radius, T value, long expiresAt) {}

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    @Nullable public LevelChunk getChunkNow(int x, int z) { return level.getChunkIfLoaded(x, z); }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) { addRegionTicket(type, pos, radius, value, false); }
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value, boolean forceTicks) {
        tickets.removeIf(t -> t.type() == type && t.pos().equals(pos) && t.radius() == radius && type.getComparator().compare(value, cast(t.value())) == 0);
        tickets.add(new Ticket<>(type, pos, radius, value, type.timeout() > 0 ? level.getGameTime() + type.timeout() : Long.MAX_VALUE));
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) level.getChunk(pos.x + dx, pos.z + dz);
    }
    public void tick() { long now = level.getGameTime(); tickets.removeIf(t -> t.expiresAt() <= now); }
    @SuppressWarnings("unchecked") private static <T> T cast(Object o) { return (T) o; }
}
