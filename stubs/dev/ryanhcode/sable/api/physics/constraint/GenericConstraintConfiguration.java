// Stand-in for Sable's GenericConstraintConfiguration (dev.ryanhcode.sable.api.physics.constraint): the two frames of a joint and its locked axes.
package dev.ryanhcode.sable.api.physics.constraint;

import java.util.Set;
import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/** Frame 1 is in the first body's plot space (world space when it is null), frame 2 in the second body's. */
public record GenericConstraintConfiguration(Vector3dc position1, Vector3dc position2, Quaterniondc orientation1,
                                             Quaterniondc orientation2, Set<ConstraintJointAxis> lockedAxes) {
}
