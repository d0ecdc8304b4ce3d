// Stand-in for Minecraft's GameRenderer (net.minecraft.client.renderer): the main camera and a perspective projection.
package net.minecraft.client.renderer;

import org.joml.Matrix4f;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    public double fov = 70.0;

    public GameRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    public Camera getMainCamera() { return mainCamera; }
    public float getRenderDistance() { return minecraft.options.getEffectiveRenderDistance() * 16.0F; }

    public Matrix4f getProjectionMatrix(double fov) {
        float aspect = (float) minecraft.getWindow().getWidth() / minecraft.getWindow().getHeight();
        return new Matrix4f().perspective((float) Math.toRadians(fov), aspect, 0.05F, getRenderDistance() * 4.0F);
    }
}
