// Stand-in for Sable's ClientSubLevel (dev.ryanhcode.sable.sublevel): the client's copy of a body, posed from the server each physics step.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.UUID;
import net.minecraft.world.level.Level;

public class ClientSubLevel extends SubLevel {
    private final Level level;

    public ClientSubLevel(Level level, UUID uniqueId, LevelPlot plot, Pose3d pose) {
        super(uniqueId, plot, pose);
        this.level = level;
    }

    /** The pose drawn this frame: the latest pose received (no interpolation here). */
    public Pose3d renderPose() {
        return logicalPose();
    }
}
