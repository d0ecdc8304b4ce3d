// Stand-in for Minecraft's VoxelShape (net.minecraft.world.phys.shapes): kept as a union of boxes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = Collections.unmodifiableList(new ArrayList<>(boxes)); }

    public List<AABB> toAabbs() { return boxes; }
    public boolean isEmpty() { return boxes.isEmpty(); }
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB a : boxes) b = b.minmax(a);
        return b;
    }
    public VoxelShape move(double dx, double dy, double dz) {
        List<AABB> out = new ArrayList<>();
        for (AABB a : boxes) out.add(a.move(dx, dy, dz));
        return new VoxelShape(out);
    }
    public VoxelShape optimize() { return this; }
    @Override public String toString() { return "VoxelShape" + boxes; }
}
