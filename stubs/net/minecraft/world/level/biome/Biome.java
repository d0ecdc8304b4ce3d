// Stand-in for Minecraft's Biome (net.minecraft.world.level.biome): only the temperature, for snowfall.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class Biome {
    private final float temperature;
    private final boolean hasPrecipitation;

    public Biome(float temperature, boolean hasPrecipitation) { this.temperature = temperature; this.hasPrecipitation = hasPrecipitation; }

    public float getBaseTemperature() { return temperature; }
    public boolean hasPrecipitation() { return hasPrecipitation; }
    public boolean coldEnoughToSnow(BlockPos pos) { return hasPrecipitation && temperature < 0.15F; }
    public boolean warmEnoughToRain(BlockPos pos) { return !coldEnoughToSnow(pos); }
    // Snow may settle at pos: cold, in the build range, dim, the spot empty or plain snow, and snow can stand there.
    public boolean shouldSnow(LevelReader level, BlockPos pos) {
        if (warmEnoughToRain(pos) || level.isOutsideBuildHeight(pos) || level.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, pos) >= 10) return false;
        BlockState state = level.getBlockState(pos);
        return (state.isAir() || state.is(Blocks.SNOW)) && Blocks.SNOW.defaultBlockState().canSurvive(level, pos);
    }
}
