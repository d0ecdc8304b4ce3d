/*
 * Carries one dimension's toboggan track chains and chain lifts from the server to the client as a
 * custom network payload. The codec's write side writes each list and truncates it to its cap, and
 * the read side checks every count and lift field and throws on bad data. Curves whose offsets
 * fall outside the allowed range are dropped during reading, but their chain is kept. On a client
 * install, the handler passes the decoded lists to TobogganTrackClientData.replace on the game
 * thread, so each packet replaces that dimension's track data rather than adding to it.
 */
package net.landeno.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.landeno.client.TobogganTrackClientData;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record TobogganTrackPayload(
	ResourceLocation dimension,
	List<TrackChain> chains,
	List<ChainLift> chainLifts
) implements CustomPacketPayload {
	/**
	 * Caps shared by write and read: write truncates to them, and read throws above them, so what
	 * one side writes the other accepts. The +1 on the per-chain caps makes room for 513 entries;
	 * a chain of 600 points is sent as its first 513.
	 */
	private static final int MAX_CHAINS = 256;
	private static final int MAX_POINTS_PER_CHAIN = 512 + 1;
	private static final int MAX_CURVES_PER_CHAIN = 512 + 1;
	private static final int MAX_CHAIN_LIFTS = 256;

	public static final Type<TobogganTrackPayload> TYPE = new Type<>(ResourceLocation
		.fromNamespaceAndPath("landeno", "toboggan_track_data"));

	/**
	 * Wires the private write/read pair into the codec; the field order in both must stay
	 * identical, or every field after the first mismatch is read as the wrong type.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, TobogganTrackPayload> STREAM_CODEC = StreamCodec.of(
		(buf, payload) -> write(buf, payload),
		buf -> read(buf)
	);

	/**
	 * List.copyOf gives the record unmodifiable lists, so later changes to the caller's lists do
	 * not reach the payload; it throws on null elements.
	 */
	public TobogganTrackPayload {
		chains = List.copyOf(chains);
		chainLifts = List.copyOf(chainLifts);
	}

	/**
	 * Protocol version "1" for this registrar; playToClient registers the payload for the
	 * server-to-client direction only.
	 */
	public static void register(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar registrar = event.registrar("1");
		registrar.playToClient(TYPE, STREAM_CODEC, TobogganTrackPayload::handle);
	}

	/**
	 * Writes the dimension, then each chain as UUID, closed flag, point count and packed longs,
	 * then curve count and curve fields, then the lift list.
	 */
	private static void write(RegistryFriendlyByteBuf buf, TobogganTrackPayload payload) {
		buf.writeResourceLocation(payload.dimension);
		int chainCount = Math.min(payload.chains.size(), MAX_CHAINS);
		buf.writeVarInt(chainCount);

		for (int i = 0; i < chainCount; i++) {
			TrackChain chain = payload.chains.get(i);
			buf.writeUUID(chain.id);
			buf.writeBoolean(chain.closed);

			int pointCount = Math.min(chain.points.size(), MAX_POINTS_PER_CHAIN);
			buf.writeVarInt(pointCount);
			for (int pointIndex = 0; pointIndex < pointCount; pointIndex++) {
				buf.writeLong(chain.points.get(pointIndex));
			}

			int curveCount = Math.min(chain.curves.size(), MAX_CURVES_PER_CHAIN);
			buf.writeVarInt(curveCount);
			for (int curveIndex = 0; curveIndex < curveCount; curveIndex++) {
				SegmentCurve curve = chain.curves.get(curveIndex);
				buf.writeLong(curve.from);
				buf.writeLong(curve.to);
				buf.writeDouble(curve.startX);
				buf.writeDouble(curve.startY);
				buf.writeDouble(curve.startZ);
				buf.writeDouble(curve.endX);
				buf.writeDouble(curve.endY);
				buf.writeDouble(curve.endZ);
			}
		}

		int liftCount = Math.min(payload.chainLifts.size(), MAX_CHAIN_LIFTS);
		buf.writeVarInt(liftCount);
		for (int i = 0; i < liftCount; i++) {
			ChainLift lift = payload.chainLifts.get(i);
			buf.writeUUID(lift.id);
			buf.writeUUID(lift.trackId);
			buf.writeLong(lift.startAnchor);
			buf.writeDouble(lift.endDistance);
			buf.writeBoolean(lift.forward);
			buf.writeLong(lift.motorAnchor);
			// The axis travels as a single byte ordinal; read accepts only the X or Z ordinals.
			buf.writeByte(lift.driveAxis.ordinal());
		}
	}

	/**
	 * Reads fields in exactly write's order and throws IllegalArgumentException on any
	 * out-of-range count or lift, so a malformed packet fails as a whole.
	 */
	private static TobogganTrackPayload read(RegistryFriendlyByteBuf buf) {
		ResourceLocation dimension = buf.readResourceLocation();
		int chainCount = buf.readVarInt();
		if (chainCount < 0 || chainCount > MAX_CHAINS) {
			throw new IllegalArgumentException("Invalid track chain count: " + chainCount);
		}

		List<TrackChain> chains = new ArrayList<>(chainCount);
		int totalPoints = 0;
		for (int chainIndex = 0; chainIndex < chainCount; chainIndex++) {
			UUID id = buf.readUUID();
			boolean closed = buf.readBoolean();
			int pointCount = buf.readVarInt();
			// Each chain needs at least one point, and the running totalPoints caps the whole
			// packet at 8192 points, so 16 full chains of 513 exceed it at the sixteenth.
			if (pointCount < 1 || pointCount > MAX_POINTS_PER_CHAIN || totalPoints + pointCount > 8192) {
				throw new IllegalArgumentException("Invalid track point count: " + pointCount);
			}

			List<Long> points = new ArrayList<>(pointCount);
			for (int pointIndex = 0; pointIndex < pointCount; pointIndex++) {
				points.add(buf.readLong());
			}

			int curveCount = buf.readVarInt();
			if (curveCount < 0 || curveCount > MAX_CURVES_PER_CHAIN) {
				throw new IllegalArgumentException("Invalid toboggan curve count: " + curveCount);
			}

			List<SegmentCurve> curves = new ArrayList<>(curveCount);
			for (int curveIndex = 0; curveIndex < curveCount; curveIndex++) {
				SegmentCurve curve = new SegmentCurve(
					buf.readLong(),
					buf.readLong(),
					buf.readDouble(),
					buf.readDouble(),
					buf.readDouble(),
					buf.readDouble(),
					buf.readDouble(),
					buf.readDouble()
				);
				// An out-of-range curve is still read in full to keep the buffer aligned, then
				// skipped; for example, startX = 16.5 fails isValid and only that curve is lost.
				if (curve.isValid()) {
					curves.add(curve);
				}
			}

			// Added only after the checks above, so the cap test sees the points of earlier chains
			// only.
			totalPoints += pointCount;
			chains.add(new TrackChain(id, points, closed, curves));
		}
		int liftCount = buf.readVarInt();
		if (liftCount < 0 || liftCount > MAX_CHAIN_LIFTS) {
			throw new IllegalArgumentException("Invalid chain lift count: " + liftCount);
		}

		List<ChainLift> lifts = new ArrayList<>(liftCount);
		for (int i = 0; i < liftCount; i++) {
			UUID id = buf.readUUID();
			UUID trackId = buf.readUUID();
			long startAnchor = buf.readLong();
			double endDistance = buf.readDouble();
			boolean forward = buf.readBoolean();
			long motorAnchor = buf.readLong();
			int axisOrdinal = buf.readUnsignedByte();
			// Rejects any axis other than X or Z, plus a NaN, infinite or negative endDistance,
			// before values() is indexed.
			if ((axisOrdinal != Direction.Axis.X.ordinal() && axisOrdinal != Direction.Axis.Z.ordinal())
				|| !Double.isFinite(endDistance) || endDistance < 0.0D) {
				throw new IllegalArgumentException("Invalid chain lift entry");
			}
			lifts.add(new ChainLift(
				id,
				trackId,
				startAnchor,
				endDistance,
				forward,
				motorAnchor,
				Direction.Axis.values()[axisOrdinal]
			));
		}

		return new TobogganTrackPayload(dimension, chains, lifts);
	}

	/**
	 * Acts only on the client distribution; enqueueWork moves the replace call off the network
	 * thread onto the game thread.
	 */
	private static void handle(TobogganTrackPayload payload, IPayloadContext context) {
		if (FMLEnvironment.dist == Dist.CLIENT) {
			context.enqueueWork(() -> TobogganTrackClientData.replace(payload.dimension, payload.chains, payload.chainLifts));
		}
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * The shorter constructors default to no curves and to an open chain.
	 */
	public record TrackChain(UUID id, List<Long> points, boolean closed, List<SegmentCurve> curves) {
		public TrackChain {
			points = List.copyOf(points);
			curves = List.copyOf(curves);
		}

		public TrackChain(UUID id, List<Long> points, boolean closed) {
			this(id, points, closed, List.of());
		}

		public TrackChain(UUID id, List<Long> points) {
			this(id, points, false);
		}
	}

	public record SegmentCurve(
		long from,
		long to,
		double startX,
		double startY,
		double startZ,
		double endX,
		double endY,
		double endZ
	) {
		public Vec3 startOffset() {
			return new Vec3(startX, startY, startZ);
		}

		public Vec3 endOffset() {
			return new Vec3(endX, endY, endZ);
		}

		/**
		 * Swaps both the anchors and the start/end offsets, so the same curve can be walked from
		 * the other end.
		 */
		public SegmentCurve reversed() {
			return new SegmentCurve(to, from, endX, endY, endZ, startX, startY, startZ);
		}

		/**
		 * Accepts only finite coordinates within 16 blocks of their anchor, on every axis of both
		 * offsets.
		 */
		public boolean isValid() {
			return isFiniteAndBounded(startX) && isFiniteAndBounded(startY) && isFiniteAndBounded(startZ)
				&& isFiniteAndBounded(endX) && isFiniteAndBounded(endY) && isFiniteAndBounded(endZ);
		}

		private static boolean isFiniteAndBounded(double value) {
			return Double.isFinite(value) && Math.abs(value) <= 16.0D;
		}
	}

	/**
	 * Read accepts only X or Z for driveAxis and a finite, non-negative endDistance.
	 */
	public record ChainLift(
		UUID id,
		UUID trackId,
		long startAnchor,
		double endDistance,
		boolean forward,
		long motorAnchor,
		Direction.Axis driveAxis
	) {}
}
