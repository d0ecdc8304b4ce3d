// Stand-in for Sable's ServerSubLevel (dev.ryanhcode.sable.sublevel): a server-side physics body with its user data and save pointer.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import org.joml.Vector3d;

public class ServerSubLevel extends SubLevel {
    /** Velocities in blocks and radians per second; impulses add to them, each physics step rewrites them. */
    public final Vector3d latestLinearVelocity = new Vector3d();
    public final Vector3d latestAngularVelocity = new Vector3d();
    private final ServerLevel level;
    private final Pose3d lastPose;
    private CompoundTag userDataTag;
    private GlobalSavedSubLevelPointer lastSerializationPointer;
    private AABB globalBounds;

    public ServerSubLevel(ServerLevel level, UUID uniqueId, LevelPlot plot, Pose3d pose) {
        super(uniqueId, plot, pose);
        this.level = level;
        this.lastPose = new Pose3d(pose);
        forceUpdateGlobalBounds();
    }

    public CompoundTag getUserDataTag() {
        return userDataTag;
    }

    public void setUserDataTag(CompoundTag tag) {
        this.userDataTag = tag;
    }

    public GlobalSavedSubLevelPointer getLastSerializationPointer() {
        return lastSerializationPointer;
    }

    public void setLastSerializationPointer(GlobalSavedSubLevelPointer pointer) {
        this.lastSerializationPointer = pointer;
    }

    /** Mass for impulses: one unit per block. */
    public double mass() {
        return Math.max(1, getPlot().blocks().size());
    }

    public void updateLastPose() {
        lastPose.set(logicalPose());
    }

    /** World box of the body's block cells under the current pose. */
    public void forceUpdateGlobalBounds() {
        double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        Vector3d corner = new Vector3d();
        for (BlockPos pos : getPlot().blocks()) {
            for (int i = 0; i < 8; i++) {
                logicalPose().transformPosition(corner.set(pos.getX() + (i & 1), pos.getY() + (i >> 1 & 1), pos.getZ() + (i >> 2 & 1)), corner);
                box[0] = Math.min(box[0], corner.x); box[1] = Math.min(box[1], corner.y); box[2] = Math.min(box[2], corner.z);
                box[3] = Math.max(box[3], corner.x); box[4] = Math.max(box[4], corner.y); box[5] = Math.max(box[5], corner.z);
            }
        }
        Vector3d p = logicalPose().position();
        globalBounds = box[0] > box[3] ? new AABB(p.x, p.y, p.z, p.x, p.y, p.z) : new AABB(box[0], box[1], box[2], box[3], box[4], box[5]);
    }

    public SubLevelData save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("uuid", getUniqueId());
        tag.put("plot", getPlot().save());
        tag.put("pose", logicalPose().save());
        if (userDataTag != null) tag.put("user_data", userDataTag.copy());
        return new SubLevelData(getUniqueId(), tag);
    }

    public static ServerSubLevel load(ServerLevel level, SubLevelData data) {
        CompoundTag tag = data.fullTag();
        ServerSubLevel body = new ServerSubLevel(level, data.uuid(), LevelPlot.load(level, tag.getCompound("plot")),
                new Pose3d().load(tag.getCompound("pose")));
        if (tag.contains("user_data")) body.userDataTag = tag.getCompound("user_data").copy();
        return body;
    }
}
