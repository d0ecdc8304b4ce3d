// Stand-in for Minecraft's BlockAndTintGetter (net.minecraft.world.level): block access for rendering (no light or tint here).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter extends BlockGetter {
    /**
     * Sky light is always 15 and block light is only this block's emission.
     */
    default int getBrightness(LightLayer layer, BlockPos pos) { return layer == LightLayer.SKY ? 15 : getLightEmission(pos); }
}
