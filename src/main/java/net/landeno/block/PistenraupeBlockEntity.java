package net.landeno.block;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.Sable;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Server-side state of a snow blade: turn and tilt driven by four redstone-link channels, plus the
 * snow it carries. Rendering reads smoothed copies of the same values.
 */
public class PistenraupeBlockEntity extends SmartBlockEntity {

    /**
     * Turn limit in degrees either side of centre; read() clamps loaded angles to it.
     */
    public static final float MAX_ANGLE = 30f;
    public static final float MAX_PITCH = 20f;
    public static final float MIN_PITCH = -6f;
    /**
     * Lift at full pitch; liftFor(20) gives 0.08 and liftFor(10) gives 0.04.
     */
    public static final float LIFT_AT_MAX_PITCH = 0.08f;
    /**
     * Lift at full downward pitch; liftFor(-6) gives -0.04 and liftFor(-3) gives -0.02.
     */
    public static final float LIFT_AT_MIN_PITCH = -0.04f;

    /** Turning rate with the controlling redstone at full strength. */
    private static final float DEGREES_PER_TICK_AT_FULL_POWER = 1.5f;
    /** Without input, a blade this close to centre snaps back to it. */
    private static final float SNAP_DEGREES = 2.5f;
    /** Moving towards centre, a blade that ends up this close to it is captured at centre. */
    private static final float CAPTURE_DEGREES = 1.2f;
    /** Ticks a centred blade ignores further input. */
    private static final int CENTRE_PAUSE_TICKS = 5;
    /** Pitch below which the blade is lowered and pushes snow. */
    private static final float LOWERED_PITCH = 1f;

    /** Minimum turn angle at which the blade casts snow sideways. */
    private static final float SIDE_CAST_MIN_ANGLE = 6f;
    /** Driven travel per side-cast snow layer at full turn. */
    private static final double SIDE_CAST_SPACING = 0.30;
    /** Driven travel per snow layer spilled over the wing ends while the blade is full. */
    private static final double OVERFLOW_SPACING = 0.50;
    /**
     * Points sampled across the blade's front edge when scraping, from x = -2.355 to 2.355 in
     * equal steps.
     */
    private static final int SCRAPE_SAMPLES = 13;
    /** Minimum share of travel along the facing that counts as driving forwards or backwards. */
    private static final double DIRECTION_THRESHOLD = 0.4;

    private PistenraupeLinkBehaviour links;

    private final Axis turn = new Axis(-MAX_ANGLE, MAX_ANGLE);
    private final Axis tilt = new Axis(MIN_PITCH, MAX_PITCH);

    private int snow;
    private PistenraupeStyle style = PistenraupeStyle.PISTENRAUPE;

    /** Block centre of the last tick, projected out of the sub-level into world space. */
    private Vec3 lastBase;
    /** Distance driven since the last snow layer cast by a side-turned blade. */
    private double sideCast;
    /** Overflow of a full blade: distance driven and alternating wing. */
    private double overflow;
    private boolean overflowRight;

    // Smoothed copies used for rendering
    private float visualAngle;
    private float visualPitch;
    private float visualSnow;

    public PistenraupeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public PistenraupeVariant variant() {
        return getBlockState().getBlock() instanceof PistenraupeBlock block
            ? block.variant()
            : PistenraupeVariant.SMALL;
    }

    public PistenraupeStyle getStyle() {
        return style;
    }

    public void setStyle(PistenraupeStyle style) {
        if (this.style == style) return;
        this.style = style;
        // Clamp the carried snow to the new style's capacity.
        snow = Math.min(snow, profile().maxSnow());
        setChanged();
        sendData();
    }

    public PistenraupeBladeProfile profile() {
        return variant().profile(style);
    }

    /** Blade lift for a pitch in degrees, interpolated linearly on either side of zero. */
    public static float liftFor(float pitch) {
        // Each side divides by its own limit, so both sides give a positive fraction; a negative
        // pitch times a negative lift yields a lowered blade.
        return pitch >= 0 ? (pitch / MAX_PITCH) * LIFT_AT_MAX_PITCH
            : (pitch / MIN_PITCH) * LIFT_AT_MIN_PITCH;
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        links = new PistenraupeLinkBehaviour(this);
        behaviours.add(links);
    }

    public PistenraupeLinkBehaviour getLinks() {
        return links;
    }

    @Override
    public void tick() {
        super.tick();
        // Blade motion and snow only run on the server and reach clients through sendData().
        if (level == null || level.isClientSide() || links == null) return;

        // Opposing channels cancel; RIGHT at 15 with LEFT at 5 gives a net 10 steps.
        int turnSteps = links.power(PistenraupeLinkBehaviour.RIGHT)
            - links.power(PistenraupeLinkBehaviour.LEFT);
        int tiltSteps = links.power(PistenraupeLinkBehaviour.UP)
            - links.power(PistenraupeLinkBehaviour.DOWN);

        boolean changed = turn.step(turnSteps);
        changed |= tilt.step(tiltSteps);
        changed |= tickSnow();

        if (changed) {
            setChanged();
            sendData();
        }
    }

