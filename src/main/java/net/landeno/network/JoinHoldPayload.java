/*
 * Tells a client to turn a join hold on or off, and that single boolean is the whole payload. On a
 * physical client, the handler queues ClientJoinHold.set with the flag on the game thread. On any
 * other side it drops the payload.
 */
package net.landeno.network;

import net.landeno.client.ClientJoinHold;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record JoinHoldPayload(boolean hold) implements CustomPacketPayload {
    public static final Type<JoinHoldPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("landeno", "join_hold"));
    /**
     * One boolean byte is written and read each way by inline lambdas, since there is only one
     * field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, JoinHoldPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> buffer.writeBoolean(payload.hold),
                    buffer -> new JoinHoldPayload(buffer.readBoolean())
            );

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(TYPE, STREAM_CODEC, JoinHoldPayload::handle);
    }

    private static void handle(JoinHoldPayload payload, IPayloadContext context) {
        // The dist check keeps ClientJoinHold out of reach on a dedicated server, where the lambda
        // below is never built.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            context.enqueueWork(() -> ClientJoinHold.set(payload.hold()));
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
