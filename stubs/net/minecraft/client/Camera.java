// Stand-in for Minecraft's Camera (net.minecraft.client): placed at the viewing entity's eyes, looking along its view.
package net.minecraft.client;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Vector3f look = new Vector3f(0, 0, 1);
    private float xRot, yRot;
    private Entity entity;

    public void setup(Entity entity, float partialTick) {
        this.entity = entity;
        // Minecraft interpolates this by partialTick; here it is the current position.
        position = entity.getEyePosition();
        xRot = entity.getXRot();
        yRot = entity.getYRot();
        Vec3 view = entity.getViewVector(partialTick);
        look.set((float) view.x, (float) view.y, (float) view.z);
    }

    public Vec3 getPosition() { return position; }
    public Vector3f getLookVector() { return look; }

    /** World-to-view rotation (the camera looks down -Z in view space). */
    public Matrix4f viewRotation() {
        return new Matrix4f().rotationX((float) Math.toRadians(xRot)).rotateY((float) Math.toRadians(yRot + 180.0F));
    }
}
