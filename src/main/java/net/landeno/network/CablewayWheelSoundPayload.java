/*
 * Carries a cable route's wheel-sound state from server to client: a long route id, a world
 * position and a wheel speed. The codec writes and reads these five fields in one fixed order. On
 * the client, the handler passes the decoded record to CablewaySoundClient.updateCableRoute on the
 * game thread. register must be called from the payload registration event before any copy of this
 * payload is sent.
 */
package net.landeno.network;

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

public record CablewayWheelSoundPayload(long routeId, double x, double y, double z, float wheelSpeed) implements CustomPacketPayload {
    public static final Type<CablewayWheelSoundPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("landeno", "cableway_wheel_sound"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CablewayWheelSoundPayload> STREAM_CODEC =
            StreamCodec.of(CablewayWheelSoundPayload::write, CablewayWheelSoundPayload::read);

    /**
     * Binds TYPE, the codec and handle under network version "1" as a server-to-client payload.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(TYPE, STREAM_CODEC, CablewayWheelSoundPayload::handle);
    }

    /**
     * Field order here is the wire format: a long, three doubles, then a float. read must consume
     * the same sequence, or every later value shifts.
     */
    private static void write(RegistryFriendlyByteBuf buffer, CablewayWheelSoundPayload payload) {
        buffer.writeLong(payload.routeId);
        buffer.writeDouble(payload.x);
        buffer.writeDouble(payload.y);
        buffer.writeDouble(payload.z);
        buffer.writeFloat(payload.wheelSpeed);
    }

    private static CablewayWheelSoundPayload read(RegistryFriendlyByteBuf buffer) {
        return new CablewayWheelSoundPayload(buffer.readLong(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readFloat());
    }

    private static void handle(CablewayWheelSoundPayload payload, IPayloadContext context) {
        // Only a physical client reaches CablewaySoundClient, so on a dedicated server the payload
        // is dropped.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // enqueueWork defers the update to the main game thread instead of running it on the
            // network thread.
            context.enqueueWork(() -> CablewaySoundClient.updateCableRoute(payload));
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
