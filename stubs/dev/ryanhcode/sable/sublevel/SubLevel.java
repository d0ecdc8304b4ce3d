// Stand-in for Sable's SubLevel (dev.ryanhcode.sable.sublevel): a moving block structure living in a plot of its level.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.UUID;

public abstract class SubLevel {
    private final UUID uniqueId;
    private final LevelPlot plot;
    private final Pose3d logicalPose;
    private boolean removed;

    protected SubLevel(UUID uniqueId, LevelPlot plot, Pose3d pose) {
        this.uniqueId = uniqueId;
        this.plot = plot;
        this.logicalPose = pose;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    public Pose3d logicalPose() {
        return logicalPose;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void markRemoved() {
        removed = true;
    }
}
