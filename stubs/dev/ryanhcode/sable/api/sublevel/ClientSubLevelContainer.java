// Stand-in for Sable's ClientSubLevelContainer (dev.ryanhcode.sable.api.sublevel): the client level's bodies, kept in step with the server's.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import net.minecraft.world.level.Level;

public class ClientSubLevelContainer extends SubLevelContainer {
    private final Level level;

    public ClientSubLevelContainer(Level level) {
        this.level = level;
    }

    @Override
    public Level getLevel() {
        return level;
    }

    /** What the server sends about a body: made on first sight, posed afterwards (the plot's blocks come as block updates). */
    public void receive(ServerSubLevel body) {
        if (getSubLevel(body.getUniqueId()) instanceof ClientSubLevel known) {
            known.logicalPose().set(body.logicalPose());
        } else {
            add(new ClientSubLevel(level, body.getUniqueId(), LevelPlot.load(level, body.getPlot().save()), new Pose3d(body.logicalPose())));
        }
    }

    public void receiveRemoval(SubLevel body, SubLevelRemovalReason reason) {
        remove(getSubLevel(body.getUniqueId()), reason);
    }
}
