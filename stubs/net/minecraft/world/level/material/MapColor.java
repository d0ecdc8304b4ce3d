// Stand-in for Minecraft's MapColor (net.minecraft.world.level.material): map colours landeno names.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0), SNOW = new MapColor(8, 0xFFFFFF), STONE = new MapColor(11, 0x707070),
        WOOD = new MapColor(13, 0x8F7748), METAL = new MapColor(6, 0xA7A7A7), COLOR_LIGHT_GRAY = new MapColor(22, 0x999999), DIRT = new MapColor(10, 0x976D4D);
    public final int id, col;
    private MapColor(int id, int col) { this.id = id; this.col = col; }
}
