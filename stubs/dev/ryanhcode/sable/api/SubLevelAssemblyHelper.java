// Stand-in for Sable's SubLevelAssemblyHelper (dev.ryanhcode.sable.api): gathers connected blocks and turns them into a body, or moves blocks back out.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3d;

public final class SubLevelAssemblyHelper {
    /** setBlock flags of a move: tell clients, no neighbour shape updates, moved rather than broken. */
    public static final int MOVE_FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_MOVE_BY_PISTON;

    private SubLevelAssemblyHelper() {
    }

    @FunctionalInterface
    public interface ConnectionPredicate {
        boolean test(BlockPos fromPos, BlockState fromState, BlockPos toPos, BlockState toState, Direction direction);
    }

    public record GatherResult(State assemblyState, Set<BlockPos> blocks, BoundingBox3i boundingBox) {
        public enum State { SUCCESS, NO_BLOCKS, TOO_MANY_BLOCKS }
    }

    /** Where moved blocks go: origin lands on target. Turning is not supported (quarterTurns 0, Rotation.NONE). */
    public record AssemblyTransform(BlockPos origin, BlockPos target, int quarterTurns, Rotation rotation, Level level) {
        public BlockPos apply(BlockPos pos) {
            return target.offset(pos.getX() - origin.getX(), pos.getY() - origin.getY(), pos.getZ() - origin.getZ());
        }
    }

    /** Flood fill over the six faces from start through loaded, non-air blocks the predicate accepts. */
    public static GatherResult gatherConnectedBlocks(BlockPos start, Level level, int maxBlocks, ConnectionPredicate predicate) {
        if (level.getBlockState(start).isAir()) return new GatherResult(GatherResult.State.NO_BLOCKS, Set.of(), null);
        Set<BlockPos> blocks = new LinkedHashSet<>(List.of(start.immutable()));
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(blocks);
        while (!queue.isEmpty()) {
            BlockPos from = queue.poll();
            BlockState fromState = level.getBlockState(from);
            for (Direction direction : Direction.values()) {
                BlockPos to = from.relative(direction);
                if (blocks.contains(to) || !level.isLoaded(to)) continue;
                BlockState toState = level.getBlockState(to);
                if (toState.isAir() || !predicate.test(from, fromState, to, toState, direction)) continue;
                if (blocks.size() >= maxBlocks) {
                    return new GatherResult(GatherResult.State.TOO_MANY_BLOCKS, blocks, BoundingBox3i.from(blocks));
                }
                blocks.add(to);
                queue.add(to);
            }
        }
        return new GatherResult(GatherResult.State.SUCCESS, blocks, BoundingBox3i.from(blocks));
    }

    /**
     * Moves the blocks (those inside bounds) into a new plot, the anchor onto the plot's centre
     * block, and makes the body: its pose turns about the blocks' centre and puts them back
     * where they stood. Null if no block moved.
     */
    public static ServerSubLevel assembleBlocks(ServerLevel level, BlockPos anchor, Collection<BlockPos> blocks, BoundingBox3ic bounds) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        LevelPlot plot = container.allocatePlot(anchor.getY());
        List<BlockPos> inside = blocks.stream().filter(pos -> bounds == null || pos.getX() >= bounds.minX() && pos.getX() <= bounds.maxX()
                && pos.getY() >= bounds.minY() && pos.getY() <= bounds.maxY() && pos.getZ() >= bounds.minZ() && pos.getZ() <= bounds.maxZ()).toList();
        List<BlockPos> moved = moveBlocks(level, new AssemblyTransform(anchor, plot.getCenterBlock(), 0, Rotation.NONE, level), inside);
        if (moved.isEmpty()) return null;
        Vector3d centre = new Vector3d();
        for (BlockPos pos : moved) {
            plot.addBlock(pos);
            centre.add(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        }
        centre.div(moved.size());
        BlockPos shift = anchor.subtract(plot.getCenterBlock());
        Pose3d pose = new Pose3d();
        pose.rotationPoint().set(centre);
        pose.position().set(centre).add(shift.getX(), shift.getY(), shift.getZ());
        return container.addSubLevel(new ServerSubLevel(level, UUID.randomUUID(), plot, pose));
    }

    /**
     * Moves blocks with their block entities' data: all are lifted first, then put down, so
     * overlapping source and target cells are fine. Returns the target positions filled.
     */
    public static List<BlockPos> moveBlocks(Level level, AssemblyTransform transform, Collection<BlockPos> blocks) {
        if (transform.quarterTurns() % 4 != 0 || transform.rotation() != Rotation.NONE) {
            throw new UnsupportedOperationException("the Sable stand-in moves blocks without turning them");
        }
        Level targetLevel = transform.level() != null ? transform.level() : level;
        List<BlockPos> sources = new ArrayList<>();
        List<BlockState> states = new ArrayList<>();
        List<CompoundTag> tags = new ArrayList<>();
        for (BlockPos pos : blocks) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            BlockEntity blockEntity = level.getBlockEntity(pos);
            sources.add(pos.immutable());
            states.add(state);
            tags.add(blockEntity == null ? null : blockEntity.saveWithFullMetadata(level.registryAccess()));
        }
        for (BlockPos pos : sources) {
            level.removeBlockEntity(pos);
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), MOVE_FLAGS);
        }
        List<BlockPos> targets = new ArrayList<>();
        for (int i = 0; i < sources.size(); i++) {
            BlockPos target = transform.apply(sources.get(i));
            targetLevel.setBlock(target, states.get(i), MOVE_FLAGS);
            BlockEntity blockEntity = targetLevel.getBlockEntity(target);
            if (blockEntity != null && tags.get(i) != null) {
                blockEntity.loadWithComponents(tags.get(i), targetLevel.registryAccess());
                blockEntity.setChanged();
                targetLevel.sendBlockUpdated(target, states.get(i), states.get(i), 3);
            }
            targets.add(target);
        }
        return targets;
    }
}
