// Stand-in for NeoForge's PacketDistributor (net.neoforged.neoforge.network): delivers a payload by encoding it through
// its registered StreamCodec into a buffer, decoding it and running the other side's handler. Only the local client is
// connected: messages to other players are encoded (so codec faults show) and then dropped.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.LocalClient;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    // Stand-in wiring: every payload delivered, in order, for a run to read.
    public static final List<Delivered> DELIVERED = new ArrayList<>();
    public record Delivered(PacketFlow flow, CustomPacketPayload payload, @Nullable Player receiver) {}

    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer sender = server == null ? null : server.getLocalClientPlayer();
        deliver(PacketFlow.SERVERBOUND, payload, sender);
        for (CustomPacketPayload p : more) deliver(PacketFlow.SERVERBOUND, p, sender);
    }
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        toClient(player, payload);
        for (CustomPacketPayload p : more) toClient(player, p);
    }
    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... more) {
        for (ServerPlayer p : List.copyOf(level.players())) sendToPlayer(p, payload, more);
    }

    private static void toClient(ServerPlayer player, CustomPacketPayload payload) {
        MinecraftServer server = player.getServer();
        LocalClient client = server == null ? null : server.localClient;
        Player receiver = player.isLocalClient() && client != null ? client.player() : null;
        deliver(PacketFlow.CLIENTBOUND, payload, receiver);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(PacketFlow flow, CustomPacketPayload payload, @Nullable Player receiver) {
        PayloadRegistrar.Registration reg = PayloadRegistrar.registration(payload.type().id());
        if (reg == null) throw new IllegalStateException("Payload " + payload.type().id() + " was not registered");
        IPayloadHandler handler = flow == PacketFlow.CLIENTBOUND ? reg.toClient() : reg.toServer();
        if (handler == null) throw new IllegalStateException("Payload " + payload.type().id() + " has no handler for " + flow);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILT_IN);
        ((StreamCodec) reg.codec()).encode(buf, payload);
        CustomPacketPayload decoded = (CustomPacketPayload) ((StreamCodec) reg.codec()).decode(buf);
        if (buf.readableBytes() != 0) throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        // With no receiver the payload is dropped silently after the encode and decode round trip,
        // where NeoForge would send it over that player's own connection.
        if (receiver == null) return;
        DELIVERED.add(new Delivered(flow, decoded, receiver));
        handler.handle(decoded, new Context(receiver, flow));
    }

    private record Context(Player player, PacketFlow flow) implements IPayloadContext {}
}
