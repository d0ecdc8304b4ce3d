// Stand-in for Sable's Pose3d (dev.ryanhcode.sable.companion.math): a body's pose, mapping plot space to world space.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** world = orientation * ((plot - rotationPoint) * scale) + position. */
public final class Pose3d {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();
    private final Vector3d rotationPoint = new Vector3d();
    private final Vector3d scale = new Vector3d(1.0);

    public Pose3d() {
    }

    public Pose3d(Pose3d other) {
        set(other);
    }

    public Pose3d set(Pose3d other) {
        position.set(other.position);
        orientation.set(other.orientation);
        rotationPoint.set(other.rotationPoint);
        scale.set(other.scale);
        return this;
    }

    public Vector3d position() {
        return position;
    }

    public Quaterniond orientation() {
        return orientation;
    }

    public Vector3d rotationPoint() {
        return rotationPoint;
    }

    public Vector3d scale() {
        return scale;
    }

    public Vector3d transformPosition(Vector3dc plotPosition, Vector3d dest) {
        return orientation.transform(dest.set(plotPosition).sub(rotationPoint).mul(scale)).add(position);
    }

    public Vector3d transformPositionInverse(Vector3dc worldPosition, Vector3d dest) {
        return orientation.transformInverse(dest.set(worldPosition).sub(position)).div(scale).add(rotationPoint);
    }

    public Vec3 transformPosition(Vec3 plotPosition) {
        Vector3d world = transformPosition(new Vector3d(plotPosition.x, plotPosition.y, plotPosition.z), new Vector3d());
        return new Vec3(world.x, world.y, world.z);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        double[] values = {position.x, position.y, position.z, orientation.x, orientation.y, orientation.z, orientation.w,
                rotationPoint.x, rotationPoint.y, rotationPoint.z, scale.x, scale.y, scale.z};
        for (int i = 0; i < values.length; i++) {
            tag.putDouble("v" + i, values[i]);
        }
        return tag;
    }

    public Pose3d load(CompoundTag tag) {
        double[] v = new double[13];
        for (int i = 0; i < v.length; i++) {
            v[i] = tag.getDouble("v" + i);
        }
        position.set(v[0], v[1], v[2]);
        orientation.set(v[3], v[4], v[5], v[6]);
        rotationPoint.set(v[7], v[8], v[9]);
        scale.set(v[10], v[11], v[12]);
        return this;
    }
}
