// Stand-in for Sable's RigidBodyHandle (dev.ryanhcode.sable.api.physics.handle): direct access to a body's rigid-body state.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public final class RigidBodyHandle {
    private final ServerSubLevel body;

    private RigidBodyHandle(ServerSubLevel body) {
        this.body = body;
    }

    public static RigidBodyHandle of(ServerSubLevel body) {
        return body == null ? null : new RigidBodyHandle(body);
    }

    public boolean isValid() {
        return !body.isRemoved();
    }

    /** Impulses change velocity by impulse / mass (the angular one uses the mass as inertia too). */
    public void applyLinearAndAngularImpulse(Vector3dc linear, Vector3dc angular, boolean wakeUp) {
        double mass = body.mass();
        body.latestLinearVelocity.fma(1.0 / mass, linear);
        body.latestAngularVelocity.fma(1.0 / mass, angular);
    }

    /** Sets the pose; velocities stay. */
    public void teleport(Vector3dc position, Quaterniondc orientation) {
        body.logicalPose().position().set(position);
        body.logicalPose().orientation().set(orientation);
    }
}
