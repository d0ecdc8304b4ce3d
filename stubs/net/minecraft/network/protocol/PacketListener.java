// Stand-in for Minecraft's PacketListener (net.minecraft.network): a receiver of packets.
package net.minecraft.network.protocol;

public interface PacketListener {}
