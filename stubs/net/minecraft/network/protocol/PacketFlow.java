// Stand-in for Minecraft's PacketFlow (net.minecraft.network.protocol): the direction of a packet.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND, CLIENTBOUND;
}
