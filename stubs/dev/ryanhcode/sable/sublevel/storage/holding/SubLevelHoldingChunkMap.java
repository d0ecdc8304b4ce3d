// Stand-in for Sable's SubLevelHoldingChunkMap (dev.ryanhcode.sable.sublevel.storage.holding): saves bodies into holding chunks and loads them back.
package dev.ryanhcode.sable.sublevel.storage.holding;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelStorage;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import java.util.UUID;
import net.minecraft.world.level.ChunkPos;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Field and method names are the ones landeno's SableHoldingChunkMapMixin shadows and injects into. */
public final class SubLevelHoldingChunkMap {
    private static final Logger LOGGER = LoggerFactory.getLogger(SubLevelHoldingChunkMap.class);
    private final ServerSubLevelContainer container;
    private final Object2ObjectMap<UUID, HoldingSubLevel> allHoldingSubLevels = new Object2ObjectOpenHashMap<>();
    private final Long2ObjectMap<SubLevelHoldingChunk> loadedHoldingChunks = new Long2ObjectOpenHashMap<>();
    private final LongSet dirtyChunks = new LongLinkedOpenHashSet();

    public SubLevelHoldingChunkMap(ServerSubLevelContainer container) {
        this.container = container;
    }

    public SubLevelStorage getStorage() {
        return SubLevelStorage.getOrLoad(container.getLevel());
    }

    private void setDirty(ChunkPos chunkPos) {
        dirtyChunks.add(chunkPos.toLong());
    }

    private SubLevelHoldingChunk holdingChunk(ChunkPos pos) {
        SubLevelHoldingChunk chunk = loadedHoldingChunks.get(pos.toLong());
        if (chunk == null) {
            chunk = getStorage().attemptLoadHoldingChunk(pos);
            loadedHoldingChunks.put(pos.toLong(), chunk != null ? chunk : (chunk = new SubLevelHoldingChunk()));
        }
        return chunk;
    }

    /**
     * Writes every live body into the holding chunk under its world position (keeping its slot
     * when it stays in the same chunk), points the body at it, then flushes dirty holding chunks.
     */
    public void saveAll() {
        SubLevelStorage storage = getStorage();
        for (SubLevel subLevel : container.getAllSubLevels()) {
            if (!(subLevel instanceof ServerSubLevel body) || body.isRemoved()) continue;
            Vector3d position = body.logicalPose().position();
            ChunkPos chunkPos = new ChunkPos((int) Math.floor(position.x) >> 4, (int) Math.floor(position.z) >> 4);
            SubLevelHoldingChunk chunk = holdingChunk(chunkPos);
            GlobalSavedSubLevelPointer pointer = body.getLastSerializationPointer();
            if (pointer != null && !pointer.chunkPos().equals(chunkPos)) {
                if (holdingChunk(pointer.chunkPos()).getSubLevelPointers().remove(pointer.local())) setDirty(pointer.chunkPos());
                storage.attemptRemoveSubLevel(pointer.chunkPos(), pointer.local());
                pointer = null;
            }
            if (pointer == null) {
                short index = 0;
                while (chunk.getSubLevelPointers().contains(index)) index++;
                pointer = new GlobalSavedSubLevelPointer(chunkPos, (short) 0, index);
            }
            SubLevelData data = body.save();
            storage.attemptSaveSubLevel(chunkPos, pointer.local(), data);
            chunk.getSubLevelPointers().add(pointer.local());
            setDirty(chunkPos);
            body.setLastSerializationPointer(pointer);
            container.updateTicketPointer(body.getUniqueId(), pointer);
        }
        for (long key : dirtyChunks) {
            SubLevelHoldingChunk chunk = loadedHoldingChunks.get(key);
            if (chunk == null) continue;
            if (chunk.isEmpty()) storage.attemptRemoveHoldingChunk(new ChunkPos(key));
            else storage.attemptSaveHoldingChunk(new ChunkPos(key), chunk);
        }
        dirtyChunks.clear();
    }

    /** A world chunk came in: the bodies held at it that are not live are loaded (one whose plot is taken is skipped). */
    public void onChunkLoaded(ChunkPos pos) {
        if (!loadedHoldingChunks.containsKey(pos.toLong()) && getStorage().attemptLoadHoldingChunk(pos) == null) return;
        SubLevelHoldingChunk chunk = holdingChunk(pos);
        for (int local : chunk.getSubLevelPointers().toIntArray()) {
            SubLevelData data = getStorage().attemptLoadSubLevel(pos, local);
            if (data == null || container.getSubLevel(data.uuid()) != null) continue;
            HoldingSubLevel holding = new HoldingSubLevel(data, new GlobalSavedSubLevelPointer(pos, (short) (local >> 16), (short) local));
            chunk.getLoadedHoldingSubLevels().add(holding);
            try {
                loadHoldingSubLevel(holding);
            } catch (IllegalStateException exception) {
                LOGGER.warn("Sable: could not load sub-level {}: {}", data.uuid(), exception.getMessage());
            }
        }
    }

    /** A body deleted for good leaves holding storage too. */
    public void forget(ServerSubLevel body) {
        GlobalSavedSubLevelPointer pointer = body.getLastSerializationPointer();
        allHoldingSubLevels.remove(body.getUniqueId());
        if (pointer == null) return;
        SubLevelHoldingChunk chunk = holdingChunk(pointer.chunkPos());
        chunk.getLoadedHoldingSubLevels().removeIf(holding -> body.getUniqueId().equals(holding.data().uuid()));
        if (chunk.getSubLevelPointers().remove(pointer.local())) setDirty(pointer.chunkPos());
        getStorage().attemptRemoveSubLevel(pointer.chunkPos(), pointer.local());
        body.setLastSerializationPointer(null);
    }

    /** Takes the body saved at the pointer out of holding storage and makes it live, if it is the one asked for. */
    public void snatchAndLoad(GlobalSavedSubLevelPointer pointer, UUID bodyId) {
        if (pointer == null || bodyId == null) return;
        SubLevelHoldingChunk chunk = holdingChunk(pointer.chunkPos());
        if (!chunk.getSubLevelPointers().contains(pointer.local())) return;
        SubLevelData data = getStorage().attemptLoadSubLevel(pointer.chunkPos(), pointer.local());
        if (data != null && bodyId.equals(data.uuid())) {
            HoldingSubLevel holding = new HoldingSubLevel(data, pointer);
            chunk.getLoadedHoldingSubLevels().add(holding);
            loadHoldingSubLevel(holding);
        }
    }

    /** Indexes the holding body and brings it back into the container unless a body with its id is live. */
    public void loadHoldingSubLevel(HoldingSubLevel holdingSubLevel) {
        SubLevelData data = holdingSubLevel.data();
        allHoldingSubLevels.put(data.uuid(), holdingSubLevel);
        if (container.getSubLevel(data.uuid()) == null) {
            container.loadSubLevel(data).setLastSerializationPointer(holdingSubLevel.pointer());
        }
    }
}
