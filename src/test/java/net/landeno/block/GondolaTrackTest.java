/*
 * Checks GondolaTrack's static route geometry between two wheels. The route is a closed loop that
 * runs out along one side of the wheels and back along the other, with a half-turn at each wheel.
 * The shared walker assertClosedArcLengthLoop samples pointAt along the loop;
 * LinkedCablewayTrackTest also uses it. The other tests cover tangents, station classification,
 * mapping a point back to a distance, supports, sag and wheel speed. Sag is stored per wheel pair
 * inside GondolaTrack, so the sag test clears its pair in finally.
 */
package net.landeno.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Cable route geometry: the loop every gondola, sensor and renderer walks. */
class GondolaTrackTest {
    private static final BlockPos FIRST = new BlockPos(0, 64, 0);
    private static final BlockPos SECOND = new BlockPos(30, 64, 0);
    /**
     * Sampling interval in blocks for the loop walk.
     */
    private static final double STEP = 0.05D;

    /** Walks the whole loop: each step moves about STEP, the chords add up to the length, it closes. */
    static void assertClosedArcLengthLoop(java.util.function.DoubleFunction<Vec3> point, double total) {
        double walked = 0.0D;
        Vec3 previous = point.apply(0.0D);
        // The last sample is clamped to total. For example, a total of 10.02 takes 201 steps, and
        // the last one samples min(10.02, 10.05) = 10.02.
        int steps = (int) Math.ceil(total / STEP);
        for (int i = 1; i <= steps; i++) {
            Vec3 next = point.apply(Math.min(total, i * STEP));
            double chord = next.distanceTo(previous);
            // A chord above 1.5 steps shows that the curve jumps instead of moving smoothly with
            // distance.
            assertTrue(chord <= STEP * 1.5D + 1.0E-6D, "jump of " + chord + " at " + i * STEP);
            walked += chord;
            previous = next;
        }
        // Chords cut across curves and so come out slightly short of the true length; a 1%
        // tolerance allows for that.
        assertEquals(total, walked, total * 0.01D, "loop length");
        assertTrue(point.apply(total).distanceTo(point.apply(0.0D)) < 1.0E-3D, "loop closes");
    }

    @Test
    void flatRouteIsOneClosedLoopWithStationsAtBothWheels() {
        double total = GondolaTrack.totalLength(FIRST, SECOND);
        // The loop is longer than both straight spans together because the half-turns at the two
        // wheels add to it.
        assertTrue(total > 2 * GondolaTrack.straightLength(FIRST, SECOND));
        assertClosedArcLengthLoop(d -> GondolaTrack.pointAt(FIRST, SECOND, 1, d), total);

        // Out along +x, back along -x, on opposite sides of the wheels.
        Vec3 out = GondolaTrack.tangentAt(FIRST, SECOND, 1, total * 0.25D);
        Vec3 back = GondolaTrack.tangentAt(FIRST, SECOND, 1, total * 0.75D);
        assertEquals(1.0D, out.x, 1.0E-6D);
        assertEquals(-1.0D, back.x, 1.0E-6D);
        double outZ = GondolaTrack.pointAt(FIRST, SECOND, 1, total * 0.25D).z;
        double backZ = GondolaTrack.pointAt(FIRST, SECOND, 1, total * 0.75D).z;
        // The outbound and return cables are 2 × SIDE_OFFSET apart in z, one on each side of the
        // wheel line.
        assertEquals(2 * GondolaTrack.SIDE_OFFSET, Math.abs(outZ - backZ), 1.0E-6D);

        double half = total / 2.0D;
        // stationLocation classifies a loop distance. The two points half a block either side of
        // the loop's zero point both belong to the first wheel, but differ in cable and in the
        // final flag.
        GondolaTrack.StationLocation start = GondolaTrack.stationLocation(FIRST, SECOND, 0.5D, 2.0D, 2.0D);
        GondolaTrack.StationLocation middle = GondolaTrack.stationLocation(FIRST, SECOND, total * 0.25D, 2.0D, 2.0D);
        GondolaTrack.StationLocation turn = GondolaTrack.stationLocation(FIRST, SECOND, half, 2.0D, 2.0D);
        GondolaTrack.StationLocation end = GondolaTrack.stationLocation(FIRST, SECOND, total - 0.5D, 2.0D, 2.0D);
        assertEquals(new GondolaTrack.StationLocation(GondolaTrack.StationLocation.FIRST_WHEEL,
                GondolaTrack.OUTBOUND_CABLE, false), start);
        assertFalse(middle.inStation());
        assertEquals(GondolaTrack.StationLocation.SECOND_WHEEL, turn.wheel());
        assertTrue(turn.onWheelCurve());
        assertEquals(new GondolaTrack.StationLocation(GondolaTrack.StationLocation.FIRST_WHEEL,
                GondolaTrack.RETURN_CABLE, true), end);
        assertTrue(GondolaTrack.isOnWheelCurve(FIRST, SECOND, half));
        assertFalse(GondolaTrack.isOnWheelCurve(FIRST, SECOND, total * 0.25D));

        // A point beside the cable maps back to its distance along the loop.
        Vec3 quarter = GondolaTrack.pointAt(FIRST, SECOND, 1, total * 0.3D);
        // A point lifted 0.2 above the cable must map back to within 0.3 of its distance along the
        // loop.
        assertEquals(total * 0.3D, GondolaTrack.nearestDistance(FIRST, SECOND, 1, quarter.add(0, 0.2, 0)), 0.3D);
        // The gondola's block is the block containing the cable point raised by
        // GONDOLA_HEIGHT_OFFSET.
        assertEquals(BlockPos.containing(quarter.x, quarter.y + GondolaTrack.GONDOLA_HEIGHT_OFFSET, quarter.z),
                GondolaTrack.gondolaPosition(FIRST, SECOND, 1, total * 0.3D));
    }

