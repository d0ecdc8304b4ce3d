// Stand-in for Minecraft's LevelResource (net.minecraft.world.level.storage): a named place in the save folder.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
