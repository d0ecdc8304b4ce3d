// Stand-in for Flywheel's VisualizationManager (dev.engine_room.flywheel.api.visualization): whether a level is visualized.
package dev.engine_room.flywheel.api.visualization;

import net.minecraft.world.level.LevelAccessor;

public final class VisualizationManager {
    // Stand-in switch: no Flywheel backend runs here, so renderers draw everything unless a run turns it on.
    public static volatile boolean backendOn;

    private VisualizationManager() {
    }

    public static boolean supportsVisualization(LevelAccessor level) {
        return backendOn && level != null && level.isClientSide();
    }
}
