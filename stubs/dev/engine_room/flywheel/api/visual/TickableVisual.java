// Stand-in for Flywheel's TickableVisual (dev.engine_room.flywheel.api.visual): a visual updated each tick.
package dev.engine_room.flywheel.api.visual;

public interface TickableVisual extends Visual {
    interface Context {
    }
}
