/*
 * Renders the block as three model parts that share pose transforms. The facing rotates everything
 * about the block centre, and the static base is drawn first. A lifted layer then moves up by the
 * interpolated lift. The roller part is additionally tilted by the interpolated roller angle about
 * a fixed pivot. Both values come from the block entity each frame using partialTick.
 */
package net.landeno.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.landeno.ModPartials;
import net.landeno.block.HeckfraeseBlock;
import net.landeno.block.HeckfraeseBlockEntity;
import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.state.BlockState;

public class HeckfraeseRenderer implements BlockEntityRenderer<HeckfraeseBlockEntity> {
    // Pivot of the roller assembly
    private static final double ROLLER_Y = HeckfraeseBlockEntity.ROLLER_Y;
    private static final double ROLLER_Z = HeckfraeseBlockEntity.ROLLER_Z;

    public HeckfraeseRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(HeckfraeseBlockEntity be, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int light, int overlay) {
        BlockState state = be.getBlockState();
        // A state without a FACING property draws nothing.
        if (!state.hasProperty(HeckfraeseBlock.FACING)) return;

        poseStack.pushPose();
        // Moves the origin to the block's horizontal centre so the facing rotation turns the
        // models in place.
        poseStack.translate(0.5, 0.0, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(-state.getValue(HeckfraeseBlock.FACING).toYRot()));

        // Static chassis
        CachedBuffers.partial(ModPartials.HECKFRAESE_BASE, state)
                .light(light).renderInto(poseStack, buffers.getBuffer(RenderType.solid()));

        // Everything that rises with the segment
        poseStack.pushPose();
        // The lift applies inside the inner push, so the base drawn above stays put.
        poseStack.translate(0.0, be.smoothedLift(partialTick), 0.0);

        CachedBuffers.partial(ModPartials.HECKFRAESE_EXTRA1, state)
                .light(light).renderInto(poseStack, buffers.getBuffer(RenderType.solid()));

        // Roller assembly tilts around its own (moving) axis, so it rides along
        poseStack.translate(0.0, ROLLER_Y, ROLLER_Z);
        // Translate to the pivot, rotate, translate back: the net effect is a rotation about
        // (ROLLER_Y, ROLLER_Z) in the frame that is already lifted and turned.
        poseStack.mulPose(Axis.XP.rotationDegrees(-be.smoothedRollerAngle(partialTick)));
        poseStack.translate(0.0, -ROLLER_Y, -ROLLER_Z);

        CachedBuffers.partial(ModPartials.HECKFRAESE_EXTRA2, state)
                .light(light).renderInto(poseStack, buffers.getBuffer(RenderType.solid()));

        // These two pops match the two pushes above.
        poseStack.popPose();
        poseStack.popPose();
    }
}
