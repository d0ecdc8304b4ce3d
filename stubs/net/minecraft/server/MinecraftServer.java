// Stand-in for Minecraft's MinecraftServer (net.minecraft.server): the integrated server over a save folder, with an
// overworld (more levels can be added), players, ticking, queued tasks and saving. The start drives it:
// start(), tickServer(...) as often as wanted, stop().
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.annotation.Nullable;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Drives its levels and players on the caller's thread. start posts the lifecycle and level-load
 * events, each tickServer call runs one tick, and only the first stop call unloads, saves and
 * posts the stop events.
 */
public class MinecraftServer {
    // Stand-in wiring: the one local client (null = none).
    @Nullable public LocalClient localClient;
    private final Path saveFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final List<TickTask> pendingTasks = new ArrayList<>();
    private int tickCount;
    private boolean running, stopped;

    public MinecraftServer(Path saveFolder) {
        Bootstrap.bootStrap();
        this.saveFolder = saveFolder;
        addLevel(Level.OVERWORLD);
    }

    // Stand-in wiring: adds a level (its files live in <save>/dimensions/<ns>/<path>; the overworld in <save>).
    public ServerLevel addLevel(ResourceKey<Level> key) {
        Path folder = key == Level.OVERWORLD ? saveFolder : saveFolder.resolve("dimensions").resolve(key.location().getNamespace()).resolve(key.location().getPath());
        ServerLevel level = new ServerLevel(this, key, folder);
        levels.put(key, level);
        if (running) NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        return level;
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    @Nullable public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    /**
     * Returns a snapshot here, while the game returns its live map values.
     */
    public Iterable<ServerLevel> getAllLevels() { return List.copyOf(levels.values()); }
    public PlayerList getPlayerList() { return playerList; }
    public GameRules getGameRules() { return gameRules; }
    public RegistryAccess registryAccess() { return RegistryAccess.BUILT_IN; }
    public int getTickCount() { return tickCount; }
    public Path getWorldPath(LevelResource resource) { return saveFolder.resolve(resource.id()).normalize(); }
    public boolean isStopped() { return stopped; }
    @Nullable public ServerPlayer getLocalClientPlayer() { for (ServerPlayer p : playerList.getPlayers()) if (p.isLocalClient()) return p; return null; }

    public void start() {
        // Here LevelEvent.Load follows ServerStartingEvent and no ServerAboutToStartEvent is
        // posted. The game posts ServerAboutToStartEvent, loads its levels, then posts
        // ServerStartingEvent.
        ServerLifecycleHooks.setCurrentServer(this);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        for (ServerLevel level : levels.values()) NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        running = true;
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    // One server tick: ServerTickEvent.Pre, each level (LevelTickEvent around its tick), each player (PlayerTickEvent),
    // ServerTickEvent.Post, then the tasks that are due.
    public void tickServer(BooleanSupplier hasTime) {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTime, this));
        for (ServerLevel level : List.copyOf(levels.values())) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTime, level));
            level.tick(hasTime);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTime, level));
        }
        for (ServerPlayer p : List.copyOf(playerList.getPlayers())) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(p));
            p.setOldPosAndRot();
            p.tickCount++;
            p.tick();
            if (p.getVehicle() != null) p.getVehicle().positionRider(p);
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTime, this));
        runDueTasks();
    }
    public void tickServer() { tickServer(() -> true); }

    // Tasks: tell() queues a TickTask that runs once the tick count reaches its tick; execute() runs at once
    // (this thread is the server thread).
    public void tell(TickTask task) { pendingTasks.add(task); }
    protected void runDueTasks() {
        for (int guard = 0; guard < 10000; guard++) {
            TickTask due = null;
            for (TickTask t : pendingTasks) if (t.getTick() <= tickCount) { due = t; break; }
            if (due == null) return;
            pendingTasks.remove(due);
            due.run();
        }
    }

    // Saves every level (LevelEvent.Save, chunks, saved data).
    public boolean saveAllChunks(boolean suppressLog, boolean flush, boolean force) { for (ServerLevel l : levels.values()) l.save(flush); return true; }
    public void saveAll() { saveAllChunks(true, true, true); }

    // ServerStoppingEvent, players leave, save, ServerStoppedEvent.
    public void stop() {
        if (stopped) return;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        running = false;
        playerList.removeAll();
        saveAll();
        for (ServerLevel level : levels.values()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        stopped = true;
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        if (ServerLifecycleHooks.getCurrentServer() == this) ServerLifecycleHooks.setCurrentServer(null);
    }
}