    /**
     * One blade axis in degrees within [min, max], with a short pause after the blade is caught at
     * centre.
     */
    private static final class Axis {
        float value;
        int pause;
        final float min, max;

        Axis(float min, float max) {
            this.min = min;
            this.max = max;
        }

        /** Advances the axis one tick under the given input; true if the value changed. */
        boolean step(int steps) {
            float before = value;
            // While paused all input is ignored, so a held button stops the blade at centre before
            // it carries on past.
            if (pause > 0) {
                pause--;
                return false;
            }
            if (steps == 0) {
                // With no input a small offset drops to zero; larger offsets stay put.
                if (Math.abs(value) < SNAP_DEGREES) value = 0;
                return value != before;
            }
            // Signal strength 15 moves 1.5 degrees per tick, so strength 10 moves 1.0.
            float next = value + (steps / 15f) * DEGREES_PER_TICK_AT_FULL_POWER;
            // True when the input pushes the value back towards zero.
            boolean towardsCentre = value != 0 && (value < 0) == (steps > 0);
            boolean crosses = value != 0 && (value < 0) != (next < 0);
            // Crossing zero or ending within 1.2 degrees of it, on the way back, lands exactly on
            // centre and starts the pause; 2.0 moved by -1.0 gives 1.0 and is captured.
            if (crosses || (towardsCentre && Math.abs(next) <= CAPTURE_DEGREES)) {
                value = 0;
                pause = CENTRE_PAUSE_TICKS;
            } else {
                value = Mth.clamp(next, min, max);
            }
            return value != before;
        }
    }

    public boolean isBladeLowered() {
        return tilt.value < LOWERED_PITCH;
    }

    /**
     * Tracks the blade's horizontal travel: driving forwards with a lowered blade scrapes and
     * pushes snow, reversing drops part of the load. Returns true if the carried snow changed.
     */
    private boolean tickSnow() {
        Level world = level;
        PistenraupeBladeProfile profile = profile();
        Direction facing = getBlockState().getValue(PistenraupeBlock.FACING);

        // Positions are projected out of the sub-level so travel and facing are in world space.
        Vec3 centre = Vec3.atCenterOf(worldPosition);
        Vec3 base = Sable.HELPER.projectOutOfSubLevel(world, centre);
        Vec3 ahead = Sable.HELPER.projectOutOfSubLevel(world,
            centre.add(facing.getStepX(), 0, facing.getStepZ()));
        double forwardX = ahead.x - base.x;
        double forwardZ = ahead.z - base.z;
        double forwardLength = Math.hypot(forwardX, forwardZ);
        // A facing that projects to almost no horizontal length would make the direction
        // undefined; the position is still recorded so the next tick measures from here.
        if (forwardLength < 1e-6) {
            lastBase = base;
            return false;
        }
        forwardX /= forwardLength;
        forwardZ /= forwardLength;

        // The first tick after load has no previous position and so counts as no travel.
        double dx = lastBase == null ? 0 : base.x - lastBase.x;
        double dz = lastBase == null ? 0 : base.z - lastBase.z;
        lastBase = base;
        double moved = Math.hypot(dx, dz);
        // Moves over 4 blocks in one tick are treated as teleports and move no snow.
        if (moved < 0.005 || moved > 4) return false; // standing still or jumping too far moves no snow

        // Cosine between travel and facing: 1 driving straight ahead, -1 straight back; at 0.4 or
        // less either way the move is sideways and neither pushes nor drops.
        double along = (dx * forwardX + dz * forwardZ) / moved;
        int before = snow;
        Matrix4f blade = PistenraupeBladeGeometry.bladeTransform(facing, turn.value,
            tilt.value, liftFor(tilt.value), profile.pivotY());

        if (along < -DIRECTION_THRESHOLD) {
            // Reversing: drop part of the load.
            sideCast = 0;
            overflow = 0;
            dropSnow(world, blade, profile);
        } else if (along > DIRECTION_THRESHOLD && isBladeLowered()) {
            pushSnow(world, blade, profile, moved * along);
        }
        return snow != before;
    }

