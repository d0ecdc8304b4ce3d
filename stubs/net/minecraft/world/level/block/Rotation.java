// Stand-in for Minecraft's Rotation (net.minecraft.world.level.block): quarter turns about Y, clockwise seen from above.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    public Rotation getRotated(Rotation other) { return values()[(ordinal() + other.ordinal()) % 4]; }
    public Direction rotate(Direction d) {
        if (d.getAxis() == Direction.Axis.Y) return d;
        return switch (this) { case CLOCKWISE_90 -> d.getClockWise(); case CLOCKWISE_180 -> d.getOpposite(); case COUNTERCLOCKWISE_90 -> d.getCounterClockWise(); default -> d; };
    }
    // Rotates a 0..count-1 index (e.g. a 16-step rotation) by this many quarter turns.
    public int rotate(int value, int count) { return Math.floorMod(value + count * ordinal() / 4, count); }
    public static Rotation getRandom(RandomSource r) { return values()[r.nextInt(4)]; }
}
