// Stand-in for Create's BehaviourType (com.simibubi.create.foundation.blockEntity.behaviour): an identity key.
package com.simibubi.create.foundation.blockEntity.behaviour;

public class BehaviourType<T extends BlockEntityBehaviour> {
    private final String name;

    public BehaviourType(String name) {
        this.name = name;
    }

    public BehaviourType() {
        this("");
    }
}
