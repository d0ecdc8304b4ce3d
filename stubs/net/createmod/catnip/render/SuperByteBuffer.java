// Stand-in for Catnip's SuperByteBuffer (net.createmod.catnip.render): keeps its transforms, light and each draw (no geometry here).
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class SuperByteBuffer {
    /** The partial model (or null for a plain block model) and the state it was made for. */
    public final PartialModel model;
    public final BlockState state;
    private final Matrix4f base;
    private final Matrix4f transforms = new Matrix4f();
    private int packedLight = -1;
    private int color = 0xFFFFFFFF;

    /** The last draw: pose times base times transforms, its light and consumer; and how many draws. */
    public Matrix4f lastPose;
    public int lastLight = -1;
    public int lastColor;
    public VertexConsumer lastConsumer;
    public int renderCount;

    public SuperByteBuffer(PartialModel model, BlockState state, Matrix4f base) {
        this.model = model;
        this.state = state;
        this.base = base == null ? new Matrix4f() : new Matrix4f(base);
    }

    public SuperByteBuffer light(int packedLight) {
        this.packedLight = packedLight;
        return this;
    }

    public SuperByteBuffer translate(double x, double y, double z) {
        transforms.translate((float) x, (float) y, (float) z);
        return this;
    }

    public SuperByteBuffer rotate(Quaternionf rotation) {
        transforms.rotate(rotation);
        return this;
    }

    public SuperByteBuffer rotate(float radians, Direction axis) {
        return rotate(new Quaternionf().rotationAxis(radians, axis.getStepX(), axis.getStepY(), axis.getStepZ()));
    }

    public SuperByteBuffer center() {
        return translate(.5, .5, .5);
    }

    public SuperByteBuffer uncenter() {
        return translate(-.5, -.5, -.5);
    }

    public SuperByteBuffer rotateCentered(float radians, Direction axis) {
        return center().rotate(radians, axis).uncenter();
    }

    /** Records the draw, then resets the transforms for the next use of this cached buffer. */
    public void renderInto(PoseStack ms, VertexConsumer consumer) {
        lastPose = new Matrix4f(ms.last().pose()).mul(base).mul(transforms);
        lastLight = packedLight;
        lastColor = color;
        lastConsumer = consumer;
        renderCount++;
        reset();
    }

    public SuperByteBuffer reset() {
        transforms.identity();
        packedLight = -1;
        color = 0xFFFFFFFF;
        return this;
    }
}
