// Stand-in for Ponder's SceneBuildingUtil (net.createmod.ponder.api.scene): selections, vectors and grid positions.
package net.createmod.ponder.api.scene;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public class SceneBuildingUtil {
    private final SelectionUtil select = new SelectionUtil();
    private final VectorUtil vector = new VectorUtil();
    private final PositionUtil grid = new PositionUtil();

    public SelectionUtil select() {
        return select;
    }

    public VectorUtil vector() {
        return vector;
    }

    public PositionUtil grid() {
        return grid;
    }

    public static class SelectionUtil {
        public Selection position(BlockPos pos) {
            return Selection.fromTo(pos, pos);
        }

        public Selection position(int x, int y, int z) {
            return position(new BlockPos(x, y, z));
        }

        public Selection fromTo(BlockPos from, BlockPos to) {
            return Selection.fromTo(from, to);
        }

        public Selection fromTo(int x, int y, int z, int x2, int y2, int z2) {
            return Selection.fromTo(new BlockPos(x, y, z), new BlockPos(x2, y2, z2));
        }
    }

    public static class VectorUtil {
        public Vec3 of(double x, double y, double z) {
            return new Vec3(x, y, z);
        }

        public Vec3 centerOf(BlockPos pos) {
            return Vec3.atCenterOf(pos);
        }

        public Vec3 topOf(BlockPos pos) {
            return new Vec3(pos.getX() + .5, pos.getY() + 1, pos.getZ() + .5);
        }

        public Vec3 blockSurface(BlockPos pos, Direction face) {
            return Vec3.atCenterOf(pos).add(face.getStepX() * .5, face.getStepY() * .5, face.getStepZ() * .5);
        }
    }

    public static class PositionUtil {
        public BlockPos at(int x, int y, int z) {
            return new BlockPos(x, y, z);
        }
    }
}
