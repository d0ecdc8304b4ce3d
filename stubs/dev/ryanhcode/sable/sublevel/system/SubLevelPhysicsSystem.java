// Stand-in for Sable's SubLevelPhysicsSystem (dev.ryanhcode.sable.sublevel.system): a level's physics, stepped once per server tick.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePostPhysicsTickEvent;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;

public final class SubLevelPhysicsSystem {
    public static final double TICK_SECONDS = 1.0 / 20.0;
    private final ServerSubLevelContainer container;
    private final PhysicsPipeline pipeline = new PhysicsPipeline();

    public SubLevelPhysicsSystem(ServerSubLevelContainer container) {
        this.container = container;
    }

    public static SubLevelPhysicsSystem get(ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        return container == null ? null : container.physicsSystem();
    }

    public ServerLevel getLevel() {
        return container.getLevel();
    }

    public PhysicsPipeline getPipeline() {
        return pipeline;
    }

    /** Pre event, one pipeline step, bodies' last pose and bounds, the client's copies, post event. */
    public void tick() {
        container.startIfNeeded();
        NeoForge.EVENT_BUS.post(new ForgeSablePrePhysicsTickEvent(this));
        List<ServerSubLevel> bodies = new ArrayList<>();
        for (SubLevel subLevel : container.getAllSubLevels()) {
            if (subLevel instanceof ServerSubLevel body && !body.isRemoved()) bodies.add(body);
        }
        pipeline.step(bodies, TICK_SECONDS);
        ClientSubLevelContainer client = container.clientContainer() instanceof ClientSubLevelContainer mirror ? mirror : null;
        for (ServerSubLevel body : bodies) {
            body.updateLastPose();
            body.forceUpdateGlobalBounds();
            if (client != null) client.receive(body);
        }
        NeoForge.EVENT_BUS.post(new ForgeSablePostPhysicsTickEvent(this));
    }
}
