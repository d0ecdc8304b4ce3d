// Stand-in for Minecraft's StreamEncoder (net.minecraft.network.codec).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
