// Stand-in for Minecraft's Biome (net.minecraft.world.level.biome): only the temperature, for snowfall.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

public class Biome {
    private final float temperature;
    private final boolean hasPrecipitation;

    public Biome(float temperature, boolean hasPrecipitation) { this.temperature = temperature; this.hasPrecipitation = hasPrecipitation; }

    public boolean coldEnoughToSnow(BlockPos pos) { return hasPrecipitation && temperature < 0.15F; }
    // Whether snow can fall at pos: a cold biome, inside the level (the caller checks the rain).
    public boolean shouldSnow(LevelReader level, BlockPos pos) {
        return coldEnoughToSnow(pos) && !level.isOutsideBuildHeight(pos);
    }
}
