// Stand-in for Sable's Sable (dev.ryanhcode.sable): the library's entry point, its helper and (stand-in wiring) its hooks into the host.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelTicketsSavedData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class Sable {
    public static final Helper HELPER = new Helper();
    private static boolean initialized;

    private Sable() {
    }

    /**
     * Stand-in wiring, what loading the Sable mod does: hooks it into NeoForge.EVENT_BUS once.
     * After each server level's tick its physics steps; a level save writes its bodies into
     * holding storage and marks the tickets to save; a loaded chunk brings back the bodies held
     * there. Called by the start (and, as a fallback, when the first container is made).
     */
    public static synchronized void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(LevelTickEvent.Post.class, event -> {
            if (event.getLevel() instanceof ServerLevel level) container(level).physicsSystem().tick();
        });
        NeoForge.EVENT_BUS.addListener(LevelEvent.Save.class, event -> {
            if (event.getLevel() instanceof ServerLevel level) {
                container(level).getHoldingChunkMap().saveAll();
                SubLevelTicketsSavedData.getOrLoad(level).setDirty();
            }
        });
        NeoForge.EVENT_BUS.addListener(ChunkEvent.Load.class, event -> {
            if (event.getLevel() instanceof ServerLevel level) container(level).getHoldingChunkMap().onChunkLoaded(event.getChunk().getPos());
        });
    }

    private static ServerSubLevelContainer container(ServerLevel level) {
        return SubLevelContainer.getContainer(level);
    }

    public static final class Helper {
        /** A position inside a body's plot, mapped through that body's pose into the world; others unchanged. */
        public Vec3 projectOutOfSubLevel(Level level, Vec3 position) {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            SubLevel subLevel = container == null ? null : container.getSubLevelAt(position.x, position.z);
            return subLevel == null ? position : subLevel.logicalPose().transformPosition(position);
        }
    }
}
