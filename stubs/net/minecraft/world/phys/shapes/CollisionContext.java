// Stand-in for Minecraft's CollisionContext (net.minecraft.world.phys.shapes): who asks for a shape.
package net.minecraft.world.phys.shapes;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {};
    static CollisionContext empty() { return EMPTY; }
    static CollisionContext of(Entity entity) { return new EntityCollisionContext(entity); }
    @Nullable default Entity getEntity() { return null; }

    record EntityCollisionContext(Entity entity) implements CollisionContext {
        @Override public Entity getEntity() { return entity; }
    }
}
