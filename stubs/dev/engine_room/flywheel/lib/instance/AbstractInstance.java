// Stand-in for Flywheel's AbstractInstance (dev.engine_room.flywheel.lib.instance): keeps its type, model and state.
package dev.engine_room.flywheel.lib.instance;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.model.Model;

public abstract class AbstractInstance implements Instance {
    protected final InstanceType<?> type;
    /** Stand-in: the model its instancer was asked for. */
    public Model model;
    public int changeCount;
    public boolean deleted;

    protected AbstractInstance(InstanceType<?> type) {
        this.type = type;
    }

    @Override
    public void setChanged() {
        // Only counted here; Flywheel marks the instance's handle changed instead.
        changeCount++;
    }

    @Override
    public void delete() {
        deleted = true;
    }
}
