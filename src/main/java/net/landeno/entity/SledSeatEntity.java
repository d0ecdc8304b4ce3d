/*
 * Implements the seat a player rides on a toboggan sled body, linked to that body by a UUID. Once
 * a body id is set, each server tick passes the seat to TobogganConstraintManager.updateSeat.
 * applyPose and setTrackTangent move and orient the seat. The setters publish speed, brake
 * percent, chain-lift state and a body-relative render anchor to clients as synced entity data.
 * Every position or rotation change rebuilds a hitbox that encloses the rotated sled model in
 * place of the type's fixed size, and at most one rider is allowed.
 */
package net.landeno.entity;

import java.util.Optional;
import java.util.UUID;

import net.landeno.aeronautics.TobogganConstraintManager;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/// Rideable seat of a toboggan sled body.
public final class SledSeatEntity extends Entity {
    /**
     * Only the body id is written to save data, so speed, brake, chain-lift state and local delta
     * return to their defined defaults after a reload.
     */
    private static final EntityDataAccessor<Float> DATA_SPEED = SynchedEntityData
            .defineId(SledSeatEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_BRAKE_PERCENT = SynchedEntityData
            .defineId(SledSeatEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_CHAIN_LIFT_ACTIVE = SynchedEntityData
            .defineId(SledSeatEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<java.util.Optional<UUID>> DATA_BODY_UUID = SynchedEntityData
            .defineId(SledSeatEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Vector3f> DATA_LOCAL_DELTA = SynchedEntityData
            .defineId(SledSeatEntity.class, EntityDataSerializers.VECTOR3);

    // Half-extents of the sled model used for the hitbox.
    private static final double HALF_MODEL_WIDTH = 0.375;
    private static final double HALF_MODEL_LENGTH = 0.875;
    private static final double HALF_MODEL_HEIGHT = 0.66;
    private static final float PICK_TOLERANCE = 0.125f;
    /**
     * This value is negative, so subtracting it raises the hitbox center 0.75 blocks above the
     * seat position; SEAT_REAR_OFFSET shifts the center back along the facing direction.
     */
    private static final double SEAT_HEIGHT = -0.75;
    private static final double SEAT_REAR_OFFSET = 0.30;

    /**
     * Set by setBodyId or loaded from save; getSyncedBodyId reads the synced copy instead, which
     * setRenderAnchor can also set.
     */
    @Nullable
    private UUID bodyId;

    public SledSeatEntity(EntityType<? extends SledSeatEntity> type, Level level) {
        super(type, level);
        // Collision is skipped, so the seat ends up exactly where its pose puts it.
        noPhysics = true;
    }

    @Override
    public void setPos(double x, double y, double z) {
        // Overridden so that every position change, including the one Entity makes while
        // constructing, rebuilds the model hitbox.
        super.setPos(x, y, z);
        refreshModelHitbox();
    }

    public void setBodyId(UUID bodyId) {
        this.bodyId = bodyId;
        entityData.set(DATA_BODY_UUID, java.util.Optional.ofNullable(bodyId));
    }

    /**
     * Yaw and pitch come from the tangent, reversed when modelFacingDirection is negative; a null
     * or zero tangent falls back to facing +Z without that reversal. For example, tangent (1, 0,
     * 0) gives yaw atan2(-1, 0) = -90 and pitch 0, and tangent (0, 1, 1) gives a flat length of
     * 0.707 and pitch -45, which tilts the nose up.
     */
    public void setTrackTangent(Vec3 tangent, int modelFacingDirection) {
        Vec3 horizontal = tangent == null || tangent.lengthSqr() == 0.0
                ? new Vec3(0.0, 0.0, 1.0) : tangent.normalize().scale(modelFacingDirection < 0 ? -1.0 : 1.0);
        double flat = Math.sqrt(horizontal.x * horizontal.x + horizontal.z * horizontal.z);
        setYRot((float) Math.toDegrees(Math.atan2(-horizontal.x, horizontal.z)));
        setXRot((float) -Math.toDegrees(Math.atan2(horizontal.y, flat)));
        setYHeadRot(getYRot());
        refreshModelHitbox();
    }

    @Nullable
    public UUID getBodyId() {
        return bodyId;
    }

    /**
     * Starts at Long.MIN_VALUE so the first applyPose always records the old pose.
     */
    private long lastPoseTick = Long.MIN_VALUE;

    /// Moves the seat; the previous position and rotation are stored only once per game tick.
    public void applyPose(double x, double y, double z) {
        long tick = level().getGameTime();
        // When several pose updates arrive in one tick, the pose from the start of that tick stays
        // the interpolation origin instead of being replaced by an intermediate one.
        if (tick != lastPoseTick) {
            setOldPosAndRot();
            lastPoseTick = tick;
        }
        setPos(x, y, z);
    }

    @Override
    public void tick() {
        // Only the server drives the seat, and only once it is linked to a body; the hitbox is
        // refreshed on both sides every tick.
        if (!level().isClientSide() && bodyId != null) {
            TobogganConstraintManager.updateSeat(this);
        }
        refreshModelHitbox();
    }

    /// Clicking the seat mounts the player.
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (player.isPassenger() || player instanceof FakePlayer) {
            return InteractionResult.PASS;
        }
        // The client reports success at once, and the server decides whether the mount really
        // happens.
        if (level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // Forced riding bypasses the usual ride checks, so canAddPassenger is asked first: it
        // limits the seat to one rider.
        return canAddPassenger(player) && player.startRiding(this, true) ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_SPEED, 0.0f);
        builder.define(DATA_BRAKE_PERCENT, 100);
        builder.define(DATA_CHAIN_LIFT_ACTIVE, false);
        builder.define(DATA_BODY_UUID, java.util.Optional.empty());
        builder.define(DATA_LOCAL_DELTA, new Vector3f());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        bodyId = tag.hasUUID("SledBody") ? tag.getUUID("SledBody") : null;
        // Mirrored into synced data so that clients learn the loaded link.
        entityData.set(DATA_BODY_UUID, java.util.Optional.ofNullable(bodyId));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (bodyId != null) {
            tag.putUUID("SledBody", bodyId);
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity serverEntity) {
        return new ClientboundAddEntityPacket(this, serverEntity);
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public float getPickRadius() {
        return PICK_TOLERANCE;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return getPassengers().isEmpty() && !(passenger instanceof FakePlayer);
    }

    @Override
    public void onPassengerTurned(Entity passenger) {
        // Keep the passenger's head facing aligned with its body yaw.
        passenger.setYHeadRot(passenger.getYRot());
    }

    @Override
    protected void positionRider(Entity passenger, MoveFunction positionUpdater) {
        if (!hasPassenger(passenger)) {
            return;
        }
        // With a zero offset the rider sits exactly at the seat position, while the hitbox center
        // sits above and behind it.
        positionUpdater.accept(passenger, getX(), getY() + getPassengersRidingOffset(), getZ());
    }

    public double getPassengersRidingOffset() {
        return 0.0;
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return super.getDismountLocationForPassenger(passenger).add(0.0, 0.5, 0.0);
    }

    /// Stores the absolute speed for clients.
    public void setSpeed(double speed) {
        // Only the magnitude is kept, narrowed to float, so -3.5 becomes 3.5.
        entityData.set(DATA_SPEED, (float) Math.abs(speed));
    }

    public float getSpeed() {
        return entityData.get(DATA_SPEED);
    }

    public int getBrakePercent() {
        return entityData.get(DATA_BRAKE_PERCENT);
    }

    public boolean isChainLiftActive() {
        return entityData.get(DATA_CHAIN_LIFT_ACTIVE);
    }

    public void setChainLiftActive(boolean active) {
        // Writes only on the server and only when the value actually changes.
        if (level().isClientSide() || entityData.get(DATA_CHAIN_LIFT_ACTIVE) == active) {
            return;
        }
        entityData.set(DATA_CHAIN_LIFT_ACTIVE, active);
    }

    public void setBrakePercent(int percent) {
        if (level().isClientSide()) {
            return;
        }
        // The normalized value is synced to clients and also handed to the manager under this
        // seat's body id, which is null if no body was ever set.
        int clamped = TobogganConstraintManager.normalizeBrakePercent(percent);
        entityData.set(DATA_BRAKE_PERCENT, clamped);
        TobogganConstraintManager.setBrakePercent(bodyId, clamped);
    }

    /**
     * Runs on the server only and publishes the body id and the seat's offset within that body for
     * client rendering, leaving the bodyId field unchanged; Optional.of rejects a null bodyId.
     */
    public void setRenderAnchor(UUID bodyId, double localX, double localY, double localZ) {
        if (level().isClientSide()) {
            return;
        }
        entityData.set(DATA_BODY_UUID, java.util.Optional.of(bodyId));
        entityData.set(DATA_LOCAL_DELTA, new Vector3f((float) localX, (float) localY, (float) localZ));
    }

    public Optional<UUID> getSyncedBodyId() {
        return entityData.get(DATA_BODY_UUID);
    }

    public Vector3f getLocalSeatDelta() {
        return entityData.get(DATA_LOCAL_DELTA);
    }

    /// Sets the axis-aligned bounding box enclosing the yawed and pitched sled model,
    /// centered behind and above the seat position.
    private void refreshModelHitbox() {
        double yaw = Math.toRadians(getYRot());
        double pitch = Math.toRadians(getXRot());
        Vec3 forward = Vec3.directionFromRotation(getXRot(), getYRot());
        double sy = Math.abs(Math.sin(yaw));
        double cy = Math.abs(Math.cos(yaw));
        double sp = Math.abs(Math.sin(pitch));
        double cp = Math.abs(Math.cos(pitch));
        // Each half-extent is the sum of the model's half sizes projected onto one world axis
        // after pitch and yaw. At yaw 0 and pitch 0, sy = 0, cy = 1, sp = 0 and cp = 1, giving
        // halfX 0.375, halfY 0.66 and halfZ 0.875. At yaw 90, halfX and halfZ swap to 0.875 and
        // 0.375.
        double halfX = HALF_MODEL_WIDTH * cy + HALF_MODEL_HEIGHT * sy * sp + HALF_MODEL_LENGTH * sy * cp;
        double halfY = HALF_MODEL_HEIGHT * cp + HALF_MODEL_LENGTH * sp;
        double halfZ = HALF_MODEL_WIDTH * sy + HALF_MODEL_HEIGHT * cy * sp + HALF_MODEL_LENGTH * cy * cp;
        // forward.y is not used, so the center slides only horizontally; at yaw 0 and pitch 0,
        // forward is (0, 0, 1), which puts the center 0.30 blocks toward -Z.
        double centerX = getX() - forward.x * SEAT_REAR_OFFSET;
        double centerY = getY() - SEAT_HEIGHT;
        double centerZ = getZ() - forward.z * SEAT_REAR_OFFSET;
        setBoundingBox(new AABB(centerX - halfX, centerY - halfY, centerZ - halfZ,
                centerX + halfX, centerY + halfY, centerZ + halfZ));
    }
}
