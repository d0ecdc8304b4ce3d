/*
 * Checks TobogganConstraintManager in two ways. First, pure calls build a TrackPath from anchor
 * positions and step a sled with advance, given its distance along the track, its speed, its brake
 * percent and two lift values. Second, a server round trip places a sled on a three-point chain.
 * Stopping the server parks the sled into TobogganTrackSavedData with its brake, and starting
 * again on the same folder then joining a player assembles it back.
 */
package net.landeno.aeronautics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.landeno.block.ModBlocks;
import net.landeno.block.TobogganTrack;
import net.landeno.block.TobogganTrackSavedData;
import net.landeno.entity.SledSeatEntity;
import net.landeno.start.LandenoBoot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules a sled rests on: its brake, its motion along a track, parking and restoring. */
class TobogganConstraintManagerTest {
    /**
     * Each anchor is 5 blocks lower and 10 blocks further along z than the one before, so TOP,
     * MIDDLE, BOTTOM in that order runs downhill and the reverse order runs uphill.
     */
    private static final BlockPos TOP = new BlockPos(0, 80, 0);
    private static final BlockPos MIDDLE = new BlockPos(0, 75, 10);
    private static final BlockPos BOTTOM = new BlockPos(0, 70, 20);

    /**
     * Anchors are packed to longs in the given order, and each call draws a new random track id.
     */
    private static TobogganTrack.TrackPath path(boolean closed, BlockPos... anchors) {
        return TobogganTrack.create(UUID.randomUUID(), java.util.Arrays.stream(anchors).map(BlockPos::asLong).toList(), closed);
    }

    @Test
    void brakePercentIsClampedToZeroToHundred() {
        assertEquals(0, TobogganConstraintManager.normalizeBrakePercent(-20));
        assertEquals(50, TobogganConstraintManager.normalizeBrakePercent(50));
        assertEquals(100, TobogganConstraintManager.normalizeBrakePercent(250));
    }

    @Nested
    class Motion {
        private final TobogganTrack.TrackPath downhill = path(false, TOP, MIDDLE, BOTTOM);

        @Test
        void releasedSledRunsDownhillAndFullBrakeHoldsIt() {
            // Starting at distance 1 from rest with no brake, the slope alone gives a positive
            // speed and moves the sled past 1.
            TobogganConstraintManager.Motion released = TobogganConstraintManager.advance(downhill, 1.0D, 0.0D, 0, 0.0D, 0.0D);
            assertTrue(released.speed() > 0.0D && released.distance() > 1.0D, "speed " + released.speed());
            // A brake of 100 keeps a resting sled at speed 0 and leaves its distance at exactly 1.
            TobogganConstraintManager.Motion braked = TobogganConstraintManager.advance(downhill, 1.0D, 0.0D, 100, 0.0D, 0.0D);
            assertEquals(0.0D, braked.speed());
            assertEquals(1.0D, braked.distance());
        }

        @Test
        void chainLiftPullsUphillAndAStoppedChainHoldsTheSled() {
            TobogganTrack.TrackPath uphill = path(false, BOTTOM, MIDDLE, TOP);
            // A lift speed of 64 gives 0.125 per step.
            double chain = TobogganConstraintManager.chainLiftSpeed(64.0F);
            assertEquals(0.125D, chain, 1.0E-9D);
            // With the fifth argument at 1 and a chain speed, the sled moves at exactly the chain
            // speed and advances one step of it: 2.0 + 0.125 = 2.125.
            TobogganConstraintManager.Motion pulled = TobogganConstraintManager.advance(uphill, 2.0D, 0.0D, 0, 1.0D, chain);
            assertEquals(chain, pulled.speed(), 1.0E-9D);
            assertEquals(2.0D + chain, pulled.distance(), 1.0E-9D);
            assertTrue(pulled.chainLiftActive());
            // The same call with chain speed 0 holds the sled still and reports the lift as not
            // active.
            TobogganConstraintManager.Motion held = TobogganConstraintManager.advance(uphill, 2.0D, 0.0D, 0, 1.0D, 0.0D);
            assertEquals(0.0D, held.speed());
            assertFalse(held.chainLiftActive());
            // With the fifth argument at 0, nothing holds the sled on the uphill slope, so it
            // gains a negative speed.
            assertTrue(TobogganConstraintManager.advance(uphill, 2.0D, 0.0D, 0, 0.0D, 0.0D).speed() < 0.0D, "rolls back off the lift");
        }

