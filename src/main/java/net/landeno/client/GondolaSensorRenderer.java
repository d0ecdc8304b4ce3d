/*
 * Block entity renderer that draws the sensor's clamp model at the point returned by
 * getCablePoint, lit by the light at that point rather than at the sensor block. Visibility
 * follows the configured cable render distance. Off-screen culling is turned off, so the clamp is
 * still drawn when the cable point lies outside the sensor's own block.
 */
package net.landeno.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.landeno.ModPartials;
import net.landeno.block.GondolaSensorBlockEntity;
import net.landeno.config.LandenoConfig;
import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class GondolaSensorRenderer implements BlockEntityRenderer<GondolaSensorBlockEntity> {
    private static final float CLAMP_SIZE = 0.28F;

    public GondolaSensorRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(GondolaSensorBlockEntity blockEntity, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        if (blockEntity.getLevel() == null) {
            return;
        }

        Vec3 cablePoint = blockEntity.getCablePoint(blockEntity.getLevel());
        // Without a cable point nothing is drawn.
        if (cablePoint == null) {
            return;
        }

        BlockPos sensorPos = blockEntity.getBlockPos();
        BlockPos cablePos = BlockPos.containing(cablePoint);
        int cableLight = LevelRenderer.getLightColor(blockEntity.getLevel(), cablePos);

        poseStack.pushPose();
        // The pose starts at the sensor block's corner, so the cable point is made relative to it
        // and shifted by half the clamp size. Example: a sensor at (10, 64, 10) with cable point
        // (12.5, 70, 10.5) gives (2.36, 5.86, 0.36).
        poseStack.translate(
            cablePoint.x - sensorPos.getX() - CLAMP_SIZE / 2.0,
            cablePoint.y - sensorPos.getY() - CLAMP_SIZE / 2.0,
            cablePoint.z - sensorPos.getZ() - CLAMP_SIZE / 2.0
        );
        poseStack.scale(CLAMP_SIZE, CLAMP_SIZE, CLAMP_SIZE);
        CachedBuffers.partial(ModPartials.GONDOLA_SENSOR_CLAMP, blockEntity.getBlockState())
            .light(cableLight)
            .renderInto(poseStack, bufferSource.getBuffer(RenderType.solid()));
        poseStack.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen(GondolaSensorBlockEntity blockEntity) {
        return true;
    }

    @Override
    public int getViewDistance() {
        return LandenoConfig.CLIENT.cableRenderDistance.get();
    }

    @Override
    public boolean shouldRender(GondolaSensorBlockEntity blockEntity, Vec3 cameraPosition) {
        double viewDistance = getViewDistance();
        // Distance is measured from the render bounding box, not the block position, in squared
        // form: with 64 configured, anything under 4096 passes.
        return blockEntity.getRenderBoundingBox().distanceToSqr(cameraPosition) < viewDistance * viewDistance;
    }
}
