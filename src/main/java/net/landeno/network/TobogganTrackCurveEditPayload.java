/*
 * Lets a wrench-holding player change the curve of one toboggan track segment and has the server
 * apply it. The client calls send with the chain UUID, the two packed end positions and two offset
 * vectors, which are flattened into nine wire fields. On the server, handle rejects the edit
 * unless the player is in a server level, holds a wrench in either hand and is within 16 blocks of
 * at least one end. It then asks TobogganTrackSavedData to update the curve and syncs only if that
 * call returns true.
 */
package net.landeno.network;

import com.simibubi.create.AllItems;

import java.util.UUID;

import net.landeno.block.TobogganTrackSavedData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record TobogganTrackCurveEditPayload(UUID chainId, long from, long to, double startX, double startY, double startZ,
                                            double endX, double endY, double endZ) implements CustomPacketPayload {
    /**
     * This is a squared radius of 16 blocks (256), compared against squared distances so no square
     * root is needed.
     */
    private static final double MAX_EDIT_DISTANCE_SQR = 16.0 * 16.0;

    public static final Type<TobogganTrackCurveEditPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("landeno", "toboggan_track_curve_edit"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TobogganTrackCurveEditPayload> STREAM_CODEC =
            StreamCodec.of(TobogganTrackCurveEditPayload::write, TobogganTrackCurveEditPayload::read);

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(TYPE, STREAM_CODEC, TobogganTrackCurveEditPayload::handle);
    }

    /**
     * from and to are block positions packed into longs, which BlockPos.of later unpacks. Each
     * offset vector is split into its x, y and z.
     */
    public static void send(UUID chainId, long from, long to, Vec3 startOffset, Vec3 endOffset) {
        PacketDistributor.sendToServer(new TobogganTrackCurveEditPayload(
                chainId,
                from,
                to,
                startOffset.x,
                startOffset.y,
                startOffset.z,
                endOffset.x,
                endOffset.y,
                endOffset.z
        ));
    }

    /**
     * The order is UUID, from, to, start x/y/z, then end x/y/z. read must consume exactly this
     * sequence.
     */
    private static void write(RegistryFriendlyByteBuf buffer, TobogganTrackCurveEditPayload payload) {
        buffer.writeUUID(payload.chainId);
        buffer.writeLong(payload.from);
        buffer.writeLong(payload.to);
        buffer.writeDouble(payload.startX);
        buffer.writeDouble(payload.startY);
        buffer.writeDouble(payload.startZ);
        buffer.writeDouble(payload.endX);
        buffer.writeDouble(payload.endY);
        buffer.writeDouble(payload.endZ);
    }

    private static TobogganTrackCurveEditPayload read(RegistryFriendlyByteBuf buffer) {
        return new TobogganTrackCurveEditPayload(
                buffer.readUUID(),
                buffer.readLong(),
                buffer.readLong(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble()
        );
    }

    private static void handle(TobogganTrackCurveEditPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player().level() instanceof ServerLevel level)) {
                return;
            }
            // Only players holding a wrench may edit curves
            if (!holdsWrench(context.player().getMainHandItem())
                    && !holdsWrench(context.player().getOffhandItem())) {
                return;
            }
            // The player must be near at least one end of the segment
            double squaredDistance = Math.min(
                    context.player().distanceToSqr(Vec3.atCenterOf(BlockPos.of(payload.from))),
                    context.player().distanceToSqr(Vec3.atCenterOf(BlockPos.of(payload.to)))
            );
            if (squaredDistance > MAX_EDIT_DISTANCE_SQR) {
                return;
            }

            TobogganTrackSavedData tracks = TobogganTrackSavedData.get(level);
            if (tracks.updateCurve(
                    payload.chainId,
                    payload.from,
                    payload.to,
                    new Vec3(payload.startX, payload.startY, payload.startZ),
                    new Vec3(payload.endX, payload.endY, payload.endZ)
            )) {
                // Sync runs only when updateCurve returns true. A false result sends nothing to
                // clients.
                tracks.sync(level);
            }
        });
    }

    /**
     * A stack counts as a wrench if it is Create's wrench item or carries the common wrench tag,
     * so any item in that tag also qualifies.
     */
    private static boolean holdsWrench(ItemStack stack) {
        return stack.is(AllItems.WRENCH.get()) || stack.is(Tags.Items.TOOLS_WRENCH);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
