/*
 * Carries a sled rider's brake setting, as a percentage, from client to server. send clamps the
 * value to 0 to 100 before sending. handle clamps it again on the server, then applies it to the
 * sled seat the sending player is riding.
 */
package net.landeno.network;

import net.landeno.entity.SledSeatEntity;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record SledBrakePayload(int brakePercent) implements CustomPacketPayload {
    public static final Type<SledBrakePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("landeno", "sled_brake"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SledBrakePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> buffer.writeVarInt(payload.brakePercent),
                    buffer -> new SledBrakePayload(buffer.readVarInt())
            );

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(TYPE, STREAM_CODEC, SledBrakePayload::handle);
    }

    public static void send(int brakePercent) {
        PacketDistributor.sendToServer(new SledBrakePayload(Math.clamp(brakePercent, 0, 100)));
    }

    private static void handle(SledBrakePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // A sender who is not riding a SledSeatEntity is ignored, including one riding some
            // other vehicle.
            if (context.player().getVehicle() instanceof SledSeatEntity seat) {
                // The value is clamped again because the incoming number may not have passed
                // through send. For example, 150 becomes 100 and -5 becomes 0.
                seat.setBrakePercent(Math.clamp(payload.brakePercent, 0, 100));
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
