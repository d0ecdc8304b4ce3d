/*
 * Draws a cableway support from two cached partial models: a base turned to face along the route,
 * and a roller set tilted to the cable's slope at the support. Both the yaw and the tilt come from
 * the tangent that GondolaTrack.supportRollerTangent computes through the previous node, this
 * support and the next node. If a neighbor or the level is missing, the base falls back to the
 * block's horizontal facing and the rollers stay level. Rendering is culled by the configured
 * cable render distance.
 */
package net.landeno.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.landeno.ModPartials;
import net.landeno.block.CablewaySupportBlock;
import net.landeno.block.CablewaySupportBlockEntity;
import net.landeno.block.GondolaTrack;
import net.landeno.config.LandenoConfig;
import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class CablewaySupportRenderer implements BlockEntityRenderer<CablewaySupportBlockEntity> {
    /**
     * Roller tilt limit of 55 degrees, in radians.
     */
    private static final float MAX_ROLLER_TILT = (float) Math.toRadians(55.0D);
    /**
     * Height above the block's base of the horizontal line the rollers pivot around.
     */
    private static final double ROLLER_PIVOT_HEIGHT = 1.5D;

    public CablewaySupportRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(
            CablewaySupportBlockEntity blockEntity,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay
    ) {
        poseStack.pushPose();
        // Centers the origin horizontally so yaw turns the model about the block's vertical axis.
        poseStack.translate(0.5D, 0.0D, 0.5D);

        BlockPos previous = blockEntity.getPreviousNode();
        BlockPos next = blockEntity.getNextNode();
        BlockState state = blockEntity.getBlockState();

        Vec3 tangent = routeTangent(blockEntity, previous, next);
        float rollerTilt = 0.0F;

        if (tangent != null) {
            double horizontalLength = Math.sqrt(tangent.x * tangent.x + tangent.z * tangent.z);
            // A near-vertical tangent has no usable heading, so both yaw and tilt are skipped. In
            // that case the facing fallback is not used either.
            if (horizontalLength > 1.0E-6D) {
                // atan2(x, z) gives yaw from +Z: a tangent along +X yields π/2, the same as EAST
                // in rotationFor.
                poseStack.mulPose(Axis.YP.rotation((float) Math.atan2(tangent.x, tangent.z)));
                // A rising tangent gives a negative tilt. Example: tangent (0, 1, 1) gives -45°;
                // anything steeper than 55° is clamped.
                rollerTilt = clamp((float) -Math.atan2(tangent.y, horizontalLength), -MAX_ROLLER_TILT, MAX_ROLLER_TILT);
            }
        } else if (state.hasProperty(CablewaySupportBlock.HORIZONTAL_FACING)) {
            poseStack.mulPose(Axis.YP.rotation(rotationFor(state.getValue(CablewaySupportBlock.HORIZONTAL_FACING))));
        }

        CachedBuffers.partial(ModPartials.CABLEWAY_SUPPORT_BASE, state)
                .light(packedLight)
                .renderInto(poseStack, bufferSource.getBuffer(RenderType.solid()));

        // This nested pose confines the tilt to the rollers, leaving the base unaffected.
        poseStack.pushPose();
        // Moving up, rotating and moving back down turns the rollers about the pivot line instead
        // of the block's base.
        poseStack.translate(0.0D, ROLLER_PIVOT_HEIGHT, 0.0D);
        poseStack.mulPose(Axis.XP.rotation(rollerTilt));
        poseStack.translate(0.0D, -ROLLER_PIVOT_HEIGHT, 0.0D);
        CachedBuffers.partial(ModPartials.CABLEWAY_SUPPORT_ROLLERS, state)
                .light(packedLight)
                .renderInto(poseStack, bufferSource.getBuffer(RenderType.solid()));
        poseStack.popPose();

        poseStack.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen(CablewaySupportBlockEntity blockEntity) {
        return false;
    }

    public int getViewDistance() {
        return LandenoConfig.CLIENT.cableRenderDistance.get();
    }

    @Override
    public boolean shouldRender(CablewaySupportBlockEntity blockEntity, Vec3 cameraPos) {
        // Squared distances avoid a square root. Example: a render distance of 64 compares against
        // 4096.
        return blockEntity.getRenderBoundingBox().distanceToSqr(cameraPos) < (double) getViewDistance() * getViewDistance();
    }

    /**
     * NORTH and any non-horizontal facing map to 0.
     */
    private static float rotationFor(Direction facing) {
        return switch (facing) {
            case EAST -> Mth.HALF_PI;
            case SOUTH -> Mth.PI;
            case WEST -> -Mth.HALF_PI;
            default -> 0.0F;
        };
    }

    /**
     * Returns null until both neighbors are linked and the block entity has a level.
     */
    private static Vec3 routeTangent(CablewaySupportBlockEntity support, BlockPos previous, BlockPos next) {
        if (previous == null || next == null || support.getLevel() == null) {
            return null;
        }

        return GondolaTrack.supportRollerTangent(
                nodeCenter(support, previous),
                supportCenter(support.getBlockPos()),
                nodeCenter(support, next),
                support.getRouteSag()
        );
    }

    /**
     * A neighbor that is itself a support uses the same raised center as this one. Any other node
     * uses its center raised by GondolaTrack.HEIGHT_OFFSET, so the tangent passes through the
     * cable's height at each end.
     */
    private static Vec3 nodeCenter(CablewaySupportBlockEntity source, BlockPos node) {
        if (source.getLevel().getBlockEntity(node) instanceof CablewaySupportBlockEntity) {
            return supportCenter(node);
        }
        return Vec3.atCenterOf(node).add(0.0D, GondolaTrack.HEIGHT_OFFSET, 0.0D);
    }

    private static Vec3 supportCenter(BlockPos support) {
        // Cable height at a support: 0.95 above the block center.
        return Vec3.atCenterOf(support).add(0.0D, 0.95D, 0.0D);
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
