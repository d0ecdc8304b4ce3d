// Stand-in for Flywheel's AbstractVisual (dev.engine_room.flywheel.lib.visual): context, level and deletion.
package dev.engine_room.flywheel.lib.visual;

import dev.engine_room.flywheel.api.instance.InstancerProvider;
import dev.engine_room.flywheel.api.visual.Visual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;

import net.minecraft.world.level.Level;

public abstract class AbstractVisual implements Visual {
    protected final VisualizationContext visualizationContext;
    protected final Level level;

    public AbstractVisual(VisualizationContext ctx, Level level, float partialTick) {
        this.visualizationContext = ctx;
        this.level = level;
    }

    public InstancerProvider instancerProvider() {
        return visualizationContext.instancerProvider();
    }

    @Override
    public void update(float partialTick) {
    }

    /**
     * No delete() here runs it, unlike Flywheel's.
     */
    protected abstract void _delete();
}
