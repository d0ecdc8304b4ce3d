// Stand-in for Minecraft's StreamMemberEncoder (net.minecraft.network.codec): an encoder written as a value's method.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
