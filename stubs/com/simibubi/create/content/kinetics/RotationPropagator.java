// Stand-in for Create's RotationPropagator (com.simibubi.create.content.kinetics): passes speed from sources through connected kinetic blocks.
package com.simibubi.create.content.kinetics;

import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Plain rules: each driven entity remembers the neighbour it takes its speed from (its source); speed passes
 * from an entity to each connected one that has no other source, times the ratio between them. Two blocks are
 * connected when their shafts meet (ratio 1) or when the first one's addPropagationLocations names the other
 * and propagateRotationTo gives a ratio (either way round, the reverse ratio inverted).
 */
public final class RotationPropagator {
    private static final int MAX_STEPS = 4096;

    private RotationPropagator() {
    }

    /** Attaches an entity: a source takes its generated speed, others take speed from a driven neighbour; then it passes speed on. */
    public static void handleAdded(Level level, BlockPos pos, KineticBlockEntity be) {
        if (level == null || level.isClientSide())
            return;
        if (be.isSource()) {
            set(be, be.getGeneratedSpeed(), null);
            if (be.getSpeed() == 0)
                repull(level, stopDependents(level, be), be);
        } else if (be.hasSource()) {
            KineticBlockEntity src = kinetic(level, be.getSource());
            if (src != null || level.isLoaded(be.getSource())) {
                float ratio = src == null ? 0 : ratio(level, src, be);
                if (ratio == 0 || src.getSpeed() == 0)
                    set(be, 0, null);
                else
                    set(be, src.getSpeed() * ratio, src.getBlockPos());
            }
        }
        if (!be.isSource() && !be.hasSource())
            pull(level, be, null);
        propagate(level, be);
    }

    /** Detaches an entity: what took speed through it stops, then looks for another driven neighbour. */
    public static void handleRemoved(Level level, BlockPos pos, KineticBlockEntity be) {
        if (level == null || level.isClientSide())
            return;
        List<KineticBlockEntity> stopped = stopDependents(level, be);
        if (!be.isSource())
            set(be, 0, null);
        repull(level, stopped, be);
    }

    private static void repull(Level level, List<KineticBlockEntity> stopped, KineticBlockEntity exclude) {
        for (KineticBlockEntity other : stopped)
            if (!other.hasSource() && pull(level, other, exclude))
                propagate(level, other);
    }

    /** Ratio of target speed to from speed, 0 when they are not connected. */
    public static float ratio(Level level, KineticBlockEntity from, KineticBlockEntity to) {
        float forward = customRatio(level, from, to);
        if (forward != 0)
            return forward;
        float backward = customRatio(level, to, from);
        if (backward != 0)
            return 1 / backward;
        return connectedViaAxes(level, from, to) ? 1 : 0;
    }

    private static float customRatio(Level level, KineticBlockEntity from, KineticBlockEntity to) {
        if (!locations(from).contains(to.getBlockPos()))
            return 0;
        BlockPos diff = to.getBlockPos().subtract(from.getBlockPos());
        // connectedViaCogs is always false here, so meshing cogwheels never link; Create also
        // checks cogs and gives their ratios, such as 2 between large and small.
        return from.propagateRotationTo(to, from.getBlockState(), to.getBlockState(), diff, connectedViaAxes(level, from, to), false);
    }

    private static boolean connectedViaAxes(Level level, KineticBlockEntity from, KineticBlockEntity to) {
        BlockState stateFrom = from.getBlockState();
        BlockState stateTo = to.getBlockState();
        if (!(stateFrom.getBlock() instanceof IRotate rotFrom) || !(stateTo.getBlock() instanceof IRotate rotTo))
            return false;
        for (Direction d : Direction.values())
            if (from.getBlockPos().relative(d).equals(to.getBlockPos()))
                return rotFrom.hasShaftTowards(level, from.getBlockPos(), stateFrom, d)
                        && rotTo.hasShaftTowards(level, to.getBlockPos(), stateTo, d.getOpposite());
        return false;
    }

    /** The six neighbours plus what the entity adds. */
    public static List<BlockPos> locations(KineticBlockEntity be) {
        List<BlockPos> list = new ArrayList<>();
        for (Direction d : Direction.values())
            list.add(be.getBlockPos().relative(d));
        BlockState state = be.getBlockState();
        IRotate block = state.getBlock() instanceof IRotate r ? r : null;
        return be.addPropagationLocations(block, state, list);
    }

