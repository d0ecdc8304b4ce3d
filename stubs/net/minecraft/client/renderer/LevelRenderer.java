// Stand-in for Minecraft's LevelRenderer (net.minecraft.client.renderer): packed light from the level's brightness.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;

public class LevelRenderer {
    /** Sky light in the high half, block light (at least the block's own emission) in the low half. */
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        int sky = level.getBrightness(LightLayer.SKY, pos);
        int block = Math.max(level.getBrightness(LightLayer.BLOCK, pos), level.getLightEmission(pos));
        return sky << 20 | block << 4;
    }
}
