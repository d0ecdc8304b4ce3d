// Stand-in for Ponder's PonderScene (net.createmod.ponder.foundation): a built scene with its instructions and scene-local world.
package net.createmod.ponder.foundation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.createmod.ponder.api.element.WorldSectionElement;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class PonderScene {
    /** One instruction as the storyboard gave it: part (world, overlay, special, effects, scene), name, arguments. */
    public record Instruction(String part, String name, List<Object> args) {}

    public final String namespace;
    public final ResourceLocation component;
    public final String schematicPath;
    public String sceneId;
    public String title;
    public int basePlateOffsetX, basePlateOffsetZ, basePlateSize;
    public float scale = 1;
    public boolean shadow = true;
    public boolean basePlateShown;
    public boolean finished;
    public int keyframes;
    public int totalTicks;
    public final List<Instruction> instructions = new ArrayList<>();
    public final Map<BlockPos, BlockState> blocks = new HashMap<>();
    public final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    public final Set<BlockPos> shown = new LinkedHashSet<>();
    public final Map<UUID, WorldSectionElement> elements = new HashMap<>();

    public PonderScene(String namespace, ResourceLocation component, String schematicPath) {
        this.namespace = namespace;
        this.component = component;
        this.schematicPath = schematicPath;
    }

    public void add(String part, String name, Object... args) {
        instructions.add(new Instruction(part, name, java.util.Arrays.asList(args)));
    }

    public List<Instruction> instructions(String part, String name) {
        return instructions.stream().filter(i -> i.part().equals(part) && i.name().equals(name)).toList();
    }

    /**
     * In this stub every position reads as air until setBlock fills it, because nothing loads the
     * structure at schematicPath into blocks. Ponder instead builds each scene's world from that
     * schematic before the storyboard runs, so blocks the storyboard never sets still come from
     * the schematic there.
     */
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** Sets a scene-local block; a block with an entity gets a fresh one (it keeps no level). */
    public void setBlock(BlockPos pos, BlockState state) {
        pos = pos.immutable();
        BlockState old = blocks.put(pos, state);
        if (old != null && old.getBlock() == state.getBlock() && blockEntities.containsKey(pos))
            return;
        blockEntities.remove(pos);
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity be = entityBlock.newBlockEntity(pos, state);
            if (be != null)
                blockEntities.put(pos, be);
        }
    }
}
