// Stand-in for Minecraft's Mirror (net.minecraft.world.level.block): LEFT_RIGHT flips north/south, FRONT_BACK flips east/west.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    public Direction mirror(Direction d) {
        if (this == FRONT_BACK && d.getAxis() == Direction.Axis.X) return d.getOpposite();
        if (this == LEFT_RIGHT && d.getAxis() == Direction.Axis.Z) return d.getOpposite();
        return d;
    }
    // The rotation that turns d into its mirror image.
    public Rotation getRotation(Direction d) { return mirror(d) == d ? Rotation.NONE : d.getAxis() == Direction.Axis.Y ? Rotation.NONE : Rotation.CLOCKWISE_180; }
    public int mirror(int rotation, int count) {
        int half = count / 2, r = rotation > half ? rotation - count : rotation;
        return switch (this) { case FRONT_BACK -> (count - r) % count; case LEFT_RIGHT -> (half - r + count) % count; default -> rotation; };
    }
}
