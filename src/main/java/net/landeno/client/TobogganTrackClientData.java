/*
 * Caches track chains and chain lifts per dimension on the client and turns each received chain
 * into sampled points and frames for rendering. replace stores the lifts at once, clears the
 * level's geometry and queues a pending build. onClientTick then builds one chain per tick and
 * republishes the growing list, so getChains readers see chains appear one at a time.
 */
package net.landeno.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.landeno.block.TobogganTrackSpline;
import net.landeno.network.TobogganTrackPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side cache of the received track chains, plus the interpolated
 * geometry used by the renderer. Geometry is built incrementally, one chain
 * per client tick.
 */
@EventBusSubscriber(modid = "landeno", value = Dist.CLIENT)
public final class TobogganTrackClientData {

    /**
     * Sample count shared by all chains of one level. Each chain still gets at least its anchor
     * count minus one, so the total can exceed this number.
     */
    private static final int MAX_SAMPLES_PER_LEVEL = 8192;

    private static final Map<ResourceLocation, List<ChainGeometry>> CHAINS = new HashMap<>();
    private static final Map<ResourceLocation, List<TobogganTrackPayload.ChainLift>> CHAIN_LIFTS = new HashMap<>();
    private static final Map<ResourceLocation, PendingGeometryBuild> PENDING_BUILDS = new HashMap<>();

    private TobogganTrackClientData() {}

    public static void replace(ResourceLocation levelId,
                               List<TobogganTrackPayload.TrackChain> chains,
                               List<TobogganTrackPayload.ChainLift> chainLifts) {
        // Geometry is cleared immediately, so renderers see no chains for this level until the
        // first tick of the new build. The lifts, by contrast, are available at once.
        CHAINS.put(levelId, List.of());
        CHAIN_LIFTS.put(levelId, List.copyOf(chainLifts));
        if (chains.isEmpty()) {
            // An empty chain list leaves no pending build; this also avoids dividing by zero size
            // in the shared budget.
            PENDING_BUILDS.remove(levelId);
            return;
        }
        // A new build replaces any unfinished build for the same level.
        PENDING_BUILDS.put(levelId, new PendingGeometryBuild(chains));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Iterating over a copy of the entries lets the loop remove a finished build from the map
        // without disturbing the iteration.
        for (var it = List.copyOf(PENDING_BUILDS.entrySet()).iterator(); it.hasNext(); ) {
            var entry = it.next();
            PendingGeometryBuild pending = entry.getValue();
            if (pending.buildNext()) {
                // Each built chain publishes a fresh immutable snapshot, so a reader holding an
                // earlier list is unaffected by later additions.
                CHAINS.put(entry.getKey(), List.copyOf(pending.geometry));
            }
            if (pending.finished()) {
                // The two-argument remove drops the entry only if it still maps to this build.
                PENDING_BUILDS.remove(entry.getKey(), pending);
            }
            // With several levels pending, only the first entry in the map's iteration order
            // progresses in a given tick.
            break; // only one pending build is advanced per tick
        }
    }

    public static List<ChainGeometry> getChains(ResourceLocation levelId) {
        return CHAINS.getOrDefault(levelId, List.of());
    }

    public static ChainGeometry getChain(ResourceLocation levelId, UUID chainId) {
        if (chainId == null) return null;
        // Linear search over the level's chains, returning null when no chain has this id.
        return getChains(levelId).stream().filter(chain -> chain.id.equals(chainId)).findFirst().orElse(null);
    }

    public static List<TobogganTrackPayload.ChainLift> getChainLifts(ResourceLocation levelId) {
        return CHAIN_LIFTS.getOrDefault(levelId, List.of());
    }

    private static Vec3 pointAt(BlockPos pos) {
        return Vec3.atCenterOf(pos).add(0, 0.52, 0);
    }

    public record ChainGeometry(UUID id,
                                List<BlockPos> anchors,
                                List<Vec3> sampledPoints,
                                List<TobogganTrackRenderer.TrackFrame> sampledFrames,
                                int sampleBudget,
                                boolean closed,
                                List<TobogganTrackPayload.SegmentCurve> curves) {
        /**
         * Copies each list into an unmodifiable one, so a stored geometry cannot change after
         * construction.
         */
        public ChainGeometry {
            anchors = List.copyOf(anchors);
            sampledPoints = List.copyOf(sampledPoints);
            sampledFrames = List.copyOf(sampledFrames);
            curves = List.copyOf(curves);
        }
    }

    private static final class PendingGeometryBuild {
        private final List<TobogganTrackPayload.TrackChain> source;
        private final List<ChainGeometry> geometry;
        private final int sharedBudget;
        private int nextChain;

        private PendingGeometryBuild(List<TobogganTrackPayload.TrackChain> source) {
            this.source = List.copyOf(source);
            this.geometry = new ArrayList<>(source.size());
            // With 3 chains, each gets 8192 / 3 = 2730 samples. With more than 8192 chains the
            // integer division gives 0, and the floor of 1 applies.
            this.sharedBudget = Math.max(1, MAX_SAMPLES_PER_LEVEL / source.size());
        }

        private boolean buildNext() {
            if (nextChain >= source.size()) {
                return false;
            }

            // The index advances before the chain is built, so finished() turns true as soon as
            // the last chain has been taken.
            TobogganTrackPayload.TrackChain chain = source.get(nextChain++);
            List<BlockPos> anchors = chain.points().stream().map(BlockPos::of).toList();
            List<Vec3> anchorPoints = anchors.stream().map(TobogganTrackClientData::pointAt).toList();
            // A chain with 5000 anchors gets a budget of 4999 even when the shared budget is
            // lower.
            int budget = Math.max(anchors.size() - 1, sharedBudget);
            List<Vec3> sampledPoints = TobogganTrackSpline.sampleWithCurves(anchorPoints, chain.points(), chain.closed(), chain.curves(), budget);
            List<TobogganTrackRenderer.TrackFrame> rawFrames = TobogganTrackRenderer.buildFrames(sampledPoints);
            geometry.add(new ChainGeometry(chain.id(), anchors, sampledPoints, rawFrames, budget, chain.closed(), chain.curves()));
            return true;
        }

        private boolean finished() {
            return nextChain >= source.size();
        }
    }
}
