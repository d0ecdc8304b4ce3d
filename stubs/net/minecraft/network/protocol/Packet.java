// Stand-in for Minecraft's Packet (net.minecraft.network.protocol): a network packet for a listener.
package net.minecraft.network.protocol;

public interface Packet<T extends PacketListener> {}