    private static Set<KineticBlockEntity> connected(Level level, KineticBlockEntity be) {
        Set<KineticBlockEntity> found = new LinkedHashSet<>();
        for (BlockPos p : locations(be)) {
            KineticBlockEntity other = kinetic(level, p);
            if (other != null && other != be)
                found.add(other);
        }
        // The six neighbours count even if addPropagationLocations left them out.
        for (Direction d : Direction.values()) {
            KineticBlockEntity other = kinetic(level, be.getBlockPos().relative(d));
            if (other != null && other != be)
                found.add(other);
        }
        return found;
    }

    /** Takes speed from the first connected neighbour that is driven (skipping exclude). */
    private static boolean pull(Level level, KineticBlockEntity be, KineticBlockEntity exclude) {
        for (KineticBlockEntity other : connected(level, be)) {
            if (other == exclude || other.getSpeed() == 0 || (!other.isSource() && !other.hasSource()))
                continue;
            if (be.getBlockPos().equals(other.getSource()))
                continue;
            float ratio = ratio(level, other, be);
            if (ratio != 0) {
                set(be, other.getSpeed() * ratio, other.getBlockPos());
                return true;
            }
        }
        return false;
    }

    /** Passes be's speed on to every connected entity that is not driven from elsewhere. */
    public static void propagate(Level level, KineticBlockEntity start) {
        if (start.getSpeed() == 0)
            return;
        Deque<KineticBlockEntity> queue = new ArrayDeque<>();
        queue.add(start);
        int steps = 0;
        while (!queue.isEmpty() && steps++ < MAX_STEPS) {
            KineticBlockEntity cur = queue.poll();
            for (KineticBlockEntity target : connected(level, cur)) {
                // A target that already has another source is skipped, so two disagreeing sources
                // never clash here; Create instead breaks a block whose sources give conflicting
                // speeds.
                if (target.isSource())
                    continue;
                if (target.hasSource() && !target.getSource().equals(cur.getBlockPos()))
                    continue;
                if (target.getBlockPos().equals(cur.getSource()))
                    continue;
                float ratio = ratio(level, cur, target);
                if (ratio == 0) {
                    if (target.hasSource())
                        stop(level, target);
                    continue;
                }
                float speed = cur.getSpeed() * ratio;
                if (target.hasSource() && target.getSpeed() == speed)
                    continue;
                set(target, speed, cur.getBlockPos());
                queue.add(target);
            }
        }
    }

    private static void stop(Level level, KineticBlockEntity be) {
        stopDependents(level, be);
        set(be, 0, null);
    }

    /** Stops every entity that takes its speed (directly or further down) through be; returns them. */
    private static List<KineticBlockEntity> stopDependents(Level level, KineticBlockEntity be) {
        List<KineticBlockEntity> stopped = new ArrayList<>();
        Deque<KineticBlockEntity> queue = new ArrayDeque<>();
        queue.add(be);
        int steps = 0;
        while (!queue.isEmpty() && steps++ < MAX_STEPS) {
            KineticBlockEntity cur = queue.poll();
            for (KineticBlockEntity other : connected(level, cur)) {
                if (other.isSource() || !cur.getBlockPos().equals(other.getSource()))
                    continue;
                set(other, 0, null);
                stopped.add(other);
                queue.add(other);
            }
        }
        return stopped;
    }

    private static void set(KineticBlockEntity be, float speed, BlockPos source) {
        float previous = be.getSpeed();
        boolean sourceChanged = source == null ? be.hasSource() : !source.equals(be.getSource());
        be.setSource(source);
        if (previous == speed && !sourceChanged)
            return;
        be.setSpeed(speed);
        be.setChanged();
        if (previous != speed)
            be.onSpeedChanged(previous);
        be.sendData();
    }

    private static KineticBlockEntity kinetic(Level level, BlockPos pos) {
        if (pos == null || !level.isLoaded(pos))
            return null;
        return level.getBlockEntity(pos) instanceof KineticBlockEntity k && !k.isRemoved() ? k : null;
    }
}
