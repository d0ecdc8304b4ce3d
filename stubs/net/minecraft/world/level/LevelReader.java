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
    default ChunkAccess getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    default boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    default boolean hasChunkAt(int x, int z) { return hasChunk(x >> 4, z >> 4); }
    default boolean hasChunksAt(BlockPos a, BlockPos b) {
        for (int x = a.getX() >> 4; x <= b.getX() >> 4; x++) for (int z = a.getZ() >> 4; z <= b.getZ() >> 4; z++) if (!hasChunk(x, z)) return false;
        return true;
    }
    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
    default int getSeaLevel() { return 63; }
}
