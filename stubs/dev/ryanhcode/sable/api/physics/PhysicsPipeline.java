// Stand-in for Sable's physics pipeline (dev.ryanhcode.sable.api.physics): the constraints of one level and the step that moves its bodies.
package dev.ryanhcode.sable.api.physics;

import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.ArrayList;
import java.util.List;
import org.joml.AxisAngle4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/** No gravity and no collisions: bodies coast on their (damped) velocity and constraints pull them into place. */
public final class PhysicsPipeline {
    /** Velocity kept per step, so a body nothing holds comes to rest instead of drifting away forever. */
    private static final double DAMPING = 0.9;
    private final List<GenericConstraintHandle> constraints = new ArrayList<>();

    /** body1 null ties body2 to a fixed world frame. */
    public GenericConstraintHandle addConstraint(ServerSubLevel body1, ServerSubLevel body2, GenericConstraintConfiguration configuration) {
        GenericConstraintHandle handle = new GenericConstraintHandle(body1, body2, configuration);
        constraints.add(handle);
        return handle;
    }

    /**
     * One step of dt seconds: each body moves by its damped velocity, its constraints put it back on
     * their frames, and its velocities become the distance and angle it really moved over dt.
     */
    public void step(List<ServerSubLevel> bodies, double dt) {
        constraints.removeIf(handle -> !handle.isValid());
        for (ServerSubLevel body : bodies) {
            Vector3d position = body.logicalPose().position();
            Quaterniond orientation = body.logicalPose().orientation();
            Vector3d oldPosition = new Vector3d(position);
            Quaterniond oldOrientation = new Quaterniond(orientation);
            Vector3d spin = body.latestAngularVelocity.mul(DAMPING);
            position.fma(dt, body.latestLinearVelocity.mul(DAMPING));
            if (spin.lengthSquared() > 0.0) {
                orientation.premul(new Quaterniond().integrate(dt, spin.x, spin.y, spin.z)).normalize();
            }
            for (GenericConstraintHandle handle : constraints) {
                if (handle.body2() == body) handle.solve();
            }
            body.latestLinearVelocity.set(position).sub(oldPosition).div(dt);
            AxisAngle4d turn = new AxisAngle4d(new Quaterniond(orientation).mul(oldOrientation.conjugate()).normalize());
            double angle = turn.angle > Math.PI ? turn.angle - 2.0 * Math.PI : turn.angle;
            spin.set(turn.x, turn.y, turn.z).mul(angle / dt);
            if (!spin.isFinite()) spin.zero();
        }
    }
}
