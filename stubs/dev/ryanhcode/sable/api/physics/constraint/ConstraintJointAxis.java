// Stand-in for Sable's ConstraintJointAxis (dev.ryanhcode.sable.api.physics.constraint): the six axes of a joint, in its world-side frame.
package dev.ryanhcode.sable.api.physics.constraint;

public enum ConstraintJointAxis {
    LINEAR_X,
    LINEAR_Y,
    LINEAR_Z,
    ANGULAR_X,
    ANGULAR_Y,
    ANGULAR_Z
}