    @Test
    void inclinedRouteClimbsBetweenTheWheels() {
        // The second wheel is 16 blocks higher over a 30-block run. A straight climb of that slope
        // has a tangent of about (0.88, 0.47), inside both bounds asserted below.
        BlockPos high = new BlockPos(30, 80, 0);
        double total = GondolaTrack.totalLength(FIRST, high);
        assertClosedArcLengthLoop(d -> GondolaTrack.pointAt(FIRST, high, 1, d), total);
        Vec3 up = GondolaTrack.tangentAt(FIRST, high, 1, total * 0.25D);
        assertTrue(up.y > 0.3D && up.x > 0.8D, "outbound climbs: " + up);
    }

    @Test
    void supportsLiftTheRouteAndLengthenIt() {
        List<BlockPos> supports = List.of(new BlockPos(15, 70, 0));
        // With no supports and the same two 2.0 arguments, the long form must give the same length
        // as the two-argument form.
        double flat = GondolaTrack.totalLength(FIRST, SECOND, List.of(), 2.0D, 2.0D);
        double supported = GondolaTrack.totalLength(FIRST, SECOND, supports, 2.0D, 2.0D);
        assertEquals(GondolaTrack.totalLength(FIRST, SECOND), flat, 1.0E-9D);
        assertTrue(supported > flat);
        assertClosedArcLengthLoop(d -> GondolaTrack.pointAt(FIRST, SECOND, 1, d, supports, 2.0D, 2.0D), supported);
        // Samples the supported loop every 0.25 blocks for its highest point. The peak must rise
        // above 70.5 and lie within a block of 70.5 + 0.95 = 71.45.
        double highest = 0.0D;
        for (double d = 0; d < supported; d += 0.25D) {
            highest = Math.max(highest, GondolaTrack.pointAt(FIRST, SECOND, 1, d, supports, 2.0D, 2.0D).y);
        }
        assertEquals(70.5D + 0.95D, highest, 1.0D);
        assertTrue(highest > 70.5D);
    }

    @Test
    void sagLowersTheSpanAndIsClampedAndCleared() {
        BlockPos first = new BlockPos(100, 64, 0);
        BlockPos second = new BlockPos(140, 64, 0);
        // The flat length and midpoint are taken before any sag is applied, as the baseline.
        double flatTotal = GondolaTrack.totalLength(first, second);
        Vec3 flatMiddle = GondolaTrack.pointAt(first, second, 1, flatTotal * 0.25D);
        try {
            // A sag of 4 lowers the outbound midpoint by more than 0.1, lengthens the loop, and
            // keeps it a closed loop.
            GondolaTrack.updateRouteSag(first, second, 4);
            double sagTotal = GondolaTrack.totalLength(first, second);
            Vec3 sagMiddle = GondolaTrack.pointAt(first, second, 1, sagTotal * 0.25D);
            assertTrue(sagMiddle.y < flatMiddle.y - 0.1D, "sagged span hangs lower");
            assertTrue(sagTotal > flatTotal);
            assertClosedArcLengthLoop(d -> GondolaTrack.pointAt(first, second, 1, d), sagTotal);

            // A sag of 9 gives exactly the length a sag of 4 gave.
            GondolaTrack.updateRouteSag(first, second, 9);
            assertEquals(sagTotal, GondolaTrack.totalLength(first, second), 1.0E-9D);
            // A sag of 0, or clearing the sag, returns the route to its flat length.
            GondolaTrack.updateRouteSag(first, second, 0);
            assertEquals(flatTotal, GondolaTrack.totalLength(first, second), 1.0E-9D);
            GondolaTrack.updateRouteSag(first, second, 2);
            GondolaTrack.clearRouteSag(first, second);
            assertEquals(flatTotal, GondolaTrack.totalLength(first, second), 1.0E-9D);
        } finally {
            // Clears this pair even when an assertion fails, so later lengths for these wheels are
            // flat again.
            GondolaTrack.clearRouteSag(first, second);
        }
    }

    @Test
    void wheelSpeedMovesTheCableAtTheWheelRim() {
        // One rotation moves the cable 2π·SIDE_OFFSET, and a minute is 1200 ticks at 20 ticks a
        // second. At 32 rpm, the cable therefore moves 32 × 2π·SIDE_OFFSET / 1200 per tick.
        double rimPerTick = 2.0D * Math.PI * GondolaTrack.SIDE_OFFSET / 1200.0D;
        assertEquals(32 * rimPerTick, GondolaTrack.movementPerTick(32.0F), 1.0E-9D);
        // movementPerTick ignores the direction of rotation, while signedMovementPerTick keeps the
        // negative sign.
        assertEquals(32 * rimPerTick, GondolaTrack.movementPerTick(-32.0F), 1.0E-9D);
        assertEquals(-32 * rimPerTick, GondolaTrack.signedMovementPerTick(-32.0F), 1.0E-9D);
    }
}
