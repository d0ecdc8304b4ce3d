/*
 * Drives a roller block that grooms snow. On the server, each tick reads power on two lift
 * channels and presses on a roller channel from the link behaviour, moves and clamps the lift,
 * toggles the roller, and syncs both values only when they change. After a short spin-up it
 * samples points across the roller's width and back along the distance moved since the last tick,
 * finds the snow under each point, and replaces it with a groomed state striped along a held axis.
 * On the client it eases the roller's speed and angle and throws snow particles. Only the lift and
 * the roller flag are saved and synced.
 */
package net.landeno.block;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.Sable;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class HeckfraeseBlockEntity extends SmartBlockEntity {

    /**
     * Channel indices for the link behaviour; CHANNELS is their count and sizes the behaviour, so
     * a new channel needs CHANNELS raised to match.
     */
    public static final int LIFT_UP = 0;
    public static final int LIFT_DOWN = 1;
    public static final int ROLLER = 2;
    public static final int CHANNELS = 3;

    /** Collar bounds in model space, converted to block units. */
    private static final float SLOT_BOTTOM = 5f / 16f;
    private static final float SLOT_TOP = 11f / 16f;
    private static final float AXLE_BOTTOM = 0.38125f;
    private static final float AXLE_TOP = 0.49375f;

    /**
     * Lift is clamped to this range in tick and in read, and starts at MIN_LIFT.
     */
    public static final float MIN_LIFT = -0.068749994f;
    public static final float MAX_LIFT = 0.19375f;

    /**
     * With full power on the up channel and none on the down channel, the lift rises 0.03 per
     * tick, so crossing the whole 0.2625 range takes 9 ticks.
     */
    private static final float LIFT_PER_TICK_AT_FULL_POWER = 0.03f;
    private static final float ROLLER_DEGREES_PER_TICK = 50f;
    /**
     * Share of the gap to the target speed closed each client tick. From rest the speed passes the
     * particle threshold of 17.5 degrees per tick on about the seventh tick.
     */
    private static final float ROLLER_ACCELERATION = 0.06f;

    // Roller geometry relative to the block, in block units.
    public static final double ROLLER_Y = 0.1595;
    public static final double ROLLER_Z = 0.5905;
    private static final double ROLLER_RADIUS = 0.1676;
    private static final double ROLLER_HALF_WIDTH = 2.45;
    // Share of full roller speed above which snow particles are thrown.
    private static final float PARTICLE_MIN_SPEED = 0.35f;

    /**
     * Server ticks the roller must be on before grooming starts; grooming first runs on the ninth
     * tick.
     */
    private static final int SPIN_UP_TICKS = 8;
    /**
     * Roller samples per tick come to ceil(2.45 / 0.3 * 2) + 1 = 18 points, about 0.288 apart
     * across the 4.9-block width.
     */
    private static final double GROOM_SPACING = 0.3;
    /**
     * Snow counts as touched when its top is above the roller bottom minus this margin.
     */
    private static final double TOUCH_MARGIN = 0.08;
    /**
     * One extra sample along the path for each 0.35 moved; travelling 1.0 gives ceil(2.86) = 3
     * samples.
     */
    private static final double TRAVEL_STEP = 0.35;

    /**
     * Assigned in addBehaviours, so tick returns early on the server while it is still null.
     */
    private PistenraupeLinkBehaviour links;

    private float lift = MIN_LIFT;
    private boolean rollerOn;
    private int spinTicks;

    // World position of the block on the previous groomed tick, used to fill in
    // the cells passed over between ticks.
    private Vec3 lastBase;

    // The axis the brush is striping along, decided by comparing the heading's
    // components. Stored rather than recomputed each tick so a diagonal heading
    // holds one axis instead of flipping between two every tick.
    private Direction.Axis stripeAxis;

    /**
     * Client-only animation state. It is not written to the tag, and tick never changes it on the
     * server.
     */
    private float visualLift = MIN_LIFT;
    private float rollerSpeed;
    private float rollerAngle;

    public HeckfraeseBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        links = new PistenraupeLinkBehaviour(this, CHANNELS);
        behaviours.add(links);
    }

    public PistenraupeLinkBehaviour getLinks() {
        return links;
    }

    @Override
    public void tick() {
        super.tick();

        if (level == null) return;

        // The client only animates and returns, so grooming and state changes happen on the server
        // alone.
        if (level.isClientSide()) {
            float target = rollerOn ? ROLLER_DEGREES_PER_TICK : 0f;
            rollerSpeed += (target - rollerSpeed) * ROLLER_ACCELERATION;
            // Easing only approaches zero, so the speed is snapped to zero once it is tiny and the
            // roller is off.
            if (Math.abs(rollerSpeed) < 0.01f && !rollerOn) rollerSpeed = 0f;
            // The speed never goes negative from a start of zero, so the angle stays within 0 to
            // 360.
            rollerAngle = (rollerAngle + rollerSpeed) % 360f;
            if (rollerSpeed >= PARTICLE_MIN_SPEED * ROLLER_DEGREES_PER_TICK) {
                spawnSnowParticles(level);
            }
            return;
        }

        if (links == null) return;

        // Up and down power cancel each other. With up at 15 and down at 5, raise is 10 and the
        // lift grows by 10 / 15 * 0.03 = 0.02.
        int raise = links.power(LIFT_UP) - links.power(LIFT_DOWN);
        float newLift = Mth.clamp(lift + (raise / 15f) * LIFT_PER_TICK_AT_FULL_POWER, MIN_LIFT, MAX_LIFT);

        // An odd number of presses toggles the roller.
        boolean newRoller = (links.consumePresses(ROLLER) & 1) == 1 ? !rollerOn : rollerOn;

        // Exact comparison: once the lift sits at a clamp limit the value stays equal, so holding
        // power there sends no further packets.
        if (newLift != lift || newRoller != rollerOn) {
            lift = newLift;
            rollerOn = newRoller;
            setChanged();
            sendData();
        }

        if (rollerOn) {
            if (spinTicks < SPIN_UP_TICKS) {
                spinTicks++;
            } else {
                groomSnow(level);
            }
        } else {
            spinTicks = 0;
            // Clearing these makes the next start measure no travel and choose a fresh stripe
            // axis.
            lastBase = null;
            stripeAxis = null;
        }
    }

    public float getLift() { return lift; }

    public boolean isRollerOn() { return rollerOn; }

    /** Interpolated between server updates so the lift moves smoothly instead of stepping. */
    public float smoothedLift(float partialTick) {
        // Changes visualLift on every call, so the easing rate follows the call rate. The factor
        // runs from 0.125 at partialTick 0 to 0.375 at 1.
        visualLift += (lift - visualLift) * Math.min(1f, 0.25f * (partialTick + 0.5f));
        return visualLift;
    }

    public float smoothedRollerAngle(float partialTick) {
        // Extrapolates by the current speed. The result is not wrapped and may exceed 360.
        return rollerAngle + rollerSpeed * partialTick;
    }

    /** A point on the roller, projected out of the sub-level into world space. */
    private Vec3 rollerPoint(Level world, Direction facing, double along, double y, double z) {
        // along moves toward the counter-clockwise side of facing and z moves forward along
        // facing, both measured from the block centre, while y is measured from the block floor.
        Direction side = facing.getCounterClockWise();
        Vec3 local = new Vec3(
            worldPosition.getX() + 0.5 + side.getStepX() * along + facing.getStepX() * z,
            worldPosition.getY() + y,
            worldPosition.getZ() + 0.5 + side.getStepZ() * along + facing.getStepZ() * z
        );
        return Sable.HELPER.projectOutOfSubLevel(world, local);
    }

    private Vec3 rollerBottom(Level world, Direction facing, double along, float currentLift) {
        // Bottom of the roller is the axle height plus lift minus the radius: -0.07685 at
        // MIN_LIFT, just below the floor, and 0.18565 at MAX_LIFT.
        return rollerPoint(world, facing, along, ROLLER_Y + currentLift - ROLLER_RADIUS, ROLLER_Z);
    }

    private record Contact(BlockPos cell, BlockState state, double surface) {}

    /**
     * Scans one column from the roller top (bottom plus diameter, 0.3352) down to the margin below
     * its bottom. An unloaded cell ends the scan with null. With bottom.y 64.05 it checks y 64 and
     * 63: a half-height layer at 63 (top 63.5) is skipped, and a full block at 63 (top 64) is
     * returned.
     */
    private static Contact contactAt(Level world, Vec3 bottom) {
        int x = Mth.floor(bottom.x);
        int z = Mth.floor(bottom.z);
        double top = bottom.y + ROLLER_RADIUS * 2.0;
        // Scan downwards so the highest snow cell within reach is found first.
        for (int y = Mth.floor(top); y >= Mth.floor(bottom.y - TOUCH_MARGIN); y--) {
            BlockPos cell = new BlockPos(x, y, z);
            if (!world.isLoaded(cell)) return null;
            BlockState state = world.getBlockState(cell);
            if (state.is(BlockTags.SNOW)) {
                double snowTop = y + snowHeight(state);
                if (snowTop > bottom.y - TOUCH_MARGIN) {
                    return new Contact(cell, state, Math.min(snowTop, top));
                }
            }
        }
        return null;
    }

    private static double snowHeight(BlockState snow) {
        int layers = GroomedSnow.layers(snow);
        // A state that GroomedSnow.layers reports as zero or fewer layers is treated as a
        // full-height block.
        return layers > 0 ? layers / 8.0 : 1.0;
    }

    private void groomSnow(Level world) {
        BlockState state = getBlockState();
        if (!state.hasProperty(HeckfraeseBlock.FACING)) return;
        Direction facing = state.getValue(HeckfraeseBlock.FACING);

        Vec3 centre = Vec3.atCenterOf(worldPosition);
        // The heading is the world-space image of one block step along facing, so it follows the
        // projected position rather than the raw facing.
        Vec3 base = Sable.HELPER.projectOutOfSubLevel(world, centre);
        Vec3 ahead = Sable.HELPER.projectOutOfSubLevel(world, centre.add(facing.getStepX(), 0, facing.getStepZ()));
        double forwardX = ahead.x - base.x;
        double forwardZ = ahead.z - base.z;

        // Zero on the first tick after the roller is switched on.
        Vec3 travelled = lastBase == null ? Vec3.ZERO : base.subtract(lastBase);
        // Updated before the heading check, so a tick skipped for a degenerate heading still
        // advances the reference point.
        lastBase = base;
        if (Math.hypot(forwardX, forwardZ) < 1.0e-6) return;

        // Stripe along the dominant axis of the heading. A diagonal heading has
        // no clear dominant axis, so hold the current axis until the heading is
        // decisively along the other one.
        if (stripeAxis == null) {
            stripeAxis = Math.abs(forwardX) >= Math.abs(forwardZ) ? Direction.Axis.X : Direction.Axis.Z;
        } else if (stripeAxis == Direction.Axis.Z && Math.abs(forwardX) > Math.abs(forwardZ) * 1.25) {
            stripeAxis = Direction.Axis.X;
        } else if (stripeAxis == Direction.Axis.X && Math.abs(forwardZ) > Math.abs(forwardX) * 1.25) {
            stripeAxis = Direction.Axis.Z;
        }

        // Large jumps are not treated as travel.
        if (travelled.length() > 4.0) travelled = Vec3.ZERO;
        // Samples along the path, from 1 to 8. Travelling 1.0 gives 3, at 0, 1/3 and 2/3 of the
        // way back; travelling 4.0 would give 12, clamped to 8.
        int steps = Mth.clamp(Mth.ceil(travelled.length() / TRAVEL_STEP), 1, 8);

        int samples = Mth.ceil(ROLLER_HALF_WIDTH / GROOM_SPACING * 2.0) + 1;
        for (int i = 0; i < samples; i++) {
            // Spreads samples evenly from -2.45 to +2.45, both ends included.
            double along = -ROLLER_HALF_WIDTH + ROLLER_HALF_WIDTH * 2.0 * i / (samples - 1);
            Vec3 bottom = rollerBottom(world, facing, along, lift);
            // Also sample points along the path travelled since the last tick,
            // so fast movement leaves no gaps.
            for (int step = 0; step < steps; step++) {
                Contact contact = contactAt(world, bottom.subtract(travelled.scale((double) step / steps)));
                if (contact == null) continue;
                BlockState groomed = GroomedSnow.groom(contact.state(), stripeAxis);
                // A null result leaves the cell unchanged.
                if (groomed != null) {
                    world.setBlock(contact.cell(), groomed, Block.UPDATE_ALL);
                }
            }
        }
    }

    private void spawnSnowParticles(Level world) {
        BlockState state = getBlockState();
        if (!state.hasProperty(HeckfraeseBlock.FACING)) return;
        Direction facing = state.getValue(HeckfraeseBlock.FACING);
        RandomSource random = world.getRandom();
        // Between 2 and 5 particle samples per tick; at the 0.35 threshold, round(1.05) gives 3.
        double speedShare = Math.min(1.0, Math.abs(rollerSpeed) / ROLLER_DEGREES_PER_TICK);
        int samples = 2 + (int) Math.round(speedShare * 3.0);

        for (int sample = 0; sample < samples; sample++) {
            double along = (random.nextDouble() * 2.0 - 1.0) * ROLLER_HALF_WIDTH;
            // Uses visualLift so the particles line up with the roller as it is drawn.
            Vec3 bottom = rollerBottom(world, facing, along, visualLift);
            Contact contact = contactAt(world, bottom);
            if (contact == null) continue;

            // A world-space vector from the roller bottom to the point one block further along
            // facing, scaled by 0.04 to 0.12 for horizontal speed.
            Vec3 rear = rollerPoint(world, facing, along, ROLLER_Y + visualLift - ROLLER_RADIUS, ROLLER_Z + 1.0)
                .subtract(bottom);
            double backwards = 0.04 + random.nextDouble() * 0.08;
            double vx = rear.x * backwards + random.nextGaussian() * 0.02;
            double vz = rear.z * backwards + random.nextGaussian() * 0.02;
            double y = contact.surface() + 0.02;

            for (int flake = 0; flake < 2; flake++) {
                world.addParticle(ParticleTypes.SNOWFLAKE, bottom.x, y, bottom.z,
                    vx, 0.16 + random.nextDouble() * 0.22 * (0.5 + speedShare), vz);
            }
            // About one sample in three also throws a faster block particle.
            if (random.nextInt(3) == 0) {
                world.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SNOW_BLOCK.defaultBlockState()),
                    bottom.x, y, bottom.z, vx * 4.0, 1.0 + random.nextDouble(), vz * 4.0);
            }
        }
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Extends 4.5 blocks sideways and 2 blocks vertically, wider than the roller's 2.45
        // half-width.
        return new AABB(worldPosition).inflate(4.5, 2.0, 4.5);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // The spin-up count, the last position and the stripe axis are not saved, so after
        // loading, grooming waits through the spin-up again.
        tag.putFloat("Lift", lift);
        tag.putBoolean("RollerOn", rollerOn);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // A missing key gives MIN_LIFT and a stored value is clamped back into range; a missing
        // RollerOn reads as false.
        lift = tag.contains("Lift") ? Mth.clamp(tag.getFloat("Lift"), MIN_LIFT, MAX_LIFT) : MIN_LIFT;
        rollerOn = tag.getBoolean("RollerOn");
        // On sync packets visualLift is left alone, so smoothedLift eases toward the new lift; a
        // full load snaps it instead.
        if (!clientPacket) visualLift = lift;
    }
}
