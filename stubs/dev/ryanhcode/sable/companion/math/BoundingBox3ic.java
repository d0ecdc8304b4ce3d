// Stand-in for Sable's BoundingBox3ic (dev.ryanhcode.sable.companion.math): a read-only integer box.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3ic {
    int minX();
    int minY();
    int minZ();
    int maxX();
    int maxY();
    int maxZ();
}
