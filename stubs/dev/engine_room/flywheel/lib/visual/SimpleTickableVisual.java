// Stand-in for Flywheel's SimpleTickableVisual (dev.engine_room.flywheel.lib.visual): ticked with a context.
package dev.engine_room.flywheel.lib.visual;

import dev.engine_room.flywheel.api.visual.TickableVisual;

public interface SimpleTickableVisual extends TickableVisual {
    void tick(TickableVisual.Context context);
}
