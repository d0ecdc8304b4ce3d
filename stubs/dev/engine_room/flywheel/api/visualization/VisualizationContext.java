// Stand-in for Flywheel's VisualizationContext (dev.engine_room.flywheel.api.visualization): where visuals get instancers.
package dev.engine_room.flywheel.api.visualization;

import dev.engine_room.flywheel.api.instance.InstancerProvider;

import net.minecraft.core.Vec3i;

public interface VisualizationContext {
    InstancerProvider instancerProvider();

    /**
     * Fixed at zero here, unlike Flywheel, where each context supplies its own origin.
     */
    default Vec3i renderOrigin() {
        return Vec3i.ZERO;
    }
}
