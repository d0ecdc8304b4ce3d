// Stand-in for Minecraft's ModelPart (net.minecraft.client.model.geom): a part's offset and rotation, applied to a PoseStack.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Quaternionf;

/**
 * Has no child parts, so render draws only this one part, unlike the game's ModelPart, which
 * renders its children too.
 */
public final class ModelPart {
    public float x, y, z;
    public float xRot, yRot, zRot;
    public float xScale = 1, yScale = 1, zScale = 1;
    public boolean visible = true;

    public ModelPart(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }

    public void setRotation(float xRot, float yRot, float zRot) { this.xRot = xRot; this.yRot = yRot; this.zRot = zRot; }

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0 || yRot != 0 || zRot != 0) poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1 || yScale != 1 || zScale != 1) poseStack.scale(xScale, yScale, zScale);
    }

    /** Draws the part as one unit quad (there are no cubes here). */
    public void render(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        if (!visible) return;
        poseStack.pushPose();
        translateAndRotate(poseStack);
        PoseStack.Pose pose = poseStack.last();
        float[][] corners = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        for (float[] c : corners) {
            consumer.addVertex(pose, c[0] / 4, c[1] / 4, 0).setColor(-1).setUv(c[0], c[1]).setOverlay(overlay)
                    .setLight(light).setNormal(pose, 0, 0, 1);
        }
        poseStack.popPose();
    }
}
