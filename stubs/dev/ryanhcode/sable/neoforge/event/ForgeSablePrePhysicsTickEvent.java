// Stand-in for Sable's ForgeSablePrePhysicsTickEvent (dev.ryanhcode.sable.neoforge.event): posted on NeoForge.EVENT_BUS before each physics step.
package dev.ryanhcode.sable.neoforge.event;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import net.neoforged.bus.api.Event;

public class ForgeSablePrePhysicsTickEvent extends Event {
    private final SubLevelPhysicsSystem physicsSystem;

    public ForgeSablePrePhysicsTickEvent(SubLevelPhysicsSystem physicsSystem) {
        this.physicsSystem = physicsSystem;
    }

    public SubLevelPhysicsSystem getPhysicsSystem() {
        return physicsSystem;
    }
}
