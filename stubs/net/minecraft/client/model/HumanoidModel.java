// Stand-in for Minecraft's HumanoidModel (net.minecraft.client.model): head, body, arms and legs posed by setupAnim.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> {
    public final ModelPart head = new ModelPart(0, 0, 0);
    public final ModelPart body = new ModelPart(0, 0, 0);
    public final ModelPart rightArm = new ModelPart(-5, 2, 0);
    public final ModelPart leftArm = new ModelPart(5, 2, 0);
    public final ModelPart rightLeg = new ModelPart(-1.9F, 12, 0);
    public final ModelPart leftLeg = new ModelPart(1.9F, 12, 0);
    public boolean riding;

    /** Plain pose: head follows the look, limbs swing with walking, legs lift forward while riding. */
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        head.yRot = (float) Math.toRadians(netHeadYaw);
        head.xRot = (float) Math.toRadians(headPitch);
        // ageInTicks is ignored, and crouching, attack swings and held-item arm poses are never
        // posed here; the game's setupAnim handles all of these.
        float swing = (float) Math.cos(limbSwing * 0.6662F) * limbSwingAmount;
        rightArm.setRotation(swing, 0, 0);
        leftArm.setRotation(-swing, 0, 0);
        rightLeg.setRotation(-1.4F * swing, 0, 0);
        leftLeg.setRotation(1.4F * swing, 0, 0);
        riding = entity.isPassenger();
        if (riding) {
            rightLeg.setRotation(-1.4F, 0.3F, 0.08F);
            leftLeg.setRotation(-1.4F, -0.3F, -0.08F);
        }
    }

    public void renderToBuffer(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        for (ModelPart part : new ModelPart[] {head, body, rightArm, leftArm, rightLeg, leftLeg}) part.render(poseStack, consumer, light, overlay);
    }
}
