// Stand-in for Minecraft's Direction (net.minecraft.core): the six block faces, axes and planes.
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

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

    public int get3DDataValue() { return ordinal(); }
    public int get2DDataValue() { return data2d; }
    public static Direction from3DDataValue(int i) { return values()[Math.floorMod(i, 6)]; }
    public static Direction from2DDataValue(int i) { return HORIZONTALS[Math.floorMod(i, 4)]; }
    public Direction getOpposite() { return values()[opposite]; }
    public Axis getAxis() { return axis; }
    public AxisDirection getAxisDirection() { return axisDirection; }
    public Vec3i getNormal() { return normal; }
    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }
    public Vector3f step() { return new Vector3f(getStepX(), getStepY(), getStepZ()); }
    public String getName() { return name().toLowerCase(Locale.ROOT); }
    @Override public String getSerializedName() { return getName(); }
    public float toYRot() { return (data2d & 3) * 90F; }

    public static Direction fromYRot(double yRot) { return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3); }
    public static Direction get(AxisDirection ad, Axis axis) {
        for (Direction d : values()) if (d.axis == axis && d.axisDirection == ad) return d;
        throw new IllegalArgumentException(ad + " " + axis);
    }
    public static Direction fromAxisAndDirection(Axis axis, AxisDirection ad) { return get(ad, axis); }
    @Nullable public static Direction byName(@Nullable String name) {
        for (Direction d : values()) if (d.getName().equals(name)) return d;
        return null;
    }
    @Nullable public static Direction fromDelta(int x, int y, int z) {
        for (Direction d : values()) if (d.getStepX() == x && d.getStepY() == y && d.getStepZ() == z) return d;
        return null;
    }

    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH; double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }
    public static Direction getNearest(Vec3 v) { return getNearest(v.x, v.y, v.z); }

    // Rotation about the Y axis (seen from above, clockwise: NORTH -> EAST -> SOUTH -> WEST).
    public Direction getClockWise() {
        return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this); };
    }
    public Direction getCounterClockWise() {
        return switch (this) { case NORTH -> WEST; case WEST -> SOUTH; case SOUTH -> EAST; case EAST -> NORTH; default -> throw new IllegalStateException("Unable to get CCW facing of " + this); };
    }
    // Rotation about the given axis by a quarter turn (right-hand rule looking along the positive axis, as the game).
    public Direction getClockWise(Axis a) {
        return switch (a) {
            case X -> this == WEST || this == EAST ? this : switch (this) { case NORTH -> DOWN; case DOWN -> SOUTH; case SOUTH -> UP; default -> NORTH; };
            case Y -> this == UP || this == DOWN ? this : getClockWise();
            case Z -> this == NORTH || this == SOUTH ? this : switch (this) { case EAST -> DOWN; case DOWN -> WEST; case WEST -> UP; default -> EAST; };
        };
    }
    public Direction getCounterClockWise(Axis a) { return getClockWise(a).getClockWise(a).getClockWise(a); }

    public static Direction[] orderedByNearest(float yaw, float pitch) {
        float yr = yaw * (float) (Math.PI / 180), pr = pitch * (float) (Math.PI / 180);
        double x = -Math.sin(yr) * Math.cos(pr), y = -Math.sin(pr), z = Math.cos(yr) * Math.cos(pr);
        Direction[] out = values().clone();
        Arrays.sort(out, (a, b) -> Double.compare(b.getStepX() * x + b.getStepY() * y + b.getStepZ() * z, a.getStepX() * x + a.getStepY() * y + a.getStepZ() * z));
        return out;
    }

    public static Stream<Direction> stream() { return Arrays.stream(values()); }

    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X, Y, Z;
        public static final Axis[] VALUES = values();
        public String getName() { return name().toLowerCase(Locale.ROOT); }
        @Override public String getSerializedName() { return getName(); }
        public boolean isVertical() { return this == Y; }
        public boolean isHorizontal() { return this != Y; }
        public Plane getPlane() { return this == Y ? Plane.VERTICAL : Plane.HORIZONTAL; }
        public int choose(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }
        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
        public boolean choose(boolean x, boolean y, boolean z) { return this == X ? x : this == Y ? y : z; }
        public Direction getPositive() { return Direction.get(AxisDirection.POSITIVE, this); }
        public Direction getNegative() { return Direction.get(AxisDirection.NEGATIVE, this); }
        @Override public boolean test(@Nullable Direction d) { return d != null && d.getAxis() == this; }
        @Nullable public static Axis byName(String name) {
            for (Axis a : VALUES) if (a.getName().equals(name)) return a;
            return null;
        }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);
        private final int step;
        AxisDirection(int step) { this.step = step; }
        public int getStep() { return step; }
        public AxisDirection opposite() { return this == POSITIVE ? NEGATIVE : POSITIVE; }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);
        private final Direction[] faces;
        Plane(Direction... faces) { this.faces = faces; }
        @Override public Iterator<Direction> iterator() { return List.of(faces).iterator(); }
        public Stream<Direction> stream() { return Arrays.stream(faces); }
        @Override public boolean test(@Nullable Direction d) { return d != null && Arrays.asList(faces).contains(d); }
        public int length() { return faces.length; }
    }
}
