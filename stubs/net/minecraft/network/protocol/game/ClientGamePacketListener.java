// Stand-in for Minecraft's ClientGamePacketListener (net.minecraft.network.protocol.game).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.PacketListener;

public interface ClientGamePacketListener extends PacketListener {}
