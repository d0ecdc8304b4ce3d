/*
 * Flywheel visual for the cableway wheel: a single rotating instance built from the partial model
 * matching the wheel's color and driven by Create's kinetic setup. Each update rebuilds the
 * instance when the block entity's color differs from the cached one, then refreshes the rotation.
 * Ticking, lighting, crumbling and deletion all act on that one rotatingModel field.
 */
package net.landeno.client;

import com.simibubi.create.content.kinetics.base.KineticBlockEntityVisual;
import com.simibubi.create.content.kinetics.base.RotatingInstance;
import com.simibubi.create.foundation.render.AllInstanceTypes;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visual.TickableVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.model.Models;
import dev.engine_room.flywheel.lib.visual.SimpleTickableVisual;

import java.util.function.Consumer;

import net.landeno.ModPartials;
import net.landeno.block.CablewayWheelColor;
import net.landeno.block.SeilbahnRadBlockEntity;
import net.minecraft.core.Direction;

public final class CablewayWheelVisual extends KineticBlockEntityVisual<SeilbahnRadBlockEntity> implements SimpleTickableVisual {
    /**
     * Color of the current instance; a value that differs by != triggers a rebuild.
     */
    private CablewayWheelColor color;
    private RotatingInstance rotatingModel;

    public CablewayWheelVisual(VisualizationContext context, SeilbahnRadBlockEntity blockEntity, float partialTick) {
        super(context, blockEntity, partialTick);
        // Building the instance in the constructor makes rotatingModel non-null for every later
        // callback.
        rebuildModel(blockEntity.getWheelColor());
    }

    @Override
    public void update(float partialTick) {
        CablewayWheelColor currentColor = blockEntity.getWheelColor();
        if (currentColor != color) {
            rebuildModel(currentColor);
        }

        // Refreshes the rotation state from the block entity each update and marks the instance
        // for upload.
        rotatingModel.setup(blockEntity).setChanged();
    }

    @Override
    public void tick(TickableVisual.Context context) {
        applyOverstressEffect(blockEntity, rotatingModel);
    }

    @Override
    public void updateLight(float partialTick) {
        relight(rotatingModel);
    }

    @Override
    protected void _delete() {
        rotatingModel.delete();
    }

    @Override
    public void collectCrumblingInstances(Consumer<Instance> consumer) {
        consumer.accept(rotatingModel);
    }

    private void rebuildModel(CablewayWheelColor newColor) {
        // The old instance is deleted first; otherwise it would stay in its instancer next to the
        // new one.
        if (rotatingModel != null) {
            rotatingModel.delete();
        }

        color = newColor;
        Model model = Models.partial(ModPartials.seilbahnRad(newColor));
        // Turns the model's up axis onto the block's kinetic axis before positioning it.
        rotatingModel = instancerProvider()
                .instancer(AllInstanceTypes.ROTATING, model)
                .createInstance()
                .rotateToFace(Direction.UP, rotationAxis())
                .setup(blockEntity)
                .setPosition(getVisualPosition());
        // A newly created instance has no light until updateLight runs, so it is lit here.
        relight(rotatingModel);
        rotatingModel.setChanged();
    }
}
