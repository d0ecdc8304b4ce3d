// Stand-in for Minecraft's ServerLevel (net.minecraft.server.level): a level of the integrated server, with its
// saved data, chunk cache and players. Blocks, block entities and entities are saved to <folder>/chunks.dat on save
// and read back by a new server over the same folder.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.LocalClient;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import org.slf4j.LoggerFactory;

/**
 * Saved chunk data lives in one compound keyed by "x,z". It is read when the level is made, copied
 * into each chunk as that chunk is populated, and each save overwrites the entries of loaded
 * chunks and rewrites the whole compound, so chunks not loaded this run keep their old data.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Path folder;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final CompoundTag savedChunks;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path folder) {
        super(dimension, false);
        this.server = server;
        this.folder = folder;
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"), registryAccess());
        this.chunkSource = new ServerChunkCache(this);
        this.savedChunks = readChunks(folder.resolve("chunks.dat"));
    }

    @Override public MinecraftServer getServer() { return server; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    @Override public List<ServerPlayer> players() { return players; }
    /**
     * No EntityJoinLevelEvent is posted here, unlike the game's addNewPlayer.
     */
    public void addNewPlayer(ServerPlayer player) { if (!players.contains(player)) players.add(player); player.setLevel(this); }
    /**
     * The reason is ignored and the player is not marked removed here, while the game calls
     * remove(reason) on the player.
     */
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) { players.remove(player); }

    // One server tick of this level: time, tickets, scheduled block ticks, block entities, entities.
    public void tick(BooleanSupplier hasTime) {
        advanceTime();
        chunkSource.tick();
        runScheduledTicks();
        tickBlockEntities();
        tickEntities();
    }

    /**
     * Here each update hands the block entity's update tag straight to the local client. The game
     * sends only what the block entity's getUpdatePacket returns, and nothing when that is null.
     */
    @Override public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        LocalClient client = server.localClient;
        if (client == null || client.level() == null || client.level().dimension() != dimension()) return;
        BlockEntity be = getBlockEntity(pos);
        client.blockChanged(pos, newState, be == null ? null : be.getUpdateTag(registryAccess()));
    }

    // ---- saving
    public void save(boolean flush) {
        NeoForge.EVENT_BUS.post(new LevelEvent.Save(this));
        saveChunks();
        dataStorage.save();
    }

    private void saveChunks() {
        for (LevelChunk chunk : chunks.values()) {
            CompoundTag c = new CompoundTag();
            ListTag blocks = new ListTag();
            for (Map.Entry<BlockPos, BlockState> e : chunk.getStoredStates().entrySet()) {
                CompoundTag b = new CompoundTag();
                b.putLong("Pos", e.getKey().asLong());
                b.put("State", NbtUtils.writeBlockState(e.getValue()));
                blocks.add(b);
            }
            c.put("Blocks", blocks);
            ListTag bes = new ListTag();
            for (BlockEntity be : chunk.getBlockEntities().values()) if (!be.isRemoved()) bes.add(be.saveWithFullMetadata(registryAccess()));
            c.put("BlockEntities", bes);
            ListTag ents = new ListTag();
            for (Entity e : entities) {
                if (e instanceof Player || e.isRemoved() || !e.chunkPosition().equals(chunk.getPos())) continue;
                CompoundTag t = new CompoundTag();
                if (e.save(t)) ents.add(t);
            }
            c.put("Entities", ents);
            savedChunks.put(chunk.getPos().x + "," + chunk.getPos().z, c);
        }
        try {
            Files.createDirectories(folder);
            NbtIo.writeCompressed(savedChunks, folder.resolve("chunks.dat"));
        } catch (IOException e) {
            LoggerFactory.getLogger(ServerLevel.class).error("Could not save chunks of {}", dimension().location(), e);
        }
    }

    private static CompoundTag readChunks(Path file) {
        if (!Files.exists(file)) return new CompoundTag();
        try { return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()); }
        catch (IOException e) { LoggerFactory.getLogger(ServerLevel.class).error("Could not read {}", file, e); return new CompoundTag(); }
    }

    // A chunk saved earlier comes back with its blocks, block entities and entities (no placement hooks run).
    @Override protected void populateChunk(LevelChunk chunk) {
        String key = chunk.getPos().x + "," + chunk.getPos().z;
        if (!savedChunks.contains(key)) return;
        CompoundTag c = savedChunks.getCompound(key);
        for (Tag t : c.getList("Blocks", Tag.TAG_COMPOUND)) {
            CompoundTag b = (CompoundTag) t;
            chunk.getStoredStates().put(BlockPos.of(b.getLong("Pos")), NbtUtils.readBlockState(registryAccess().lookupOrThrow(Registries.BLOCK), b.getCompound("State")));
        }
        for (Tag t : c.getList("BlockEntities", Tag.TAG_COMPOUND)) {
            CompoundTag b = (CompoundTag) t;
            BlockPos pos = BlockEntity.getPosFromTag(b);
            BlockEntity be = BlockEntity.loadStatic(pos, chunk.getBlockState(pos), b, registryAccess());
            if (be != null) chunk.setBlockEntity(be);
        }
        for (Tag t : c.getList("Entities", Tag.TAG_COMPOUND))
            EntityType.create((CompoundTag) t, this).ifPresent(e -> { if (getEntity(e.getUUID()) == null) addFreshEntity(e); });
    }

    @Override public String toString() { return "ServerLevel[" + dimension().location() + "]"; }
}
