// Stand-in for Create's KineticBlockEntityRenderer (com.simibubi.create.content.kinetics.base): turns a model with the block entity's speed.
package com.simibubi.create.content.kinetics.base;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.simpleRelays.ShaftBlock;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntityRenderer<T extends KineticBlockEntity> implements BlockEntityRenderer<T> {
    @Override
    public void render(T be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
        if (VisualizationManager.supportsVisualization(be.getLevel()))
            return;
        // Create picks the render type per block state; this stub always draws into the solid
        // buffer.
        renderRotatingBuffer(be, CachedBuffers.block(getRenderedBlockState(be)), ms, buffer.getBuffer(RenderType.solid()), light);
    }

    protected BlockState getRenderedBlockState(T be) {
        return be.getBlockState();
    }

    public static void renderRotatingKineticBlock(KineticBlockEntity be, BlockState renderedState, PoseStack ms,
            VertexConsumer buffer, int light) {
        renderRotatingBuffer(be, CachedBuffers.block(renderedState), ms, buffer, light);
    }

    public static void renderRotatingBuffer(KineticBlockEntity be, SuperByteBuffer superBuffer, PoseStack ms,
            VertexConsumer buffer, int light) {
        standardKineticRotationTransform(superBuffer, be, light).renderInto(ms, buffer);
    }

    public static SuperByteBuffer standardKineticRotationTransform(SuperByteBuffer buffer, KineticBlockEntity be, int light) {
        Direction.Axis axis = getRotationAxisOf(be);
        return kineticRotationTransform(buffer, be, axis, getAngleForBe(be, be.getBlockPos(), axis), light);
    }

    public static SuperByteBuffer kineticRotationTransform(SuperByteBuffer buffer, KineticBlockEntity be, Direction.Axis axis,
            float angle, int light) {
        return buffer.light(light).rotateCentered(angle, Direction.get(Direction.AxisDirection.POSITIVE, axis));
    }

    /** Angle in radians: speed in RPM turns 360 * speed / 1200 degrees per game tick. */
    public static float getAngleForBe(KineticBlockEntity be, BlockPos pos, Direction.Axis axis) {
        // Create uses render time including partial ticks; game time here makes the model turn in
        // whole-tick steps.
        float time = be.getLevel() == null ? 0 : be.getLevel().getGameTime();
        float degrees = (time * be.getSpeed() * 3f / 10 + getRotationOffsetForPosition(be, pos, axis)) % 360;
        return (float) Math.toRadians(degrees);
    }

    public static float getRotationOffsetForPosition(KineticBlockEntity be, BlockPos pos, Direction.Axis axis) {
        // Always 0 here; Create offsets alternating positions and large cogwheels so neighbouring
        // cog teeth mesh.
        return 0;
    }

    public static Direction.Axis getRotationAxisOf(KineticBlockEntity be) {
        BlockState state = be.getBlockState();
        return state.getBlock() instanceof IRotate rotate ? rotate.getRotationAxis(state) : Direction.Axis.Y;
    }

    public static BlockState shaft(Direction.Axis axis) {
        return AllBlocks.SHAFT.getDefaultState().setValue(ShaftBlock.AXIS, axis);
    }
}
