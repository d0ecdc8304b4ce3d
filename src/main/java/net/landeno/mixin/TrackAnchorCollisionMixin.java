/*
 * Returns an empty collision shape for the block registered as
 * landeno:sommerrodelbahnstreckenpfeiler when the query carries Sable's physics collision context.
 * Any other block, or the same block queried with another context, falls through to the normal
 * getCollisionShape result.
 */
package net.landeno.mixin;

import dev.ryanhcode.sable.api.physics.collider.SableCollisionContext;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockBehaviour.class)
public abstract class TrackAnchorCollisionMixin {
	/**
	 * state.is(ResourceKey) matches against the key of the state's block holder, so this key alone
	 * identifies the block.
	 */
	private static final ResourceKey<Block> TRACK_ANCHOR_BLOCK = ResourceKey.create(
			Registries.BLOCK,
			ResourceLocation.fromNamespaceAndPath("landeno", "sommerrodelbahnstreckenpfeiler")
	);

	@Inject(method = "getCollisionShape", at = @At("HEAD"), cancellable = true)
	private void landeno$ignoreTrackAnchorCollisionForPhysics(
			BlockState state,
			BlockGetter level,
			BlockPos pos,
			CollisionContext context,
			CallbackInfoReturnable<VoxelShape> callback
	) {
		// Both conditions must hold; otherwise the callback is left untouched. setReturnValue on
		// this cancellable callback also cancels the rest of the method.
		if (state.is(TRACK_ANCHOR_BLOCK) && context instanceof SableCollisionContext) {
			callback.setReturnValue(Shapes.empty());
		}
	}
}
