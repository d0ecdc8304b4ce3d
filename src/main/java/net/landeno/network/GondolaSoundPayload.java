/*
 * Sends one gondola's sound state from server to client: its UUID, position, wheel speed and
 * whether it is passing a support. Encoding and decoding share one fixed field order. On a
 * physical client, the decoded record is queued onto the game thread and given to
 * CablewaySoundClient.update. Unlike the cable-route payload, it keys each update by a UUID rather
 * than a long route id.
 */
package net.landeno.network;

import java.util.UUID;

import net.landeno.client.CablewaySoundClient;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record GondolaSoundPayload(UUID gondolaId, double x, double y, double z, float wheelSpeed, boolean passingSupport) implements CustomPacketPayload {
    public static final Type<GondolaSoundPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("landeno", "gondola_sound"));
    public static final StreamCodec<RegistryFriendlyByteBuf, GondolaSoundPayload> STREAM_CODEC =
            StreamCodec.of(GondolaSoundPayload::write, GondolaSoundPayload::read);

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        // Registered as client-bound under network version "1".
        registrar.playToClient(TYPE, STREAM_CODEC, GondolaSoundPayload::handle);
    }

    /**
     * The wire layout is a 16-byte UUID, three doubles, a float, then one boolean byte. read below
     * must follow the same order.
     */
    private static void write(RegistryFriendlyByteBuf buffer, GondolaSoundPayload payload) {
        buffer.writeUUID(payload.gondolaId);
        buffer.writeDouble(payload.x);
        buffer.writeDouble(payload.y);
        buffer.writeDouble(payload.z);
        buffer.writeFloat(payload.wheelSpeed);
        buffer.writeBoolean(payload.passingSupport);
    }

    private static GondolaSoundPayload read(RegistryFriendlyByteBuf buffer) {
        return new GondolaSoundPayload(
                buffer.readUUID(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readFloat(),
                buffer.readBoolean()
        );
    }

    private static void handle(GondolaSoundPayload payload, IPayloadContext context) {
        // On a dedicated server the handler does nothing, so the client-only sound class is never
        // touched there.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            context.enqueueWork(() -> CablewaySoundClient.update(payload));
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
