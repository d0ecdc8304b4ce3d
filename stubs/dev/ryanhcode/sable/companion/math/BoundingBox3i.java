// Stand-in for Sable's BoundingBox3i (dev.ryanhcode.sable.companion.math): an integer box, corners inclusive.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.core.BlockPos;

public record BoundingBox3i(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) implements BoundingBox3ic {
    public BoundingBox3i(BlockPos a, BlockPos b) {
        this(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }

    /** The smallest box holding every position; null for none. */
    public static BoundingBox3i from(Iterable<BlockPos> positions) {
        BoundingBox3i box = null;
        for (BlockPos pos : positions) {
            box = box == null ? new BoundingBox3i(pos, pos) : box.include(pos.getX(), pos.getY(), pos.getZ());
        }
        return box;
    }

    public BoundingBox3i include(int x, int y, int z) {
        return new BoundingBox3i(Math.min(minX, x), Math.min(minY, y), Math.min(minZ, z),
                Math.max(maxX, x), Math.max(maxY, y), Math.max(maxZ, z));
    }
}
