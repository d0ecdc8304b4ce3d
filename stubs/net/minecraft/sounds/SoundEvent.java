// Stand-in for Minecraft's SoundEvent (net.minecraft.sounds): a sound id with its hearing range.
package net.minecraft.sounds;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvent {
    private final ResourceLocation location;
    private final Optional<Float> fixedRange;

    private SoundEvent(ResourceLocation location, Optional<Float> fixedRange) { this.location = location; this.fixedRange = fixedRange; }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location, Optional.empty()); }
    public static SoundEvent createFixedRangeEvent(ResourceLocation location, float range) { return new SoundEvent(location, Optional.of(range)); }

    public ResourceLocation getLocation() { return location; }
    public Optional<Float> fixedRange() { return fixedRange; }
    // Distance at which the sound is heard: a fixed range, or 16 blocks per unit of volume above 1.
    public float getRange(float volume) { return fixedRange.orElse(volume > 1F ? 16F * volume : 16F); }
    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
