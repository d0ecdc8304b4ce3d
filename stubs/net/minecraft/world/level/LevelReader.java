// Stand-in for Minecraft's LevelReader (net.minecraft.world.level): block access plus chunk presence.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockAndTintGetter {
    boolean hasChunk(int chunkX, int chunkZ);
    ChunkAccess getChunk(int chunkX, int chunkZ);
    boolean isClientSide();
    RegistryAccess registryAccess();
    Holder<Biome> getBiome(BlockPos pos);
    BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos);
    default boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }
}
