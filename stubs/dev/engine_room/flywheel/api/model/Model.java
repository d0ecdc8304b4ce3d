// Stand-in for Flywheel's Model (dev.engine_room.flywheel.api.model): what instances draw.
package dev.engine_room.flywheel.api.model;

public interface Model {
}
