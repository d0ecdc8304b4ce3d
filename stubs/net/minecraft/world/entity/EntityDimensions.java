// Stand-in for Minecraft's EntityDimensions (net.minecraft.world.entity): width, height and eye height.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Has no attachment points, unlike Minecraft's record of the same name.
 */
public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
    public static EntityDimensions scalable(float w, float h) { return new EntityDimensions(w, h, h * 0.85F, false); }
    public EntityDimensions withEyeHeight(float eye) { return new EntityDimensions(width, height, eye, fixed); }
    public AABB makeBoundingBox(Vec3 p) { return makeBoundingBox(p.x, p.y, p.z); }
    public AABB makeBoundingBox(double x, double y, double z) { float w = width / 2F; return new AABB(x - w, y, z - w, x + w, y + height, z + w); }
}
