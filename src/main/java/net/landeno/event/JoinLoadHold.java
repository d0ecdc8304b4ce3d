/*
 * Holds a joining player, by sending JoinHoldPayload true and later false, until the gondolas and
 * sleds around them have settled or a time limit has passed. begin registers a hold only when the
 * player's level has registered gondolas or sleds. tick evaluates held players every
 * CHECK_INTERVAL player ticks and releases them once both managers report settled counters, the
 * chunks around the player are loaded, and the combined fingerprint stays unchanged for
 * EXTRA_STABLE_TICKS game ticks; MAX_HOLD_TICKS caps the hold. Holds are stored in a concurrent
 * map keyed by player UUID and removed on release, logout or server stop.
 */
package net.landeno.event;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.landeno.aeronautics.GondolaConstraintManager;
import net.landeno.aeronautics.TobogganConstraintManager;
import net.landeno.network.JoinHoldPayload;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class JoinLoadHold {
    private static final int CHECK_INTERVAL = 20;
    private static final int EXTRA_STABLE_TICKS = 40;
    private static final int MAX_HOLD_TICKS = 600;
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private JoinLoadHold() {}

    public static void begin(ServerPlayer player) {
        // Without registered gondolas or sleds nothing is stored and the client never receives a
        // hold packet.
        if (!(player.level() instanceof ServerLevel level) || !(GondolaConstraintManager.hasRegisteredGondolas(level) || TobogganConstraintManager.hasRegisteredSleds(level))) return;
        // Start is recorded in level game time, which all later timing compares against.
        STATES.put(player.getUUID(), new State(level.getGameTime()));
        PacketDistributor.sendToPlayer(player, new JoinHoldPayload(true));
    }

    public static void tick(ServerPlayer player) {
        State state = STATES.get(player.getUUID());
        // Evaluated only every 20th player tick; after release the state is null and the player is
        // ignored.
        if (state == null || player.tickCount % CHECK_INTERVAL != 0 || !(player.level() instanceof ServerLevel level)) return;

        long now = level.getGameTime();
        // After 600 game ticks the hold is released whether or not anything has settled.
        if (now - state.start >= MAX_HOLD_TICKS) {
            release(player);
            return;
        }

        int[] gondolas = GondolaConstraintManager.joinSettleState(level);
        int[] sleds = TobogganConstraintManager.joinSettleState(level);
        // Each manager returns a pair of counters; the level counts as settled only when both
        // pairs match and the surrounding chunks are loaded.
        boolean settled = gondolas[0] == gondolas[1] && sleds[0] == sleds[1] && chunksAroundLoaded(level, player);
        // Combined fingerprint of the settle counters; the hold is released once it stays unchanged while settled.
        long signature = ((((long) gondolas[0] * 1009L + gondolas[1]) * 1009L + sleds[0]) * 1009L + sleds[1]);
        // Example: checks at t=0 (sentinel, no match), t=20 (match, stableSince=20), t=40 (20
        // ticks stable) and t=60 (40 ticks, release), so release comes at the earliest 40 ticks
        // after the first matching check.
        if (settled && signature == state.lastSignature) {
            if (state.stableSince < 0L) state.stableSince = now;
            if (now - state.stableSince >= EXTRA_STABLE_TICKS) release(player);
            return;
        }

        // Any change or any unsettled check restarts the stability window.
        state.lastSignature = signature;
        state.stableSince = -1L;
    }

    public static void forget(ServerPlayer player) {
        STATES.remove(player.getUUID());
    }

    public static void clear() {
        STATES.clear();
    }

    private static void release(ServerPlayer player) {
        STATES.remove(player.getUUID());
        PacketDistributor.sendToPlayer(player, new JoinHoldPayload(false));
    }

    private static boolean chunksAroundLoaded(ServerLevel level, ServerPlayer player) {
        int view = level.getServer().getPlayerList().getViewDistance();
        // Radius is the view distance minus one, clamped to 3..12; view 10 gives 9, a 19x19 chunk
        // square, and view 2 gives 3.
        int radius = Math.max(3, Math.min(12, view - 1));
        int centerX = player.chunkPosition().x;
        int centerZ = player.chunkPosition().z;
        ServerChunkCache source = level.getChunkSource();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // getChunkNow returns null for a chunk that is not fully loaded and does not load
                // it, so this only observes loading progress.
                if (source.getChunkNow(centerX + dx, centerZ + dz) == null) return false;
            }
        }
        return true;
    }

    private static final class State {
        private final long start;
        /**
         * Long.MIN_VALUE keeps the first check from ever counting as stable.
         */
        private long lastSignature = Long.MIN_VALUE;
        private long stableSince = -1L;

        private State(long start) {
            this.start = start;
        }
    }
}
