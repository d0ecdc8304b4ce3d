// Stand-in for Minecraft's ClientboundAddEntityPacket (net.minecraft.network.protocol.game): what a client needs to add an entity.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Copies id, type and pose from the entity. ServerEntity is ignored here, while the game takes the
 * pose from it.
 */
public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    public final int id;
    public final UUID uuid;
    public final EntityType<?> type;
    public final double x, y, z;
    public final float xRot, yRot;

    public ClientboundAddEntityPacket(Entity e, ServerEntity serverEntity) { this(e); }
    public ClientboundAddEntityPacket(Entity e) { id = e.getId(); uuid = e.getUUID(); type = e.getType(); x = e.getX(); y = e.getY(); z = e.getZ(); xRot = e.getXRot(); yRot = e.getYRot(); }
}
