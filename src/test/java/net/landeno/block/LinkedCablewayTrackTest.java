/*
 * Checks LinkedCablewayTrack, built from two GondolaTrack routes in a line with an 8-block gap
 * between the transfer wheels b and c. The test covers caching by arguments, the joined loop's
 * length and continuity, the mapping between loop distances and route locations in both
 * directions, and hits on the bridges by nearest point and by ray.
 */
package net.landeno.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The bridge that joins two cable routes at a transfer into one loop. */
class LinkedCablewayTrackTest {
    /**
     * A route with no supports, using the 2.0, 2.0 settings, whose stored length is the two-wheel
     * loop length.
     */
    private static LinkedCablewayTrack.Route route(BlockPos first, BlockPos second) {
        return new LinkedCablewayTrack.Route(first, second, List.of(), 2.0D, 2.0D,
                GondolaTrack.totalLength(first, second));
    }

    @Test
    void twoRoutesJoinIntoOneClosedLoopThroughTheTransfer() {
        BlockPos a = new BlockPos(0, 64, 0);
        BlockPos b = new BlockPos(30, 64, 0);
        // Eight blocks past b, which is the 8.0 bridge length in the expected loop length.
        BlockPos c = new BlockPos(38, 64, 0);
        BlockPos d = new BlockPos(68, 64, 0);
        LinkedCablewayTrack.Route first = route(a, b);
        LinkedCablewayTrack.Route second = route(c, d);
        LinkedCablewayTrack track = LinkedCablewayTrack.create(first, b, second, c, 1);
        assertNotNull(track);
        // The same arguments must return the identical instance.
        assertSame(track, LinkedCablewayTrack.create(first, b, second, c, 1), "cached");
        assertTrue(track.matches(first, b, second, c, 1));

        // Both routes, without their transfer wheels' half-turns, plus two bridges over the gap.
        double length = track.length();
        double halfTurn = Math.PI * GondolaTrack.SIDE_OFFSET;
        // Worked: the two route loops together, minus one half-turn at each transfer wheel
        // (π·SIDE_OFFSET each), plus two bridges of 8 blocks, allowing 4 blocks of slack.
        assertEquals(first.length() + second.length() - 2 * halfTurn + 2 * 8.0D, length, 4.0D);
        GondolaTrackTest.assertClosedArcLengthLoop(track::pointAt, length);

        // Both routes are on the loop, and a route location maps back to the same loop distance.
        boolean sawFirst = false;
        boolean sawSecond = false;
        for (double distance = 0; distance < length; distance += 1.0D) {
            LinkedCablewayTrack.Location location = track.locationAt(distance);
            // A null route marks a loop point that lies on neither route, and such points are
            // skipped.
            if (location.route() == null) {
                continue;
            }
            sawFirst |= location.route().equals(first);
            sawSecond |= location.route().equals(second);
            Vec3 onRoute = location.route().pointAt(location.distance(), location.side());
            // The route's own point for this location must lie within 4 blocks of the loop's
            // point.
            assertTrue(onRoute.distanceTo(track.pointAt(distance)) < 4.0D, "location at " + distance);
        }
        assertTrue(sawFirst && sawSecond);
        LinkedCablewayTrack.Location far = track.locationAt(length * 0.1D);
        // The round trip from loop distance to route location and back must land within 0.5 blocks
        // of the start.
        double back = track.distanceFor(far.route(), far.side(), far.distance());
        assertTrue(track.pointAt(back).distanceTo(track.pointAt(length * 0.1D)) < 0.5D);

        // The bridges lie in the gap between the transfer wheels.
        LinkedCablewayTrack.BridgeHit hit = track.nearestBridgePoint(new Vec3(34.5D, 64.5D, 0.5D));
        assertNotNull(hit);
        assertTrue(hit.point().x > 30.0D && hit.point().x < 39.0D, "bridge at " + hit.point());
        assertTrue(track.pointAt(hit.distance()).distanceTo(hit.point()) < 0.05D);
        // A ray cast down from 5.5 blocks above the gap, with reach 4, finds a bridge. The same
        // ray cast upward finds nothing.
        LinkedCablewayTrack.BridgeHit aimed = track.nearestBridgePointToRay(
                new Vec3(34.5D, 70.0D, 0.5D), new Vec3(0, -1, 0), 4.0D);
        assertNotNull(aimed);
        assertNull(track.nearestBridgePointToRay(new Vec3(34.5D, 70.0D, 0.5D), new Vec3(0, 1, 0), 4.0D),
                "nothing behind the eye");
        // One tenth of the way round, the loop runs along the wheel line, so its tangent is ±x
        // within 0.05.
        assertEquals(1.0D, Math.abs(track.tangentAt(length * 0.1D).x), 0.05D);
    }
}
