// Stand-in for Flywheel's Visual (dev.engine_room.flywheel.api.visual): a set of instances for one object.
package dev.engine_room.flywheel.api.visual;

public interface Visual {
    void update(float partialTick);
}
