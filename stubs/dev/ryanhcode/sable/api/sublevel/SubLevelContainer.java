// Stand-in for Sable's SubLevelContainer (dev.ryanhcode.sable.api.sublevel): the bodies of one level, found by id or by plot.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();
    private final Map<UUID, SubLevel> byId = new LinkedHashMap<>();
    private final Map<Long, SubLevel> byPlot = new HashMap<>();
    private final List<SubLevelObserver> observers = new CopyOnWriteArrayList<>();

    static {
        Sable.init();
    }

    /** The level's container, made on first use: a ServerSubLevelContainer for a ServerLevel, else a ClientSubLevelContainer. */
    @SuppressWarnings("unchecked")
    public static <T extends SubLevelContainer> T getContainer(Level level) {
        if (level == null) return null;
        synchronized (CONTAINERS) {
            return (T) CONTAINERS.computeIfAbsent(level, key -> key instanceof ServerLevel server
                    ? new ServerSubLevelContainer(server) : new ClientSubLevelContainer(key));
        }
    }

    public abstract Level getLevel();

    /** A snapshot, so callers may remove bodies while walking it. */
    public List<SubLevel> getAllSubLevels() {
        return List.copyOf(byId.values());
    }

    public SubLevel getSubLevel(UUID id) {
        return byId.get(id);
    }

    public SubLevel getSubLevel(int plotX, int plotZ) {
        return byPlot.get(LevelPlot.key(plotX, plotZ));
    }

    /** The body whose plot holds this block column, or null. */
    public SubLevel getSubLevelAt(double x, double z) {
        return byPlot.get(LevelPlot.plotKeyAt(x, z));
    }

    public void addObserver(SubLevelObserver observer) {
        observers.add(observer);
    }

    protected void add(SubLevel subLevel) {
        byId.put(subLevel.getUniqueId(), subLevel);
        byPlot.put(LevelPlot.key(subLevel.getPlot().plotX(), subLevel.getPlot().plotZ()), subLevel);
        observers.forEach(observer -> observer.onSubLevelAdded(subLevel));
    }

    /** Drops the body and tells the observers; false if it was not held here. */
    protected boolean remove(SubLevel subLevel, SubLevelRemovalReason reason) {
        if (subLevel == null || byId.get(subLevel.getUniqueId()) != subLevel) return false;
        byId.remove(subLevel.getUniqueId());
        byPlot.remove(LevelPlot.key(subLevel.getPlot().plotX(), subLevel.getPlot().plotZ()), subLevel);
        subLevel.markRemoved();
        observers.forEach(observer -> observer.onSubLevelRemoved(subLevel, reason));
        return true;
    }
}
