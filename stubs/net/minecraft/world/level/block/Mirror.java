// Stand-in for Minecraft's Mirror (net.minecraft.world.level.block): LEFT_RIGHT flips north/south, FRONT_BACK flips east/west.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    /**
     * No NONE value here, unlike Minecraft's Mirror.
     */
    LEFT_RIGHT, FRONT_BACK;

    public Direction mirror(Direction d) {
        if (this == FRONT_BACK && d.getAxis() == Direction.Axis.X) return d.getOpposite();
        if (this == LEFT_RIGHT && d.getAxis() == Direction.Axis.Z) return d.getOpposite();
        return d;
    }
    // The rotation that turns d into its mirror image.
    public Rotation getRotation(Direction d) { return mirror(d) == d ? Rotation.NONE : d.getAxis() == Direction.Axis.Y ? Rotation.NONE : Rotation.CLOCKWISE_180; }
}
