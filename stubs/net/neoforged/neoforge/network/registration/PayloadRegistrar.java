// Stand-in for NeoForge's PayloadRegistrar (net.neoforged.neoforge.network.registration): keeps each payload type's
// codec and its handler per direction (read back by PacketDistributor).
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nullable;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    // Stand-in wiring: what was registered, by payload id.
    public record Registration(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
                               @Nullable IPayloadHandler<?> toClient, @Nullable IPayloadHandler<?> toServer, String version) {}
    private static final Map<ResourceLocation, Registration> REGISTERED = new ConcurrentHashMap<>();

    private final String version;

    /**
     * The version is only recorded in each Registration; no connection step compares it here,
     * unlike NeoForge, which checks payload versions when a connection is set up.
     */
    public PayloadRegistrar(String version) { this.version = version; }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return put(type, codec, handler, null);
    }
    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return put(type, codec, null, handler);
    }
    private PayloadRegistrar put(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, @Nullable IPayloadHandler<?> toClient, @Nullable IPayloadHandler<?> toServer) {
        if (REGISTERED.containsKey(type.id()) && REGISTERED.get(type.id()).codec() != codec)
            throw new IllegalArgumentException("Payload " + type.id() + " is already registered");
        REGISTERED.put(type.id(), new Registration(type, codec, toClient, toServer, version));
        return this;
    }

    @Nullable public static Registration registration(ResourceLocation id) { return REGISTERED.get(id); }
    public static Map<ResourceLocation, Registration> registrations() { return Map.copyOf(REGISTERED); }
}
