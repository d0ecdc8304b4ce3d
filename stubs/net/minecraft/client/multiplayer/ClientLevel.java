// Stand-in for Minecraft's ClientLevel (net.minecraft.client.multiplayer): the client's own copy of a level, kept in
// step with the server's by block updates, update tags and entity copies (see Minecraft); its sounds reach the SoundManager.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientLevel extends Level {
    private final Minecraft minecraft;
    private final List<AbstractClientPlayer> players = new ArrayList<>();

    public ClientLevel(Minecraft minecraft, ResourceKey<Level> dimension) {
        super(dimension, true);
        this.minecraft = minecraft;
    }

    @Override public List<AbstractClientPlayer> players() { return players; }

    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }

    public void addEntity(Entity entity) {
        entity.setLevel(this);
        if (entity instanceof AbstractClientPlayer p) {
            if (!players.contains(p)) players.add(p);
        } else {
            addFreshEntity(entity);
        }
    }

    public void removeEntity(Entity entity, Entity.RemovalReason reason) {
        entity.stopRiding();
        entity.setRemoved(reason);
        players.remove(entity);
        entities.remove(entity);
    }

    /** Stand-in: the game time the server sent. */
    public void setGameTime(long gameTime, long dayTime) { this.gameTime = gameTime; this.dayTime = dayTime; }

    /** As in the game, a chunk the server has not sent reads as empty (no blocks, no block entities) and stays unloaded. */
    @Override
    public LevelChunk getChunk(int x, int z) {
        return hasChunk(x, z) ? super.getChunk(x, z) : new LevelChunk(this, new ChunkPos(x, z));
    }

    /** Stand-in: takes in a chunk the server sends. */
    public LevelChunk receiveChunk(int x, int z) {
        return super.getChunk(x, z);
    }

    /** Stand-in: forgets a chunk the server unloaded (its next copy starts fresh). */
    public void dropChunk(int x, int z) {
        unloadChunk(x, z);
        chunks.remove(ChunkPos.asLong(x, z));
    }

    /** One client tick: block entity client tickers and the non-player entities (players tick with the client). */
    public void tick() {
        tickBlockEntities();
        tickEntities();
    }

    @Override
    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        super.playSound(except, x, y, z, sound, source, volume, pitch);
        // As in the game: on the client only the sounds the local player predicts for itself are heard.
        if (except != null && except == minecraft.player) playLocal(x, y, z, sound, source, volume, pitch);
    }

    private void playLocal(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        minecraft.getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, random, x, y, z));
    }
}
