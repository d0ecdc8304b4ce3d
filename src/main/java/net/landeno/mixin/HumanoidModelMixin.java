/*
 * Overrides the leg pose after the humanoid model finishes its own animation setup, so a player
 * whose vehicle is a SledSeatEntity is drawn with both legs held at one fixed pitch and no yaw or
 * roll.
 */
package net.landeno.mixin;

import net.landeno.entity.SledSeatEntity;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidModel.class)
public abstract class HumanoidModelMixin<T extends LivingEntity> {
	/**
	 * Pitch in radians, about -1.43, computed once because ModelPart rotations are stored in
	 * radians.
	 */
	private static final float STRAIGHT_LEG_ANGLE = (float) Math.toRadians(-82.0D);

	@Shadow
	public ModelPart leftLeg;

	@Shadow
	public ModelPart rightLeg;

	/**
	 * Injecting at TAIL runs after all of setupAnim's own assignments, so these values replace the
	 * walking swing and any riding pose. At HEAD they would be overwritten.
	 */
	@Inject(method = "setupAnim", at = @At("TAIL"))
	private void landeno$straightenTobogganRiderLegs(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo callback) {
		if (!(entity instanceof Player player) || !(player.getVehicle() instanceof SledSeatEntity)) {
			return;
		}

		// Yaw and roll are zeroed as well, so no sideways splay set earlier in setupAnim is left
		// on the legs.
		leftLeg.xRot = STRAIGHT_LEG_ANGLE;
		leftLeg.yRot = 0.0F;
		leftLeg.zRot = 0.0F;
		rightLeg.xRot = STRAIGHT_LEG_ANGLE;
		rightLeg.yRot = 0.0F;
		rightLeg.zRot = 0.0F;
	}
}