    /**
     * Scrapes snow along the blade's front edge, casts snow off a wing end while the blade is
     * turned, and spills snow over alternating wing ends once the blade is full.
     */
    private void pushSnow(Level world, Matrix4f blade, PistenraupeBladeProfile profile, double driven) {
        int maxSnow = profile.maxSnow();
        // Scraping stops as soon as the blade is full, so later samples take nothing.
        for (int i = 0; i < SCRAPE_SAMPLES && snow < maxSnow; i++) {
            // With 13 samples the step is 4.71 / 12, about 0.3925 per sample.
            float x = -PistenraupeBladeGeometry.HALF_WIDTH
                + 2 * PistenraupeBladeGeometry.HALF_WIDTH * i / (SCRAPE_SAMPLES - 1);
            // The sample sits 0.05 in front of the blade face.
            float z = PistenraupeBladeGeometry.frontZ(x) + 0.05f;
            snow += scrape(world, toWorld(world, blade, x, profile.bottomY(), z), maxSnow - snow);
        }

        if (Math.abs(turn.value) >= SIDE_CAST_MIN_ANGLE && snow > 0) {
            // Travel is scaled by the turn; at 15 of 30 degrees, 1.0 driven adds 0.5.
            sideCast += driven * Math.abs(turn.value) / MAX_ANGLE;
            // A positive turn casts off the -1 wing, a negative one off the +1 wing.
            float side = turn.value > 0 ? -1f : 1f;
            // Stops at the first failed deposit, leaving the snow on the blade.
            while (sideCast >= SIDE_CAST_SPACING && snow > 0
                && deposit(world, endOutside(world, blade, profile, side))) {
                snow--;
                sideCast -= SIDE_CAST_SPACING;
            }
            // Capped at one spacing so a blocked side cannot build up a burst of layers later.
            sideCast = Math.min(sideCast, SIDE_CAST_SPACING);
        } else {
            sideCast = 0;
        }

        // Overflow only runs while the blade is full after scraping and side-casting.
        if (snow >= maxSnow) {
            overflow += driven;
            while (overflow >= OVERFLOW_SPACING && snow > 0) {
                // Flipped before each layer so spills alternate between wings.
                overflowRight = !overflowRight;
                if (!deposit(world, endOutside(world, blade, profile, overflowRight ? 1f : -1f))) break;
                snow--;
                overflow -= OVERFLOW_SPACING;
            }
            // Capped so a blocked spill does not release several layers at once afterwards.
            overflow = Math.min(overflow, OVERFLOW_SPACING);
        } else {
            overflow = 0;
        }
    }

    /**
     * Drops about a twentieth of the load (at least one layer) at random points in front of
     * the blade.
     */
    private void dropSnow(Level world, Matrix4f blade, PistenraupeBladeProfile profile) {
        // One twentieth, rounded up, and never more than is carried; 45 layers drops 3, 1 layer
        // drops 1.
        int drop = Math.min(snow, Math.max(1, Mth.ceil(snow / 20f)));
        // Spread depth grows with the pile height so a bigger load lands over a longer strip.
        float depth = PistenraupeBladeGeometry.pileHeight(profile, snow)
            * PistenraupeBladeGeometry.SLOPE_DEPTH_PER_HEIGHT + 0.35f;
        for (int i = 0; i < drop; i++) {
            float x = (world.random.nextFloat() * 2 - 1) * PistenraupeBladeGeometry.HALF_WIDTH * 0.92f;
            float z = PistenraupeBladeGeometry.frontZ(x) + 0.20f + world.random.nextFloat() * depth * 0.8f;
            // Each dropped layer is removed from the load even when deposit places nothing.
            deposit(world, toWorld(world, blade, x, profile.bottomY(), z));
            snow--;
        }
    }

    /** A point just beyond the blade's wing end on the given side. */
    private Vec3 endOutside(Level world, Matrix4f blade, PistenraupeBladeProfile profile, float side) {
        // 2.805 is 0.45 past the 2.355 wing tip, so the point lies just outside the blade.
        float x = side * 2.805f;
        return toWorld(world, blade, x, profile.bottomY(),
            PistenraupeBladeGeometry.frontZ(side * PistenraupeBladeGeometry.HALF_WIDTH) - 0.20f);
    }

    /**
     * Blade-local point to world space: blade transform, then block origin, then projection out of
     * the sub-level.
     */
    private Vec3 toWorld(Level world, Matrix4f blade, float x, float y, float z) {
        Vec3 local = PistenraupeBladeGeometry.transform(blade, x, y, z)
            .add(worldPosition.getX(), worldPosition.getY(), worldPosition.getZ());
        return Sable.HELPER.projectOutOfSubLevel(world, local);
    }