        @Test
        void closedLoopWrapsAndAnOpenTrackStopsAtItsEnd() {
            BlockPos[] square = {new BlockPos(0, 64, 0), new BlockPos(20, 64, 0), new BlockPos(20, 64, 20), new BlockPos(0, 64, 20)};
            TobogganTrack.TrackPath loop = path(true, square);
            // Starting 0.1 before the end of the closed loop at speed 0.3, the sled must come out
            // just past zero, between 0 and 0.3, and keep moving forward.
            TobogganConstraintManager.Motion wrapped = TobogganConstraintManager.advance(loop, loop.length() - 0.1D, 0.3D, 0, 0.0D, 0.0D);
            assertTrue(wrapped.distance() > 0.0D && wrapped.distance() < 0.3D, "distance " + wrapped.distance());
            assertTrue(wrapped.speed() > 0.0D);
            TobogganTrack.TrackPath open = path(false, square);
            // The same start on the open track is clamped to the track's length, and its speed
            // drops to 0.
            TobogganConstraintManager.Motion stopped = TobogganConstraintManager.advance(open, open.length() - 0.1D, 0.3D, 0, 0.0D, 0.0D);
            assertEquals(open.length(), stopped.distance());
            assertEquals(0.0D, stopped.speed());
        }
    }

    /** A placed sled is parked into the saved data when the server stops and assembled again on join. */
    @Test
    void sledIsParkedOnStopAndRestoredOnJoin(@TempDir Path folder) {
        MinecraftServer server = LandenoBoot.startServer(folder);
        ServerPlayer player = LandenoBoot.joinClient(server, "Rider");
        ServerLevel level = server.overworld();
        TobogganTrackSavedData data = TobogganTrackSavedData.get(level);
        // Builds the track in saved data as TOP, then MIDDLE, then BOTTOM, which is the downhill
        // order.
        UUID track = data.createChain(TOP.asLong());
        data.appendPoint(track, MIDDLE.asLong());
        data.appendPoint(track, BOTTOM.asLong());
        // The parked record checked below reports a legacy model for this sled.
        assertTrue(TobogganConstraintManager.placeSled(level, player, TOP, true));
        // Fails if no live seat was spawned in the search box.
        SledSeatEntity seat = seats(level).getFirst();
        assertNotNull(seat.getBodyId());
        // The rider's brake reaches the sled through the seat and is kept by the parked record.
        seat.setBrakePercent(50);
        LandenoBoot.tick(server, 5);
        // Five ticks after placing, the settle state reads {1, 1}; the same value is expected
        // after the restore.
        assertArrayEquals(new int[]{1, 1}, TobogganConstraintManager.joinSettleState(level));
        LandenoBoot.stopServer(server);

        // Reads the data object fetched before the stop, so these checks show that parking wrote
        // into that same object. The sled is recorded with its track and brake, no chunk stays
        // marked active, and a rodelbahn block stands at the parked position.
        List<Map.Entry<BlockPos, TobogganTrackSavedData.ParkedSled>> parked = data.parkedSleds();
        assertEquals(1, parked.size());
        BlockPos parkedPos = parked.getFirst().getKey();
        TobogganTrackSavedData.ParkedSled sled = parked.getFirst().getValue();
        assertEquals(track, sled.trackId());
        assertEquals(50, sled.brakePercent());
        assertTrue(sled.legacyModel());
        assertTrue(data.activeSledChunks().isEmpty());
        assertTrue(level.getBlockState(parkedPos).is(ModBlocks.RODELBAHN.get()));

        // Starting on the same folder loads the saved data, and the parked record compares equal
        // to the one written at the stop.
        MinecraftServer restarted = LandenoBoot.startServer(folder);
        ServerLevel reloaded = restarted.overworld();
        TobogganTrackSavedData reloadedData = TobogganTrackSavedData.get(reloaded);
        assertEquals(sled, reloadedData.getParkedSled(parkedPos));
        // The loaded world already knows of a sled before any player joins.
        assertTrue(TobogganConstraintManager.hasRegisteredSleds(reloaded));
        LandenoBoot.joinClient(restarted, "Rider");
        // Within 60 ticks of the join, the parked record is removed and one seat comes back with
        // brake 50. The active chunk map is then keyed by that seat's body id.
        LandenoBoot.tick(restarted, 60);
        assertNull(reloadedData.getParkedSled(parkedPos));
        List<SledSeatEntity> restoredSeats = seats(reloaded);
        assertEquals(1, restoredSeats.size());
        assertEquals(50, restoredSeats.getFirst().getBrakePercent());
        assertEquals(restoredSeats.getFirst().getBodyId(), reloadedData.activeSledChunks().keySet().iterator().next());
        assertArrayEquals(new int[]{1, 1}, TobogganConstraintManager.joinSettleState(reloaded));
        LandenoBoot.stopServer(restarted);
    }

    /**
     * Searches a box 128 blocks wide and 256 high around the origin, which holds every position
     * used here. Removed seats are filtered out, so a parked or replaced seat is not counted.
     */
    private static List<SledSeatEntity> seats(ServerLevel level) {
        return level.getEntitiesOfClass(SledSeatEntity.class, new AABB(-64, 0, -64, 64, 256, 64), seat -> !seat.isRemoved());
    }
}
