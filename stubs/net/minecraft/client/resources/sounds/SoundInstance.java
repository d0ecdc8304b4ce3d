// Stand-in for Minecraft's SoundInstance (net.minecraft.client.resources.sounds).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    enum Attenuation { NONE, LINEAR }

    ResourceLocation getLocation();
    boolean isLooping();
    float getVolume();
    float getPitch();
    default boolean canStartSilent() { return false; }
}
