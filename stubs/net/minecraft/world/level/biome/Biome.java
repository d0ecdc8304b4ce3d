// Stand-in for Minecraft's Biome (net.minecraft.world.level.biome): the temperature and where snow settles, for snowfall.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class Biome {
    private final float temperature;
    private final boolean hasPrecipitation;

    public Biome(float temperature, boolean hasPrecipitation) { this.temperature = temperature; this.hasPrecipitation = hasPrecipitation; }

    /**
     * Unlike the game, pos is ignored and precipitation is checked here.
     */
    public boolean coldEnoughToSnow(BlockPos pos) { return hasPrecipitation && temperature < 0.15F; }
    // Whether snow can settle at pos: a cold biome, inside the level, block light under 10, and air or plain snow
    // there that snow can stand on (the caller checks the rain).
    public boolean shouldSnow(LevelReader level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return coldEnoughToSnow(pos) && !level.isOutsideBuildHeight(pos) && level.getBrightness(LightLayer.BLOCK, pos) < 10
                && (state.isAir() || state.is(Blocks.SNOW)) && Blocks.SNOW.defaultBlockState().canSurvive(level, pos);
    }
}
