// Stand-in for Sable's SableCollisionContext (dev.ryanhcode.sable.api.physics.collider): the collision context of Sable's physics shape queries.
package dev.ryanhcode.sable.api.physics.collider;

import net.minecraft.world.phys.shapes.CollisionContext;

/** The stand-in's physics has no collisions, so nothing asks shapes with it yet; blocks test for it to give physics no shape. */
public interface SableCollisionContext extends CollisionContext {
}
