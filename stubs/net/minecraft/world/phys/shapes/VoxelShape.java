// Stand-in for Minecraft's VoxelShape (net.minecraft.world.phys.shapes): kept as a union of boxes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import net.minecraft.core.Direction;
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
    public double min(Direction.Axis axis) { return isEmpty() ? Double.POSITIVE_INFINITY : bounds().min(axis); }
    public double max(Direction.Axis axis) { return isEmpty() ? Double.NEGATIVE_INFINITY : bounds().max(axis); }
    public VoxelShape move(double dx, double dy, double dz) {
        List<AABB> out = new ArrayList<>();
        for (AABB a : boxes) out.add(a.move(dx, dy, dz));
        return new VoxelShape(out);
    }
    public VoxelShape optimize() { return this; }
    public void forAllBoxes(Shapes.DoubleLineConsumer action) {
        for (AABB a : boxes) action.consume(a.minX, a.minY, a.minZ, a.maxX, a.maxY, a.maxZ);
    }
    public AABB firstBox() { if (boxes.isEmpty()) throw new NoSuchElementException(); return boxes.get(0); }
    @Override public String toString() { return "VoxelShape" + boxes; }
}
