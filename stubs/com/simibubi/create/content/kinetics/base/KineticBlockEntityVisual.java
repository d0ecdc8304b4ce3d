// Stand-in for Create's KineticBlockEntityVisual (com.simibubi.create.content.kinetics.base): a kinetic block entity's visual.
package com.simibubi.create.content.kinetics.base;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;

import net.minecraft.core.Direction;

public abstract class KineticBlockEntityVisual<T extends KineticBlockEntity> extends AbstractBlockEntityVisual<T> {
    public static final int OVERSTRESSED_COLOR = 0xFF0000;

    protected final Direction.Axis axis;

    public KineticBlockEntityVisual(VisualizationContext context, T blockEntity, float partialTick) {
        super(context, blockEntity, partialTick);
        axis = KineticBlockEntityRenderer.getRotationAxisOf(blockEntity);
    }

    protected Direction.Axis rotationAxis() {
        return axis;
    }

    /** Overstressed instances are tinted red, others white. */
    protected void applyOverstressEffect(KineticBlockEntity be, RotatingInstance... instances) {
        int color = be.isOverStressed() ? OVERSTRESSED_COLOR : 0xFFFFFF;
        for (RotatingInstance instance : instances)
            if (instance != null && instance.color != color)
                instance.setColor(color).setChanged();
    }
}
