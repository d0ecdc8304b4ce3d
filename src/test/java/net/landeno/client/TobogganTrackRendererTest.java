package net.landeno.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * The tangent estimate below and the frame orientation must agree to 1e-9, so any change to how
 * frames are built must keep normals exactly perpendicular to this same difference.
 */
class TobogganTrackRendererTest {
    private static final double EPSILON = 1.0e-9;

    @Test
    void framesOnAClimbingBendFollowTheTangentAndStayOrthonormal() {
        // A quarter circle of radius 10 from heading +X to heading +Z, climbing as it turns.
        List<Vec3> points = new ArrayList<>();
        for (int i = 0; i <= 16; i++) {
            // Angle runs 0 to π/2 in 16 steps, so the last point is (10, 3.2, 10), heading +Z.
            double angle = Math.PI / 2.0 * i / 16.0;
            points.add(new Vec3(10.0 * Math.sin(angle), 0.2 * i, 10.0 - 10.0 * Math.cos(angle)));
        }

        List<TobogganTrackRenderer.TrackFrame> frames = TobogganTrackRenderer.buildFrames(points);

        assertEquals(points.size(), frames.size());
        for (int i = 0; i < points.size(); i++) {
            // Central difference, one-sided at either end.
            Vec3 tangent = points.get(Math.min(points.size() - 1, i + 1))
                    .subtract(points.get(Math.max(0, i - 1))).normalize();
            Vec3 side = frames.get(i).side();
            Vec3 up = frames.get(i).up();
            assertEquals(1.0, side.length(), EPSILON);
            assertEquals(1.0, up.length(), EPSILON);
            assertEquals(0.0, side.dot(up), EPSILON);
            assertEquals(0.0, side.dot(tangent), EPSILON);
            assertEquals(0.0, up.dot(tangent), EPSILON);
            // The rails stay level and the up vector points up, so the track never banks or flips.
            assertEquals(0.0, side.y, EPSILON);
            // Each 0.98-block chord climbs 0.2, tilting up by about 11.5 degrees, so up.y is about
            // 0.98.
            assertTrue(up.y > 0.9);
        }
        // The side turns with the track: across +X at the start, across +Z at the end.
        assertEquals(1.0, frames.getFirst().side().z, 0.02);
        // The end tangent is the one-sided chord from point 15 to 16, which heads about 2.8
        // degrees off +Z, so side.x is near -0.9988.
        assertEquals(-1.0, frames.getLast().side().x, 0.02);
    }
}
