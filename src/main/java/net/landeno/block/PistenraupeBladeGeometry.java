/*
 * Models a blade as a four-point front polyline in local x/z and places it in the block with a
 * matrix built from facing, blade angle, pitch, lift and the profile's pivot height. buildShape
 * cuts each polyline segment into short pieces and extrudes each piece backwards by THICKNESS and
 * vertically between the profile's collision bottom and top. It then transforms the corners and
 * unions their bounding boxes onto a full block. shape() caches the results, keyed by profile,
 * facing, and angle and pitch in 2-degree steps. frontZ, distanceToFront and pileHeight answer
 * point and snow-volume queries against the same front edge.
 */
package net.landeno.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class PistenraupeBladeGeometry {

    /**
     * Local z of the pivot that pitch and blade angle rotate around; bladeTransform moves to it
     * and back.
     */
    public static final float PIVOT_Z = 3f / 16f;
    private static final float THICKNESS = 0.19f;

    public static final float SLOPE_DEPTH_PER_HEIGHT = 1.45f;
    public static final float SHAPE_VOLUME_FACTOR = 0.55f;

    // Front edge of the blade, each point as {x, z}.
    public static final float[][] FRONT = {
        {-2.354f, 1.058f},
        {-1.47f, 0.688f},
        { 1.47f, 0.688f},
        { 2.356f, 1.049f}
    };

    /**
     * Half of the x span of FRONT, whose ends lie at -2.354 and 2.356; maxSnow uses twice this as
     * the blade width.
     */
    public static final float HALF_WIDTH = 2.355f;

    private static final Map<ShapeKey, VoxelShape> SHAPES = new ConcurrentHashMap<>();
    private static final VoxelShape BASE = Shapes.box(0, 0, 0, 1, 1, 1);

    private PistenraupeBladeGeometry() {
    }

    public static Matrix4f bladeTransform(
        Direction facing,
        float angle,
        float pitch,
        float lift,
        float pivotY
    ) {
        // JOML post-multiplies, so points go through these steps in reverse. Each point is shifted
        // so the pivot at (0, pivotY, PIVOT_Z) becomes the origin, yawed by the blade angle and
        // pitched. It is then moved back and raised by lift, turned to the facing, and finally
        // centred in the block.
        return new Matrix4f()
            .translate(0.5f, 0f, 0.5f)
            .rotateY((float) Math.toRadians(-facing.toYRot()))
            .translate(0f, lift + pivotY, PIVOT_Z)
            .rotateX((float) Math.toRadians(-pitch))
            .rotateY((float) Math.toRadians(-angle))
            .translate(0f, -pivotY, -PIVOT_Z);
    }

    public static Vec3 transform(Matrix4f matrix, float x, float y, float z) {
        Vector3f point = matrix.transformPosition(x, y, z, new Vector3f());
        return new Vec3(point.x, point.y, point.z);
    }

    /**
     * Linearly interpolates the front edge's z at x and clamps to the end points beyond either
     * side. For x = 0 the middle segment gives t = 0.5 and z = 0.688; for x = -2.0 the first
     * segment gives t ≈ 0.40 and z ≈ 0.91.
     */
    public static float frontZ(float x) {
        if (x <= FRONT[0][0]) {
            return FRONT[0][1];
        }

        for (int i = 0; i < FRONT.length - 1; i++) {
            float x0 = FRONT[i][0];
            float x1 = FRONT[i + 1][0];

            if (x <= x1) {
                float t = (x - x0) / (x1 - x0);
                return FRONT[i][1] + (FRONT[i + 1][1] - FRONT[i][1]) * t;
            }
        }

        return FRONT[FRONT.length - 1][1];
    }

    /**
     * Shortest distance from (x, z) to the polyline. Each segment's projection parameter t is
     * clamped to [0, 1] so the nearest point stays on that segment, and squared distances are
     * compared before one square root at the end.
     */
    public static float distanceToFront(float x, float z) {
        float best = Float.MAX_VALUE;

        for (int i = 0; i < FRONT.length - 1; i++) {
            float ax = FRONT[i][0];
            float az = FRONT[i][1];
            float dx = FRONT[i + 1][0] - ax;
            float dz = FRONT[i + 1][1] - az;

            float denom = dx * dx + dz * dz;
            float t = ((x - ax) * dx + (z - az) * dz) / denom;
            t = Math.max(0f, Math.min(1f, t));

            float px = ax + dx * t - x;
            float pz = az + dz * t - z;
            best = Math.min(best, px * px + pz * pz);
        }

        return (float) Math.sqrt(best);
    }

    // Inverse of PistenraupeBladeProfile.maxSnow(); the divisor is
    // SLOPE_DEPTH_PER_HEIGHT * 2 * HALF_WIDTH * SHAPE_VOLUME_FACTOR.
    public static float pileHeight(PistenraupeBladeProfile profile, float layers) {
        // Example: 8 layers give a volume of 1 and a height of sqrt(1 / 3.756225) ≈ 0.52, which is
        // then capped at the profile's full height.
        float volume = layers / 8f;
        float height = (float) Math.sqrt(volume / 3.756225f);
        return Math.min(height, profile.height());
    }

    public static VoxelShape shape(
        PistenraupeBladeProfile profile,
        Direction facing,
        float angle,
        float pitch
    ) {
        // Angle and pitch are rounded to 2-degree steps so nearby poses share one cached shape; an
        // angle of 5 gives step 3 and is built at 6 degrees.
        ShapeKey key = new ShapeKey(
            profile,
            facing,
            Math.round(angle / 2f),
            Math.round(pitch / 2f)
        );

        // The ConcurrentHashMap lets computeIfAbsent build and store shapes from several threads,
        // and each distinct key adds one entry.
        return SHAPES.computeIfAbsent(
            key,
            k -> buildShape(profile, facing, k.angleStep() * 2f, k.pitchStep() * 2f)
        );
    }

    private static VoxelShape buildShape(
        PistenraupeBladeProfile profile,
        Direction facing,
        float angle,
        float pitch
    ) {
        // Lift is derived from the rounded pitch, so every pose in a step gets the same lift.
        float lift = PistenraupeBlockEntity.liftFor(pitch);
        Matrix4f matrix = bladeTransform(facing, angle, pitch, lift, profile.pivotY());
        // Starting from the full unit block means the result always covers the block itself.
        VoxelShape shape = BASE;

        for (int s = 0; s < FRONT.length - 1; s++) {
            float[] a = FRONT[s];
            float[] b = FRONT[s + 1];
            float length = (float) Math.hypot(b[0] - a[0], b[1] - a[1]);
            // Pieces are at most 0.35 long: the middle segment, 2.94 long, gets 9 pieces, and each
            // wing, about 0.96 long, gets 3.
            int pieces = Math.max(1, (int) Math.ceil(length / 0.35f));
            // Only segment 1, the straight middle span, uses topY; both end segments use wingTopY.
            boolean wing = s != 1;
            float top = wing ? profile.wingTopY() : profile.topY();

            for (int i = 0; i < pieces; i++) {
                float t0 = (float) i / pieces;
                float t1 = (float) (i + 1) / pieces;

                float fx0 = lerp(a[0], b[0], t0);
                float fz0 = lerp(a[1], b[1], t0);
                float fx1 = lerp(a[0], b[0], t1);
                float fz1 = lerp(a[1], b[1], t1);

                // Each piece is the quad between two front points and the same points THICKNESS
                // further back in z, spanning collisionBottomY to top before transformation.
                shape = Shapes.or(shape, piece(
                    matrix,
                    profile.collisionBottomY(),
                    top,
                    fx0, fz0, fx1, fz1,
                    fx0, fz0 - THICKNESS,
                    fx1, fz1 - THICKNESS
                ));
            }
        }

        return shape.optimize();
    }

    private static VoxelShape piece(
        Matrix4f matrix,
        float bottom,
        float top,
        float... corners
    ) {
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;

        // Transforms each corner at both heights and keeps the axis-aligned box around them, so a
        // rotated piece is over-covered rather than cut into.
        for (int i = 0; i < corners.length; i += 2) {
            for (float y : new float[] {bottom, top}) {
                Vec3 p = transform(matrix, corners[i], y, corners[i + 1]);
                minX = Math.min(minX, p.x);
                minY = Math.min(minY, p.y);
                minZ = Math.min(minZ, p.z);
                maxX = Math.max(maxX, p.x);
                maxY = Math.max(maxY, p.y);
                maxZ = Math.max(maxZ, p.z);
            }
        }

        return Shapes.create(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Record equality makes this a value key, so equal profiles, facings and steps hit the same
     * cache entry.
     */
    private record ShapeKey(
        PistenraupeBladeProfile profile,
        Direction facing,
        int angleStep,
        int pitchStep
    ) {
    }
}
