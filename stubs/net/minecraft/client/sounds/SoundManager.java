// Stand-in for Minecraft's SoundManager (net.minecraft.client.sounds): keeps what was played and the sounds still playing; ticks tickable ones.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();
    private final List<SoundInstance> playing = new ArrayList<>();

    /** One-shot sounds are only recorded; looping and tickable ones stay playing until stopped. As in the game, a
     *  sound at zero volume is not started unless it may start silent. */
    public void play(SoundInstance sound) {
        if (sound.getVolume() == 0.0F && !sound.canStartSilent()) return;
        // Keeps the last 4096 played sounds, oldest dropped first; the game keeps no history.
        if (played.size() >= 4096) played.remove(0);
        played.add(sound);
        if (sound instanceof TickableSoundInstance t ? !t.isStopped() : sound.isLooping()) {
            if (!playing.contains(sound)) playing.add(sound);
        }
    }

    public void stop() { playing.clear(); }

    public void tick(boolean paused) {
        if (paused) return;
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof TickableSoundInstance t) {
                if (!t.isStopped()) t.tick();
                if (t.isStopped()) playing.remove(sound);
            }
        }
    }

    /** Stand-in: sounds playing now, in start order. */
    public List<SoundInstance> getPlayingSounds() { return List.copyOf(playing); }
}
