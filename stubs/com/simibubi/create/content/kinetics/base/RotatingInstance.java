// Stand-in for Create's RotatingInstance (com.simibubi.create.content.kinetics.base): keeps position, rotation, axis, speed and light.
package com.simibubi.create.content.kinetics.base;

import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.lib.instance.AbstractInstance;
import dev.engine_room.flywheel.lib.instance.FlatLit;

import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class RotatingInstance extends AbstractInstance implements FlatLit {
    public float x, y, z;
    public final Quaternionf rotation = new Quaternionf();
    public final Vector3f rotationAxis = new Vector3f(0, 1, 0);
    public float rotationalSpeed;
    public float rotationOffset;
    public int light;
    public int color = 0xFFFFFF;

    public RotatingInstance(InstanceType<? extends RotatingInstance> type) {
        super(type);
    }

    /** Turns the model so that its from side points along the positive direction of axis. */
    public RotatingInstance rotateToFace(Direction from, Direction.Axis to) {
        Direction target = Direction.get(Direction.AxisDirection.POSITIVE, to);
        rotation.rotationTo(from.getStepX(), from.getStepY(), from.getStepZ(), target.getStepX(), target.getStepY(), target.getStepZ());
        return this;
    }

    public RotatingInstance setup(KineticBlockEntity blockEntity) {
        return setup(blockEntity, blockEntity.getSpeed());
    }

    public RotatingInstance setup(KineticBlockEntity blockEntity, float speed) {
        return setup(blockEntity, KineticBlockEntityRenderer.getRotationAxisOf(blockEntity), speed);
    }

    public RotatingInstance setup(KineticBlockEntity blockEntity, Direction.Axis axis, float speed) {
        setRotationAxis(axis);
        rotationalSpeed = speed;
        rotationOffset = KineticBlockEntityRenderer.getRotationOffsetForPosition(blockEntity, blockEntity.getBlockPos(), axis);
        return this;
    }

    public RotatingInstance setRotationAxis(Direction.Axis axis) {
        Direction d = Direction.get(Direction.AxisDirection.POSITIVE, axis);
        rotationAxis.set(d.getStepX(), d.getStepY(), d.getStepZ());
        return this;
    }

    public RotatingInstance setPosition(Vec3i pos) {
        return setPosition(pos.getX(), pos.getY(), pos.getZ());
    }

    public RotatingInstance setPosition(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public RotatingInstance setColor(int color) {
        this.color = color;
        return this;
    }

    @Override
    public RotatingInstance light(int packedLight) {
        light = packedLight;
        return this;
    }
}
