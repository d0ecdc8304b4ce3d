// Stand-in for Minecraft's SoundSource (net.minecraft.sounds): sound categories.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER("master"), BLOCKS("block"),
    PLAYERS("player");
    private final String name;
    SoundSource(String name) { this.name = name; }
}
