// Stand-in for Minecraft's DoubleBlockHalf (net.minecraft.world.level.block.state.properties).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

public enum DoubleBlockHalf implements StringRepresentable {
    UPPER(Direction.DOWN), LOWER(Direction.UP);
    private final Direction directionToOther;
    DoubleBlockHalf(Direction d) { directionToOther = d; }
    public Direction getDirectionToOther() { return directionToOther; }
    @Override public String getSerializedName() { return this == UPPER ? "upper" : "lower"; }
}
