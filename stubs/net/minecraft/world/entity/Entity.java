// Stand-in for Minecraft's Entity (net.minecraft.world.entity): position, rotation, bounding box, riding, synced data
// and NBT save/load.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final EntityType<?> type;
    protected Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData entityData;
    protected final RandomSource random = RandomSource.create();
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    public float yRotO, xRotO;
    public double xo, yo, zo, xOld, yOld, zOld;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    public int tickCount;
    public boolean noPhysics, blocksBuilding;
    private boolean onGround, shiftKeyDown, noGravity;
    @Nullable private RemovalReason removalReason;
    @Nullable private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        // Only the subclass's own entries are defined here; Minecraft's constructor first adds the
        // shared flags, air supply, custom name, pose and similar entries, which this stub keeps
        // as plain fields or leaves out.
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level l) { level = l; }
    @Nullable public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID id) { uuid = id; }
    public SynchedEntityData getEntityData() { return entityData; }
    public void onSyncedDataUpdated(net.minecraft.network.syncher.EntityDataAccessor<?> key) {}

    // ---- position and rotation
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public BlockPos blockPosition() { return blockPosition; }
    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition); }
    public void setPos(double x, double y, double z) { setPosRaw(x, y, z); setBoundingBox(makeBoundingBox()); }
    public final void setPosRaw(double x, double y, double z) { position = new Vec3(x, y, z); blockPosition = BlockPos.containing(x, y, z); }
    public void moveTo(double x, double y, double z, float yaw, float pitch) { setPos(x, y, z); setYRot(yaw); setXRot(pitch); setOldPosAndRot(); }
    public void moveTo(double x, double y, double z) { setPos(x, y, z); setOldPosAndRot(); }
    /**
     * Riders are not moved along, unlike Minecraft's server-side teleportTo, which repositions
     * passengers after the move.
     */
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z, getYRot(), getXRot()); }
    public void setOldPosAndRot() { xo = xOld = position.x; yo = yOld = position.y; zo = zOld = position.z; yRotO = yRot; xRotO = xRot; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float r) { if (Float.isFinite(r)) yRot = r; }
    public void setXRot(float r) { if (Float.isFinite(r)) xRot = r; }
    public float getYHeadRot() { return 0F; }
    public void setYHeadRot(float r) {}
    public float getYRot(float partial) { return partial == 1F ? yRot : Mth.lerp(partial, yRotO, yRot); }
    public float getViewYRot(float partial) { return getYRot(partial); }
    public float getViewXRot(float partial) { return partial == 1F ? xRot : Mth.lerp(partial, xRotO, xRot); }
    public Direction getDirection() { return Direction.fromYRot(getYRot()); }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public Vec3 getLookAngle() { return getViewVector(1F); }
    public Vec3 getViewVector(float partial) { return Vec3.directionFromRotation(getViewXRot(partial), getViewYRot(partial)); }
    public float getEyeHeight() { return dimensions.eyeHeight(); }
    public double getEyeY() { return position.y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }

    // ---- size
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB box) { bb = box; }
    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }
    public float getBbHeight() { return dimensions.height(); }

    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }
    public double distanceToSqr(Vec3 v) { return position.distanceToSqr(v); }

    // ---- life cycle
    public void tick() { baseTick(); }
    /**
     * Does nothing in this stub, whereas Minecraft's baseTick handles fire, fluids, portals and
     * falling below the world.
     */
    public void baseTick() {}
    public void rideTick() { setDeltaMovement(Vec3.ZERO); tick(); if (vehicle != null) vehicle.positionRider(this); }
    public void onAddedToLevel() {}
    public boolean isRemoved() { return removalReason != null; }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (reason.shouldDestroy()) { ejectPassengers(); stopRiding(); }
        onRemovedFromLevel();
    }
    public void onRemovedFromLevel() {}
    public boolean isAlive() { return !isRemoved(); }

    // ---- riding
    public boolean startRiding(Entity v, boolean force) {
        if (v == vehicle || v == this || v.isRemoved()) return false;
        for (Entity e = v; e != null; e = e.vehicle) if (e == this) return false;
        if (!force && !v.canAddPassenger(this)) return false;
        if (isPassenger()) stopRiding();
        vehicle = v;
        v.addPassenger(this);
        v.positionRider(this);
        return true;
    }
    public void stopRiding() { removeVehicle(); }
    public void removeVehicle() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.removePassenger(this);
            if (this instanceof LivingEntity le && !old.isRemoved()) { Vec3 out = old.getDismountLocationForPassenger(le); setPos(out.x, out.y, out.z); }
        }
    }
    protected void addPassenger(Entity passenger) {
        if (passenger.getVehicle() != this) throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)");
        passengers.add(passenger);
    }
    protected void removePassenger(Entity passenger) { passengers.remove(passenger); }
    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }
    public void ejectPassengers() { for (Entity p : new ArrayList<>(passengers)) p.stopRiding(); }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public boolean hasPassenger(Entity e) { return passengers.contains(e); }
    public boolean isPassenger() { return vehicle != null; }
    @Nullable public Entity getVehicle() { return vehicle; }
    public final void positionRider(Entity passenger) { positionRider(passenger, Entity::setPos); }
    protected void positionRider(Entity passenger, MoveFunction mover) {
        if (!hasPassenger(passenger)) return;
        mover.accept(passenger, getX(), getY() + getBbHeight() * 0.75, getZ());
    }
    public void onPassengerTurned(Entity passenger) {}
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) { return new Vec3(getX(), getBoundingBox().maxY, getZ()); }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    // ---- interaction
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public boolean isPickable() { return false; }
    public float getPickRadius() { return 0F; }
    public boolean isPushable() { return false; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean s) { shiftKeyDown = s; }
    public boolean isSpectator() { return false; }

    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity serverEntity) { return new ClientboundAddEntityPacket(this, serverEntity); }

    // ---- NBT
    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Writes only these few keys; Minecraft's also saves fall distance, fire, air,
        // invulnerability, custom name, tags, passengers and more.
        ListTag pos = new ListTag(); pos.add(DoubleTag.valueOf(getX())); pos.add(DoubleTag.valueOf(getY())); pos.add(DoubleTag.valueOf(getZ()));
        tag.put("Pos", pos);
        ListTag motion = new ListTag(); motion.add(DoubleTag.valueOf(deltaMovement.x)); motion.add(DoubleTag.valueOf(deltaMovement.y)); motion.add(DoubleTag.valueOf(deltaMovement.z));
        tag.put("Motion", motion);
        ListTag rot = new ListTag(); rot.add(FloatTag.valueOf(yRot)); rot.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rot);
        tag.putUUID("UUID", uuid);
        tag.putBoolean("OnGround", onGround);
        if (noGravity) tag.putBoolean("NoGravity", true);
        addAdditionalSaveData(tag);
        return tag;
    }
    public boolean save(CompoundTag tag) { if (isPassenger() || isRemoved()) return false; saveId(tag); saveWithoutId(tag); return true; }
    private void saveId(CompoundTag tag) { tag.putString("id", String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(type))); }
    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", 6), motion = tag.getList("Motion", 6), rot = tag.getList("Rotation", 5);
        if (pos.size() == 3) setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        // Motion is kept as stored, whereas Minecraft zeroes any component whose size exceeds 10;
        // only these few keys are read.
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        if (rot.size() == 2) { setYRot(rot.getFloat(0)); setXRot(rot.getFloat(1)); }
        setOldPosAndRot();
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        onGround = tag.getBoolean("OnGround");
        noGravity = tag.getBoolean("NoGravity");
        readAdditionalSaveData(tag);
    }

    @Override public String toString() { return getClass().getSimpleName() + "[" + id + " @ " + position + "]"; }

    public enum RemovalReason {
        /**
         * Only three of Minecraft's removal reasons; KILLED and UNLOADED_TO_CHUNK are absent.
         */
        DISCARDED(true, false), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);
        private final boolean destroy, save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        public boolean shouldDestroy() { return destroy; }
    }
}
