/*
 * Lets a client ask the server to refresh gondolas and sleds for that player after the client's
 * chunks reset. The payload has no fields, so only its type id crosses the wire. send is the
 * client-side entry point, and handle runs on the server's game thread.
 */
package net.landeno.network;

import net.landeno.aeronautics.GondolaConstraintManager;
import net.landeno.aeronautics.TobogganConstraintManager;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record GondolaChunkRefreshPayload() implements CustomPacketPayload {
    public static final Type<GondolaChunkRefreshPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("landeno", "gondola_chunk_refresh"));
    /**
     * StreamCodec.unit writes no bytes and decodes every packet to this one shared instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GondolaChunkRefreshPayload> STREAM_CODEC =
            StreamCodec.unit(new GondolaChunkRefreshPayload());

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        // Registered as server-bound under version "1", so only clients send it.
        registrar.playToServer(TYPE, STREAM_CODEC, GondolaChunkRefreshPayload::handle);
    }

    public static void send() {
        PacketDistributor.sendToServer(new GondolaChunkRefreshPayload());
    }

    private static void handle(GondolaChunkRefreshPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Requests whose sender is not a ServerPlayer are ignored. Otherwise gondolas are
            // refreshed first and toboggan sleds second.
            if (context.player() instanceof ServerPlayer player) {
                GondolaConstraintManager.refreshGondolasAfterClientChunkReset(player);
                TobogganConstraintManager.refreshSledsAfterClientChunkReset(player);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
