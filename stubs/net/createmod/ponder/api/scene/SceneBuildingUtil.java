// Stand-in for Ponder's SceneBuildingUtil (net.createmod.ponder.api.scene): selections, vectors and grid positions.
package net.createmod.ponder.api.scene;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class SceneBuildingUtil {
    private final SelectionUtil select = new SelectionUtil();
    private final VectorUtil vector = new VectorUtil();

    public SelectionUtil select() {
        return select;
    }

    public VectorUtil vector() {
        return vector;
    }

    public static class SelectionUtil {
        public Selection position(BlockPos pos) {
            return Selection.fromTo(pos, pos);
        }

        public Selection fromTo(int x, int y, int z, int x2, int y2, int z2) {
            return Selection.fromTo(new BlockPos(x, y, z), new BlockPos(x2, y2, z2));
        }
    }

    public static class VectorUtil {
        public Vec3 topOf(BlockPos pos) {
            return new Vec3(pos.getX() + .5, pos.getY() + 1, pos.getZ() + .5);
        }
    }

    public static class PositionUtil {}
}
