/*
 * Forwards server lifecycle, chunk, block-break, physics-tick and player events to the gondola and
 * toboggan constraint managers and to JoinLoadHold. A world-wide restore runs once per server run,
 * on the first login after start; restoreQueued guards it and is reset on both start and stop.
 * Player ticks drive staggered checks: sled restore checks every tick, nearby gondola checks every
 * 20 ticks, population snapshots every 40 and a general gondola restore check every 100. On
 * stopping, both managers enter shutdown mode, a watchdog thread starts, and each level's gondolas
 * and sleds are prepared for exit. On stopped, the watchdog is stood down and all in-memory state
 * is cleared.
 */
package net.landeno.event;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.neoforge.event.ForgeSablePostPhysicsTickEvent;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;

import java.util.Map;

import net.landeno.aeronautics.GondolaConstraintManager;
import net.landeno.aeronautics.TobogganConstraintManager;
import net.landeno.block.ModBlocks;
import net.landeno.block.TobogganTrackSavedData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.slf4j.Logger;

@EventBusSubscriber(modid = "landeno")
public final class GondolaPersistenceEvents {
    private static final Logger LOGGER = LogUtils.getLogger();

    // Logs relevant thread stacks if the server has not finished stopping after 30s and again after 90s.
    private static void startShutdownWatchdog() {
        // Reset before the thread starts, so a flag left true by an earlier stop cannot silence
        // this watchdog.
        shutdownCompleted = false;
        Thread watchdog = new Thread(() -> {
            // Sleeps are consecutive, so the dumps fall 30s and 90s (30 + 60) after stopping
            // began.
            long[] delays = {30000L, 60000L};
            for (long delay : delays) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException interrupted) {
                    // An interrupt ends the watchdog without dumping.
                    return;
                }
                // Checked after each sleep; once onServerStopped has set the flag, no further dump
                // is written.
                if (shutdownCompleted) return;
                StringBuilder dump = new StringBuilder("Landeno shutdown watchdog: server still stopping; thread stacks:");
                for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                    String name = entry.getKey().getName();
                    // Only threads whose names contain one of these substrings are dumped, each
                    // cut to its top 25 frames so the log entry stays bounded.
                    if (name.contains("Server thread") || name.contains("Render thread") || name.contains("Worker") || name.contains("Sable") || name.contains("IO")) {
                        dump.append("\n  ").append(name).append(" [").append(entry.getKey().getState()).append("]");
                        StackTraceElement[] stack = entry.getValue();
                        for (int i = 0; i < Math.min(stack.length, 25); i++) dump.append("\n      at ").append(stack[i]);
                    }
                }
                LOGGER.error(dump.toString());
            }
        }, "Landeno-shutdown-watchdog");
        // As a daemon, the watchdog never keeps the JVM alive after the server has exited.
        watchdog.setDaemon(true);
        watchdog.start();
    }
    /**
     * Volatile because it is written on the server thread by onServerStopped and read on the
     * watchdog thread.
     */
    private static volatile boolean shutdownCompleted;

    /**
     * True once the world-wide restore has been started for the current server run; later logins
     * then skip it.
     */
    private static boolean restoreQueued;

    private GondolaPersistenceEvents() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Cleared so that every server start queues a fresh restore on its first login.
        restoreQueued = false;
        GondolaConstraintManager.onServerStarted(event.getServer());
        TobogganConstraintManager.onServerStarted(event.getServer());
    }



    @SubscribeEvent
    public static void onLevelSave(LevelEvent.Save event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Runs on every level save, not only at shutdown, so gondola state is prepared before
            // each save.
            GondolaConstraintManager.prepareGondolasForWorldSave(level);
        }
    }

    @SubscribeEvent
    public static void onGondolaHangerBroken(BlockEvent.BreakEvent event) {
        // Only server-side breaks of the gondola block count; immutable() fixes the position
        // before it is handed on.
        if (event.getLevel() instanceof ServerLevel level && event.getState().is(ModBlocks.GONDOLA.get())) {
            GondolaConstraintManager.discardGondolaRecoveryAfterManualHangerBreak(level, event.getPos().immutable());
        }
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) {
            GondolaConstraintManager.onChunkLoaded(level, event.getChunk());
            ChunkPos chunk = event.getChunk().getPos();
            // Each sled that the saved data records as parked in the just-loaded chunk is restored
            // at its stored position.
            for (Map.Entry<BlockPos, TobogganTrackSavedData.ParkedSled> entry : TobogganTrackSavedData.get(level).parkedSledsInChunk(chunk.x, chunk.z)) TobogganConstraintManager.restoreParkedSled(level, entry.getKey());
        }
    }

    @SubscribeEvent
    public static void onSablePrePhysics(ForgeSablePrePhysicsTickEvent event) {
        // Toboggans are handled before gondolas in each pre-physics tick.
        TobogganConstraintManager.onPrePhysicsTick(event.getPhysicsSystem());
        GondolaConstraintManager.onPrePhysicsTick(event.getPhysicsSystem());
    }

    @SubscribeEvent
    public static void onSablePostPhysics(ForgeSablePostPhysicsTickEvent event) {
        // After physics, only sled seats are updated; gondolas have no post-physics step here.
        TobogganConstraintManager.updateSeatsAfterPhysics(event.getPhysicsSystem().getLevel());
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Track sync and the join hold apply to every login, before the once-only restore check
        // below.
        syncTobogganTrackData(event.getEntity());
        if (event.getEntity() instanceof ServerPlayer joiner) JoinLoadHold.begin(joiner);
        if (restoreQueued) return;

        MinecraftServer server = event.getEntity().getServer();
        if (server == null) return;

        // Set before the restore work begins, so a second login cannot start it again.
        restoreQueued = true;
        if (event.getEntity().getServer() != null) TobogganConstraintManager.onPlayerLoggedIn(event.getEntity().getServer());
        // For every level, the restore and population guards are begun before restoreGondolas
        // runs.
        for (ServerLevel level : server.getAllLevels()) {
            GondolaConstraintManager.beginWorldJoinRestore(level);
            GondolaConstraintManager.beginWorldJoinPopulationGuard(level);
            TobogganConstraintManager.beginWorldJoinRestore(level);
            GondolaConstraintManager.restoreGondolas(level);
        }
    }


    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the player's hold state so a player who leaves mid-hold leaves no entry behind.
        if (event.getEntity() instanceof ServerPlayer loggedOut) JoinLoadHold.forget(loggedOut);
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // The player is now in a new level, so that level's track data is sent.
        syncTobogganTrackData(event.getEntity());
    }

    private static void syncTobogganTrackData(Entity entity) {
        if (entity instanceof ServerPlayer player && player.level() instanceof ServerLevel level) {
            TobogganTrackSavedData.get(level).syncTo(player, level);
        }
    }


    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Called every tick; JoinLoadHold.tick throttles itself and ignores players it is not
        // holding.
        if (event.getEntity() instanceof ServerPlayer waiting) JoinLoadHold.tick(waiting);
        if (event.getEntity() instanceof ServerPlayer player && player.level() instanceof ServerLevel level) {
            TobogganConstraintManager.requestParkedSledRestoreCheck(level);
            // Intervals use each player's own tickCount, so with several players in one level
            // these checks are requested once per player per interval.
            if (player.tickCount % 20 == 0) GondolaConstraintManager.requestNearbyStaticGondolaRestoreCheck(level);
            if (player.tickCount % 40 == 0) GondolaConstraintManager.rememberGondolaPopulationDuringPlay(level);
        }
        // Restore checks are requested only on every 100th tick of the player.
        if (event.getEntity().tickCount % 100 != 0) return;

        if (event.getEntity().level() instanceof ServerLevel level) {
            GondolaConstraintManager.requestRestoreCheck(level);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Shutdown mode is entered before any level is converted, so managers stop tickets,
        // drivers and scheduled tasks first.
        GondolaConstraintManager.beginShutdown();
        TobogganConstraintManager.beginShutdown();
        LOGGER.info("Landeno shutdown mode enabled: tickets, drivers and scheduled tasks are stopped.");
        startShutdownWatchdog();
        for (ServerLevel level : event.getServer().getAllLevels()) {
            // The population is captured before gondolas are converted to static, so the snapshot
            // reflects the live state.
            GondolaConstraintManager.captureGondolaPopulationBeforeWorldExit(level);
            GondolaConstraintManager.convertGondolasToStaticForWorldExit(level);
            TobogganConstraintManager.prepareSledsForWorldSave(level);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Stops any pending watchdog dump.
        shutdownCompleted = true;
        LOGGER.info("Landeno: server stopped, shutdown completed.");
        // Cleared so the next server start begins with no queued restore, held players or active
        // gondolas and sleds.
        restoreQueued = false;
        JoinLoadHold.clear();
        GondolaConstraintManager.clearActiveGondolas();
        TobogganConstraintManager.clearActiveSleds();
    }
}
