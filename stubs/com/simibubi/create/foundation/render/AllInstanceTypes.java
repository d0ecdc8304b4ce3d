// Stand-in for Create's AllInstanceTypes (com.simibubi.create.foundation.render): only the types landeno uses.
package com.simibubi.create.foundation.render;

import com.simibubi.create.content.kinetics.base.RotatingInstance;

import dev.engine_room.flywheel.api.instance.InstanceType;

public final class AllInstanceTypes {
    /**
     * Lacks the layout and shaders Create's type carries.
     */
    public static final InstanceType<RotatingInstance> ROTATING = new InstanceType<>() {
        @Override
        public RotatingInstance create() {
            return new RotatingInstance(this);
        }
    };

    private AllInstanceTypes() {
    }
}
