// Stand-in for Sable's ServerSubLevelContainer (dev.ryanhcode.sable.api.sublevel): a server level's bodies, plots, tickets, holding storage and physics.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelTicketInfo;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.SubLevelTicketsSavedData;
import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/** allTickets, loadTickets and loadForceLoadedSubLevels are the names landeno's SableTicketLoadMixin targets. */
public class ServerSubLevelContainer extends SubLevelContainer {
    private final ServerLevel level;
    private final Object2ObjectMap<UUID, SubLevelTicketInfo> allTickets = new Object2ObjectOpenHashMap<>();
    private final SubLevelHoldingChunkMap holdingChunkMap = new SubLevelHoldingChunkMap(this);
    private final SubLevelPhysicsSystem physicsSystem = new SubLevelPhysicsSystem(this);
    private int nextPlotX;
    private boolean started;

    public ServerSubLevelContainer(ServerLevel level) {
        this.level = level;
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    public SubLevelHoldingChunkMap getHoldingChunkMap() {
        return holdingChunkMap;
    }

    public SubLevelPhysicsSystem physicsSystem() {
        return physicsSystem;
    }

    public Map<UUID, SubLevelTicketInfo> getTickets() {
        return allTickets;
    }

    /** On the first physics tick: the saved tickets are read and their bodies force-loaded. */
    public void startIfNeeded() {
        if (started) return;
        started = true;
        SubLevelTicketsSavedData saved = SubLevelTicketsSavedData.getOrLoad(level);
        loadTickets(new Object2ObjectOpenHashMap<>(saved.loaded()));
        saved.loaded().clear();
        loadForceLoadedSubLevels();
    }

    public void loadTickets(Object2ObjectMap<UUID, SubLevelTicketInfo> tickets) {
        allTickets.putAll(tickets);
    }

    public void loadForceLoadedSubLevels() {
        for (Map.Entry<UUID, SubLevelTicketInfo> entry : Map.copyOf(allTickets).entrySet()) {
            if (getSubLevel(entry.getKey()) == null && entry.getValue().getPointer() != null) {
                holdingChunkMap.snatchAndLoad(entry.getValue().getPointer(), entry.getKey());
            }
        }
    }

    public <T> boolean removeForceLoadTicket(ServerSubLevel body, SubLevelLoadingTicketType<T> type, T value) {
        SubLevelTicketInfo info = allTickets.get(body.getUniqueId());
        if (info == null || !info.remove(type, value)) return false;
        if (info.isEmpty()) allTickets.remove(body.getUniqueId());
        return true;
    }

    public void updateTicketPointer(UUID id, GlobalSavedSubLevelPointer pointer) {
        SubLevelTicketInfo info = allTickets.get(id);
        if (info != null) info.setPointer(pointer);
    }

    /** A free plot whose centre block stands at the given height. */
    public LevelPlot allocatePlot(int centerY) {
        while (getSubLevel(nextPlotX, 0) != null) nextPlotX++;
        return new LevelPlot(level, nextPlotX++, 0, centerY);
    }

    public ServerSubLevel addSubLevel(ServerSubLevel body) {
        add(body);
        if (clientContainer() instanceof ClientSubLevelContainer mirror) mirror.receive(body);
        return body;
    }

    /** Brings a saved body back; its plot must be free. */
    public ServerSubLevel loadSubLevel(SubLevelData data) {
        var plot = data.fullTag().getCompound("plot");
        if (getSubLevel(plot.getInt("plot_x"), plot.getInt("plot_z")) != null) {
            throw new IllegalStateException("Plot already exists at " + plot.getInt("plot_x") + ", " + plot.getInt("plot_z"));
        }
        return addSubLevel(ServerSubLevel.load(level, data));
    }

    /** Observers hear of it first; a REMOVED body also loses its tickets, its holding storage and the blocks left in its plot. */
    public void removeSubLevel(SubLevel subLevel, SubLevelRemovalReason reason) {
        if (!remove(subLevel, reason)) return;
        if (reason == SubLevelRemovalReason.REMOVED) {
            allTickets.remove(subLevel.getUniqueId());
            holdingChunkMap.forget((ServerSubLevel) subLevel);
            for (BlockPos pos : subLevel.getPlot().blocks()) {
                if (level.getBlockState(pos).isAir()) continue;
                level.removeBlockEntity(pos);
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), SubLevelAssemblyHelper.MOVE_FLAGS);
            }
        }
        if (clientContainer() instanceof ClientSubLevelContainer mirror) mirror.receiveRemoval(subLevel, reason);
    }

    /** Stand-in wiring: the local client's container when it shows this level (the stand-in's network for bodies). */
    public SubLevelContainer clientContainer() {
        MinecraftServer server = level.getServer();
        Level client = server == null || server.localClient == null ? null : server.localClient.level();
        return client != null && client.dimension().equals(level.dimension()) ? getContainer(client) : null;
    }
}
