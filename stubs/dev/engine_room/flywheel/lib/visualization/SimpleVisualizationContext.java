// Stand-in wiring (not in Flywheel): a visualization context whose instancers keep every instance they create.
package dev.engine_room.flywheel.lib.visualization;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.instance.Instancer;
import dev.engine_room.flywheel.api.instance.InstancerProvider;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.AbstractInstance;

import java.util.ArrayList;
import java.util.List;

public class SimpleVisualizationContext implements VisualizationContext, InstancerProvider {
    public final List<Instance> instances = new ArrayList<>();

    @Override
    public InstancerProvider instancerProvider() {
        return this;
    }

    @Override
    public <I extends Instance> Instancer<I> instancer(InstanceType<I> type, Model model) {
        return () -> {
            I instance = type.create();
            if (instance instanceof AbstractInstance a)
                a.model = model;
            instances.add(instance);
            return instance;
        };
    }

    /**
     * Deleted instances stay in the instances list; only this view leaves out those whose deleted
     * flag is set.
     */
    public List<Instance> liveInstances() {
        return instances.stream().filter(i -> !(i instanceof AbstractInstance a && a.deleted)).toList();
    }
}