    /**
     * Removes the snow layers above the blade edge from the block at the edge and the one above
     * it, up to {@code room} layers, and returns the layers removed.
     */
    private static int scrape(Level world, Vec3 edge, int room) {
        BlockPos low = BlockPos.containing(edge);
        int taken = 0;
        for (BlockPos pos : new BlockPos[]{low, low.above()}) {
            if (taken >= room || !world.isLoaded(pos)) break;
            BlockState state = world.getBlockState(pos);
            int layers = GroomedSnow.layers(state);
            if (layers == 0) continue;
            // Layers at or below the blade edge stay; an edge 0.3 above the block floor keeps
            // ceil(2.4) = 3 layers.
            int keep = Mth.clamp(Mth.ceil((edge.y - pos.getY()) * 8 - 0.001), 0, 8);
            int take = Math.min(layers - keep, room - taken);
            if (take <= 0) continue;
            int remaining = layers - take;
            // Taking every layer removes the block instead of leaving a zero-layer state.
            if (remaining <= 0) {
                world.removeBlock(pos, false);
            } else {
                world.setBlock(pos, Blocks.SNOW.defaultBlockState()
                    .setValue(SnowLayerBlock.LAYERS, remaining), Block.UPDATE_ALL);
            }
            taken += take;
        }
        return taken;
    }

    /**
     * Adds one snow layer at the surface found scanning down up to four blocks from one block
     * above the point: onto a partial snow layer, otherwise on top of the first solid block.
     * Returns false if nothing was placed.
     */
    private static boolean deposit(Level world, Vec3 point) {
        // Scanning from one block above lets a point just below a surface still find it.
        BlockPos start = BlockPos.containing(point.x, point.y + 1, point.z);
        for (int i = 0; i < 4; i++) {
            BlockPos pos = start.below(i);
            if (!world.isLoaded(pos)) return false;
            BlockState state = world.getBlockState(pos);
            if (state.getBlock() instanceof SnowLayerBlock) {
                int layers = state.getValue(SnowLayerBlock.LAYERS);
                if (layers < 8) {
                    world.setBlock(pos, state.setValue(SnowLayerBlock.LAYERS, layers + 1), Block.UPDATE_ALL);
                    return true;
                }
                // A full layer stack is built on by placing a new layer above it.
                return placeLayer(world, pos.above());
            }
            // Air and replaceable blocks are passed over; the first other block is the surface.
            if (!state.isAir() && !state.canBeReplaced()) return placeLayer(world, pos.above());
        }
        return false;
    }

    private static boolean placeLayer(Level world, BlockPos pos) {
        BlockState there = world.getBlockState(pos);
        BlockState layer = Blocks.SNOW.defaultBlockState();
        // Only replaceable space, and only where a snow layer could survive.
        if ((there.isAir() || there.canBeReplaced()) && layer.canSurvive(world, pos)) {
            world.setBlock(pos, layer, Block.UPDATE_ALL);
            return true;
        }
        return false;
    }

    // --- Accessors for the renderer ---

    public float getBladeAngle() {
        return turn.value;
    }

    public float getBladePitch() {
        return tilt.value;
    }

    public int getSnow() {
        return snow;
    }

    public float smoothedAngle(float partialTick) {
        // Eases a share of the gap each frame, at most the whole gap; at partialTick 0.5 a quarter
        // of it.
        visualAngle += (turn.value - visualAngle) * Math.min(1f, 0.25f * (partialTick + 0.5f));
        return visualAngle;
    }

    public float smoothedPitch(float partialTick) {
        visualPitch += (tilt.value - visualPitch) * Math.min(1f, 0.25f * (partialTick + 0.5f));
        return visualPitch;
    }

    public float smoothedSnow(float partialTick) {
        // Snow eases slower than the blade, 0.15 against 0.25 per frame.
        visualSnow += (snow - visualSnow) * Math.min(1f, 0.15f * (partialTick + 0.5f));
        return visualSnow;
    }

    public float smoothedLift() {
        // Uses the smoothed pitch so the drawn lift follows the drawn tilt.
        return liftFor(visualPitch);
    }

    /** The inflated box keeps the swung blade from being culled. */
    public AABB getRenderBoundingBox() {
        // Grows the box 4.5 sideways and 2.5 up and down.
        return new AABB(worldPosition).inflate(4.5, 2.5, 4.5);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putFloat("BladeAngle", turn.value);
        tag.putFloat("BladePitch", tilt.value);
        tag.putInt("Snow", snow);
        tag.putInt("Style", style.id());
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        turn.value = Mth.clamp(tag.getFloat("BladeAngle"), turn.min, turn.max);
        tilt.value = Mth.clamp(tag.getFloat("BladePitch"), tilt.min, tilt.max);
        // Saves without a style load as PISTENRAUPE.
        style = tag.contains("Style") ? PistenraupeStyle.byId(tag.getInt("Style")) : PistenraupeStyle.PISTENRAUPE;
        // Read after the style so the clamp uses the matching capacity.
        snow = Mth.clamp(tag.getInt("Snow"), 0, profile().maxSnow());
        // Full loads set the visual copies directly; client packets leave them to ease towards the
        // new values.
        if (!clientPacket) {
            visualAngle = turn.value;
            visualPitch = tilt.value;
            visualSnow = snow;
        }
    }
}
