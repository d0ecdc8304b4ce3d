// Stand-in for Sable's GenericConstraintHandle (dev.ryanhcode.sable.api.physics.constraint): a live joint; the physics step keeps its second body on it.
package dev.ryanhcode.sable.api.physics.constraint;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class GenericConstraintHandle {
    private final ServerSubLevel body1;
    private final ServerSubLevel body2;
    private final Vector3d position1;
    private final Vector3d position2;
    private final Quaterniond orientation1;
    private final Quaterniond orientation2;
    private final Set<ConstraintJointAxis> lockedAxes = EnumSet.noneOf(ConstraintJointAxis.class);
    private final Map<ConstraintJointAxis, double[]> limits = new EnumMap<>(ConstraintJointAxis.class);
    private boolean removed;

    public GenericConstraintHandle(ServerSubLevel body1, ServerSubLevel body2, GenericConstraintConfiguration configuration) {
        this.body1 = body1;
        this.body2 = body2;
        this.position1 = new Vector3d(configuration.position1());
        this.position2 = new Vector3d(configuration.position2());
        this.orientation1 = new Quaterniond(configuration.orientation1());
        this.orientation2 = new Quaterniond(configuration.orientation2());
        this.lockedAxes.addAll(configuration.lockedAxes());
    }

    /** Valid until removed or until one of its bodies is gone. */
    public boolean isValid() {
        return !removed && body2 != null && !body2.isRemoved() && (body1 == null || !body1.isRemoved());
    }

    public void remove() {
        removed = true;
    }

    public ServerSubLevel body2() {
        return body2;
    }

    public void setFrame1(Vector3dc position, Quaterniondc orientation) {
        position1.set(position);
        orientation1.set(orientation);
    }

    /** Bounds an unlocked axis: an offset in blocks for linear axes, an angle in radians for angular ones. */
    public void setLimit(ConstraintJointAxis axis, double min, double max) {
        limits.put(axis, new double[]{min, max});
    }

    private double constrain(ConstraintJointAxis axis, double value) {
        if (lockedAxes.contains(axis)) return 0.0;
        double[] limit = limits.get(axis);
        return limit == null ? value : Math.max(limit[0], Math.min(limit[1], value));
    }

    /**
     * Moves the second body so its frame meets frame 1: the orientation of frame 2 relative to
     * frame 1 (Y-X-Z angles) loses its locked angles and is clamped to its limits, then the body
     * point's offset from frame 1 (in frame 1's axes) is treated the same way.
     */
    public void solve() {
        Quaterniond frame1 = new Quaterniond(orientation1);
        Vector3d anchor = new Vector3d(position1);
        if (body1 != null) {
            body1.logicalPose().orientation().mul(orientation1, frame1);
            body1.logicalPose().transformPosition(position1, anchor);
        }
        Pose3d pose = body2.logicalPose();
        Quaterniond relative = new Quaterniond(frame1).conjugate().mul(new Quaterniond(pose.orientation()).mul(orientation2));
        Vector3d angles = relative.getEulerAnglesYXZ(new Vector3d());
        Vector3d kept = new Vector3d(constrain(ConstraintJointAxis.ANGULAR_X, angles.x),
                constrain(ConstraintJointAxis.ANGULAR_Y, angles.y), constrain(ConstraintJointAxis.ANGULAR_Z, angles.z));
        if (!kept.equals(angles, 1.0e-12)) {
            pose.orientation().set(frame1).mul(new Quaterniond().rotationYXZ(kept.y, kept.x, kept.z))
                    .mul(new Quaterniond(orientation2).conjugate()).normalize();
        }
        Vector3d offset = frame1.transformInverse(pose.transformPosition(position2, new Vector3d()).sub(anchor));
        Vector3d target = new Vector3d(constrain(ConstraintJointAxis.LINEAR_X, offset.x),
                constrain(ConstraintJointAxis.LINEAR_Y, offset.y), constrain(ConstraintJointAxis.LINEAR_Z, offset.z));
        pose.position().add(frame1.transform(target.sub(offset)));
    }
}
