// Stand-in for Minecraft's Direction (net.minecraft.core): the six block faces, axes and planes.
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(1, -1, Axis.Y, AxisDirection.NEGATIVE, 0, -1, 0),
    UP(0, -1, Axis.Y, AxisDirection.POSITIVE, 0, 1, 0),
    NORTH(3, 2, Axis.Z, AxisDirection.NEGATIVE, 0, 0, -1),
    SOUTH(2, 0, Axis.Z, AxisDirection.POSITIVE, 0, 0, 1),
    WEST(5, 1, Axis.X, AxisDirection.NEGATIVE, -1, 0, 0),
    EAST(4, 3, Axis.X, AxisDirection.POSITIVE, 1, 0, 0);

    private static final Direction[] HORIZONTALS = {SOUTH, WEST, NORTH, EAST};
    private final int opposite, data2d;
    private final Axis axis;
    private final AxisDirection axisDirection;
    private final Vec3i normal;

    Direction(int opposite, int data2d, Axis axis, AxisDirection ad, int x, int y, int z) {
        this.opposite = opposite; this.data2d = data2d; this.axis = axis; this.axisDirection = ad; this.normal = new Vec3i(x, y, z);
    }

    /**
     * Negative input differs from the game, which indexes by the absolute remainder: -1 gives EAST
     * here (floorMod 3) but WEST there (abs 1).
     */
    public static Direction from2DDataValue(int i) { return HORIZONTALS[Math.floorMod(i, 4)]; }
    public Direction getOpposite() { return values()[opposite]; }
    public Axis getAxis() { return axis; }
    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }
    public String getName() { return name().toLowerCase(Locale.ROOT); }
    @Override public String getSerializedName() { return getName(); }
    public float toYRot() { return (data2d & 3) * 90F; }

    public static Direction fromYRot(double yRot) { return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3); }
    public static Direction get(AxisDirection ad, Axis axis) {
        for (Direction d : values()) if (d.axis == axis && d.axisDirection == ad) return d;
        throw new IllegalArgumentException(ad + " " + axis);
    }
    public static Direction fromAxisAndDirection(Axis axis, AxisDirection ad) { return get(ad, axis); }

    public static Direction getNearest(double x, double y, double z) {
        // Starting below every dot product, a zero vector gives DOWN here, the first face; the
        // game starts at Float.MIN_VALUE and returns NORTH for it.
        Direction best = NORTH; double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }

    // Rotation about the Y axis (seen from above, clockwise: NORTH -> EAST -> SOUTH -> WEST).
    public Direction getClockWise() {
        return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this); };
    }
    public Direction getCounterClockWise() {
        return switch (this) { case NORTH -> WEST; case WEST -> SOUTH; case SOUTH -> EAST; case EAST -> NORTH; default -> throw new IllegalStateException("Unable to get CCW facing of " + this); };
    }

    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X, Y, Z;
        public String getName() { return name().toLowerCase(Locale.ROOT); }
        @Override public String getSerializedName() { return getName(); }
        @Override public boolean test(@Nullable Direction d) { return d != null && d.getAxis() == this; }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);
        private final int step;
        AxisDirection(int step) { this.step = step; }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST);
        private final Direction[] faces;
        Plane(Direction... faces) { this.faces = faces; }
        @Override public Iterator<Direction> iterator() { return List.of(faces).iterator(); }
        @Override public boolean test(@Nullable Direction d) { return d != null && Arrays.asList(faces).contains(d); }
    }
}
