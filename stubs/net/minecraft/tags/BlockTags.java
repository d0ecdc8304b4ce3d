// Stand-in for Minecraft's BlockTags (net.minecraft.tags): block tags; the vanilla members are added here, more come
// from data/<ns>/tags/block/*.json files on the classpath.
package net.minecraft.tags;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> SNOW = create("snow");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = create("mineable/pickaxe");
    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = create("mineable/shovel");
    public static final TagKey<Block> DOORS = create("doors");

    private BlockTags() {}

    /**
     * The tag members are written in code here, unlike Minecraft, where BlockTags only declares
     * keys and data pack JSON files fill the tags.
     */
    public static void bootstrap() {
        BuiltInRegistries.BLOCK.addToTag(SNOW, "minecraft:snow", "minecraft:snow_block", "minecraft:powder_snow");
        BuiltInRegistries.BLOCK.addToTag(MINEABLE_WITH_SHOVEL, "minecraft:snow", "minecraft:snow_block", "minecraft:powder_snow", "minecraft:dirt", "minecraft:grass_block");
        BuiltInRegistries.BLOCK.addToTag(MINEABLE_WITH_PICKAXE, "minecraft:stone", "minecraft:iron_block", "minecraft:light_gray_concrete", "minecraft:iron_door");
        BuiltInRegistries.BLOCK.addToTag(DOORS, "minecraft:oak_door", "minecraft:iron_door");
    }

    public static TagKey<Block> create(String path) { return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(path)); }
}
