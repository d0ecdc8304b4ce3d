/*
 * Draws cableway cables on the client in the after-entities render stage, beyond what ordinary
 * block-entity rendering covers. It keeps a cache of support and wheel snapshots, scanned from
 * loaded chunks near the camera. The cache is rescanned every 10 game ticks or when the
 * always-render setting changes, and it is cleared when the level instance changes. With
 * always-render on, whole wheel routes within the configured distance are passed to
 * SeilbahnRadRenderer. Otherwise only spans between two cached supports are drawn, and only when
 * both ends lie outside the frustum but the span crosses a narrow cone around the look direction.
 * Entries in unloaded chunks are not checked against the world, so their cables stay drawn until
 * the entries expire.
 */
package net.landeno.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.landeno.block.CablewaySupportBlockEntity;
import net.landeno.block.SeilbahnRadBlockEntity;
import net.landeno.config.LandenoConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "landeno", value = Dist.CLIENT)
public final class CablewayDistantCableRenderer {
    /**
     * Minimum number of game ticks between cache rescans, measured against the level's game time.
     */
    private static final int CACHE_REFRESH_INTERVAL = 10;
    /**
     * Number of ticks a snapshot may go unseen before it is evicted, which is 30 seconds at the
     * normal 20 ticks per second.
     */
    private static final int CACHE_LIFETIME = 600;
    /**
     * Cosine of a 36 degree half-angle, about 0.809. A sampled cable point is in view when the
     * angle between it and the look direction is at most 36 degrees.
     */
    private static final double VIEW_CONE_COSINE = Math.cos(Math.toRadians(36.0));
    /**
     * Keyed by immutable positions. An entry survives its chunk unloading until it becomes stale.
     */
    private static final Map<BlockPos, SupportSnapshot> KNOWN_SUPPORTS = new HashMap<>();
    private static final Map<BlockPos, WheelSnapshot> KNOWN_WHEELS = new HashMap<>();
    /**
     * Compared by reference each frame, so a new ClientLevel instance resets every cache.
     */
    private static ClientLevel cachedLevel;
    /**
     * The MIN_VALUE sentinel marks "never refreshed" and forces a scan on the first frame.
     */
    private static long lastCacheRefresh = Long.MIN_VALUE;
    private static boolean wasAlwaysRenderEnabled;

    private CablewayDistantCableRenderer() {
    }

    @SubscribeEvent
    public static void renderDistantCables(RenderLevelStageEvent event) {
        // The event fires for several stages, so this filter limits the work to one pass per
        // frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.player == null) {
            return;
        }

        long gameTime = level.getGameTime();
        // Cached positions belong to one level. Without this reset, supports from the previous
        // level would be drawn in the new one.
        if (cachedLevel != level) {
            cachedLevel = level;
            KNOWN_SUPPORTS.clear();
            KNOWN_WHEELS.clear();
            lastCacheRefresh = Long.MIN_VALUE;
            wasAlwaysRenderEnabled = false;
        }

        boolean alwaysRender = LandenoConfig.CLIENT.alwaysRenderCables.get();
        // For example, after a refresh at tick 100 the next one happens at tick 110 or later,
        // unless the setting flips first.
        if (lastCacheRefresh == Long.MIN_VALUE
                || gameTime - lastCacheRefresh >= CACHE_REFRESH_INTERVAL
                || alwaysRender != wasAlwaysRenderEnabled) {
            refreshKnownSupports(minecraft, level, gameTime);
            lastCacheRefresh = gameTime;
        }
        // Updated only after the check above, so that check compares against the value from the
        // previous frame.
        wasAlwaysRenderEnabled = alwaysRender;

        if (alwaysRender) {
            renderAllKnownRoutes(event, minecraft, level);
            return;
        }

        if (KNOWN_SUPPORTS.isEmpty()) {
            return;
        }

        Vec3 camera = event.getCamera().getPosition();
        Vector3f look = event.getCamera().getLookVector();
        // The JOML look vector is converted so it can be used with Vec3 dot products in
        // isCableInView.
        Vec3 lookDirection = new Vec3(look.x, look.y, look.z);
        double maxDistance = LandenoConfig.CLIENT.cableRenderDistance.get();
        Set<SupportSpan> visitedSpans = new HashSet<>();

        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        // Shifts world coordinates to camera-relative ones for the renderer calls. The matching
        // popPose below must stay balanced with this push.
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();

        // Each support visits both neighbours, so every span is reached twice. visitedSpans
        // removes the duplicate.
        for (SupportSnapshot support : KNOWN_SUPPORTS.values()) {
            renderNeighbourSpan(support.position, support.previous, event, camera, lookDirection, maxDistance, poseStack, buffers, visitedSpans);
            renderNeighbourSpan(support.position, support.next, event, camera, lookDirection, maxDistance, poseStack, buffers, visitedSpans);
        }

        // The solid batch is flushed when at least one span was considered, whether or not it
        // passed the visibility tests.
        if (!visitedSpans.isEmpty()) {
            buffers.endBatch(RenderType.solid());
        }
        poseStack.popPose();
    }

    private static void refreshKnownSupports(Minecraft minecraft, ClientLevel level, long gameTime) {
        // Example: a render distance of 12 and a cable distance of 100 give configuredChunks
        // ceil(6.25) = 7, so range = max(2, min(13, 7)) = 7 and a 15 by 15 chunk square is
        // scanned.
        int renderDistanceChunks = minecraft.options.getEffectiveRenderDistance();
        int configuredChunks = Mth.ceil(LandenoConfig.CLIENT.cableRenderDistance.get() / 16.0);
        int range = Math.max(2, Math.min(renderDistanceChunks + 1, configuredChunks));
        Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
        // The coordinate is floored before the shift by 4, so negative block coordinates map to
        // the correct chunk.
        int centerChunkX = Mth.floor(camera.x) >> 4;
        int centerChunkZ = Mth.floor(camera.z) >> 4;

        for (int chunkX = centerChunkX - range; chunkX <= centerChunkX + range; chunkX++) {
            for (int chunkZ = centerChunkZ - range; chunkZ <= centerChunkZ + range; chunkZ++) {
                // Chunks that are not loaded are skipped. Their cached entries are kept until they
                // expire.
                if (!level.hasChunk(chunkX, chunkZ)) {
                    continue;
                }
                LevelChunk chunk = level.getChunk(chunkX, chunkZ);
                for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                    if (blockEntity instanceof CablewaySupportBlockEntity support) {
                        // Replacing the entry refreshes lastSeen. Only supports in scanned, loaded
                        // chunks ever get a new timestamp.
                        KNOWN_SUPPORTS.put(
                                support.getBlockPos().immutable(),
                                new SupportSnapshot(
                                        support.getBlockPos().immutable(),
                                        support.getPreviousNode(),
                                        support.getNextNode(),
                                        gameTime
                                )
                        );
                    } else if (blockEntity instanceof SeilbahnRadBlockEntity wheel) {
                        BlockPos target = wheel.getConnectedRad();
                        BlockPos wheelPos = wheel.getBlockPos().immutable();
                        // A wheel with no connection is dropped at once instead of waiting for it
                        // to expire.
                        if (target == null) {
                            KNOWN_WHEELS.remove(wheelPos);
                            continue;
                        }
                        KNOWN_WHEELS.put(
                                wheelPos,
                                new WheelSnapshot(
                                        wheelPos,
                                        target.immutable(),
                                        List.copyOf(wheel.getSupportPositions()),
                                        wheel.getStationLength(),
                                        wheel.getRouteSag(),
                                        wheel.getTransferWheel(),
                                        wheel.isTransferEnabled(),
                                        gameTime
                                )
                        );
                    }
                }
            }
        }

        // Drop stale entries and those whose loaded block is no longer a support
        KNOWN_SUPPORTS.entrySet().removeIf(entry -> {
            SupportSnapshot snapshot = entry.getValue();
            if (gameTime - snapshot.lastSeen > CACHE_LIFETIME) {
                return true;
            }
            BlockPos pos = entry.getKey();
            // The block at an unloaded position cannot be checked, so such an entry stays until
            // the lifetime check removes it.
            return level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
                    && !(level.getBlockEntity(pos) instanceof CablewaySupportBlockEntity);
        });

        boolean alwaysRender = LandenoConfig.CLIENT.alwaysRenderCables.get();
        double keepDistance = LandenoConfig.CLIENT.cableRenderDistance.get();
        KNOWN_WHEELS.entrySet().removeIf(entry -> {
            WheelSnapshot snapshot = entry.getValue();
            // Under always-render, a wheel whose route bounds are still within range never
            // expires, so long routes remain drawn after their chunks unload.
            boolean stillInReach = alwaysRender && isRouteNearCamera(snapshot, camera, keepDistance);
            if (!stillInReach && gameTime - snapshot.lastSeen > CACHE_LIFETIME) {
                return true;
            }
            BlockPos pos = entry.getKey();
            // The chunk is not loaded, so the wheel cannot be verified and the entry is kept.
            if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
                return false;
            }
            BlockEntity blockEntity = level.getBlockEntity(pos);
            // The chunk is loaded but the block is no longer a wheel, or it has lost its
            // connection, so the entry is removed.
            return !(blockEntity instanceof SeilbahnRadBlockEntity currentWheel)
                    || currentWheel.getConnectedRad() == null;
        });
    }

    private static void renderAllKnownRoutes(RenderLevelStageEvent event, Minecraft minecraft, ClientLevel level) {
        // Only wheel snapshots are used in this mode. Supports are reached through each wheel's
        // cached support list.
        if (KNOWN_WHEELS.isEmpty()) {
            return;
        }

        Vec3 camera = event.getCamera().getPosition();
        double maxDistance = LandenoConfig.CLIENT.cableRenderDistance.get();
        Set<WheelRoute> renderedRoutes = new HashSet<>();

        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();

        for (WheelSnapshot wheel : KNOWN_WHEELS.values()) {
            WheelSnapshot target = KNOWN_WHEELS.get(wheel.target);
            // A route is skipped when its target wheel is cached but points somewhere else. When
            // the target is not cached at all, the route is still drawn from this wheel alone.
            if (target != null && !wheel.position.equals(target.target)) {
                continue;
            }

            // Endpoints are ordered, so the routes A to B and B to A compare equal and are drawn
            // once per frame.
            WheelRoute route = new WheelRoute(wheel.position, wheel.target);
            if (renderedRoutes.contains(route) || !isRouteNearCamera(wheel, camera, maxDistance)) {
                continue;
            }

            WheelSnapshot routeEnd = KNOWN_WHEELS.get(wheel.target);
            // The route's transfer settings come from this wheel first and fall back to the wheel
            // at the route's end.
            WheelSnapshot transferSource = wheel.transferEnabled && wheel.transferWheel != null
                    ? wheel
                    : routeEnd != null && routeEnd.transferEnabled && routeEnd.transferWheel != null
                    ? routeEnd
                    : null;
            if (transferSource != null) {
                WheelSnapshot linkedWheel = KNOWN_WHEELS.get(transferSource.transferWheel);
                // The transfer link counts only when the partner wheel is cached, has transfer
                // enabled and points back to the source wheel.
                if (linkedWheel != null
                        && linkedWheel.transferEnabled
                        && transferSource.position.equals(linkedWheel.transferWheel)) {
                    // Linked routes are drawn once, by the wheel with the smallest position
                    BlockPos canonicalWheel = minPosition(wheel.position, wheel.target);
                    // Example: with wheels at (5,64,0), (9,64,0), (2,70,3) and (2,64,8), x ties at
                    // 2 and then y decides, so (2,64,8) becomes the canonical wheel.
                    canonicalWheel = minPosition(canonicalWheel, linkedWheel.position);
                    canonicalWheel = minPosition(canonicalWheel, linkedWheel.target);
                    // Non-canonical wheels skip the route entirely. The canonical wheel draws the
                    // linked route as well and marks both as rendered so neither is drawn again this
                    // frame. Where all four wheels are loaded, the combined track is drawn once
                    // through the canonical wheel and the linked route's call draws nothing more.
                    if (!wheel.position.equals(canonicalWheel)) {
                        continue;
                    }
                    renderedRoutes.add(new WheelRoute(linkedWheel.position, linkedWheel.target));
                    renderedRoutes.add(route);
                    WheelSnapshot linkedEnd = KNOWN_WHEELS.get(linkedWheel.target);
                    // When the linked route's far end is not cached, its station length falls back
                    // to the default.
                    SeilbahnRadRenderer.renderCableRouteInWorld(level, linkedWheel.position, linkedWheel.target,
                            linkedWheel.supports, linkedWheel.stationLength, linkedEnd == null ? SeilbahnRadBlockEntity.DEFAULT_STATION_LENGTH : linkedEnd.stationLength,
                            linkedWheel.routeSag, poseStack, buffers);
                } else {
                    // The transfer link is one-sided, so the route is drawn as a plain route.
                    renderedRoutes.add(route);
                }
            } else {
                renderedRoutes.add(route);
            }
            // The far end's station length comes from the target snapshot, or the default when the
            // target is not cached.
            SeilbahnRadRenderer.renderCableRouteInWorld(
                    level,
                    wheel.position,
                    wheel.target,
                    wheel.supports,
                    wheel.stationLength,
                    target == null ? SeilbahnRadBlockEntity.DEFAULT_STATION_LENGTH : target.stationLength,
                    wheel.routeSag,
                    poseStack,
                    buffers
            );
        }

        if (!renderedRoutes.isEmpty()) {
            buffers.endBatch(RenderType.solid());
        }
        poseStack.popPose();
    }

    private static boolean isRouteNearCamera(WheelSnapshot route, Vec3 camera, double maxDistance) {
        // The box spans both endpoints and every support and is grown by 5 blocks. Squared
        // distances are compared, and a camera inside the box has distance zero.
        AABB bounds = new AABB(route.position).minmax(new AABB(route.target));
        for (BlockPos support : route.supports) {
            bounds = bounds.minmax(new AABB(support));
        }
        return bounds.inflate(5.0).distanceToSqr(camera) <= maxDistance * maxDistance;
    }

    private static void renderNeighbourSpan(BlockPos first,
                                            BlockPos second,
                                            RenderLevelStageEvent event,
                                            Vec3 camera,
                                            Vec3 lookDirection,
                                            double maxDistance,
                                            PoseStack poseStack,
                                            MultiBufferSource.BufferSource buffers,
                                            Set<SupportSpan> visitedSpans) {
        // A span is drawn only when the neighbour is also cached. A null link or an unknown
        // neighbour leaves that side undrawn.
        if (second == null || !KNOWN_SUPPORTS.containsKey(second)) {
            return;
        }

        SupportSpan span = new SupportSpan(first, second);
        // Set.add returns false for a span that was already handled from its other end.
        if (!visitedSpans.add(span)) {
            return;
        }
        // Only spans whose supports are both outside the frustum are drawn here
        if (event.getFrustum().isVisible(supportBounds(first)) || event.getFrustum().isVisible(supportBounds(second))) {
            return;
        }
        // A span passes the frustum test above, yet it is drawn only if some sampled point lies
        // within range and inside the view cone.
        if (!isCableInView(first, second, camera, lookDirection, maxDistance)) {
            return;
        }

        SeilbahnRadRenderer.renderDistantSupportSpan(first, second, poseStack, buffers);
    }

    private static boolean isCableInView(BlockPos first,
                                         BlockPos second,
                                         Vec3 camera,
                                         Vec3 lookDirection,
                                         double maxDistance) {
        Vec3 start = supportCableCenter(first);
        Vec3 end = supportCableCenter(second);
        // Roughly one sample every 4 blocks, clamped to between 12 and 256. A 60-block span gives
        // 15 intervals and 16 points, and a 10-block span is raised to 12.
        int sampleCount = Math.min(256, Math.max(12, Mth.ceil(start.distanceTo(end) / 4.0)));
        for (int sample = 0; sample <= sampleCount; sample++) {
            Vec3 point = start.lerp(end, sample / (double) sampleCount);
            Vec3 toCable = point.subtract(camera);
            double distance = toCable.length();
            // Points almost at the camera cannot be normalised, and points beyond maxDistance do
            // not count.
            if (distance < 0.01 || distance > maxDistance) {
                continue;
            }

            // After normalising, the dot product is the cosine of the angle to the look direction.
            // A larger value means the point is closer to the centre of view.
            if (toCable.scale(1.0 / distance).dot(lookDirection) >= VIEW_CONE_COSINE) {
                return true;
            }
        }
        return false;
    }

    private static Vec3 supportCableCenter(BlockPos pos) {
        // The sampled span runs between points 0.95 above each support block's centre.
        return Vec3.atCenterOf(pos).add(0.0, 0.95, 0.0);
    }

    private static AABB supportBounds(BlockPos pos) {
        // The box around a support is 8 blocks wide on x and z and 6 tall, centred on the block. A
        // span is drawn by this renderer only when both boxes are outside the frustum.
        return new AABB(pos).inflate(3.5, 2.5, 3.5);
    }

    /**
     * Positions are compared by x, then y, then z. On a full tie the first argument is returned.
     */
    private static BlockPos minPosition(BlockPos first, BlockPos second) {
        int x = Integer.compare(first.getX(), second.getX());
        if (x != 0) {
            return x < 0 ? first : second;
        }
        int y = Integer.compare(first.getY(), second.getY());
        if (y != 0) {
            return y < 0 ? first : second;
        }
        return first.getZ() <= second.getZ() ? first : second;
    }

    /**
     * lastSeen holds the game time of the most recent scan that found this support.
     */
    private record SupportSnapshot(BlockPos position, BlockPos previous, BlockPos next, long lastSeen) {
    }

    /**
     * Route data is copied from the wheel block entity so the route can still be drawn after the
     * chunk unloads.
     */
    private record WheelSnapshot(BlockPos position,
                                 BlockPos target,
                                 List<BlockPos> supports,
                                 double stationLength,
                                 int routeSag,
                                 BlockPos transferWheel,
                                 boolean transferEnabled,
                                 long lastSeen) {
    }

    /**
     * Endpoints are stored in canonical order, so equality and hashing do not depend on direction.
     */
    private record SupportSpan(BlockPos first, BlockPos second) {
        private SupportSpan(BlockPos first, BlockPos second) {
            // comesBefore is strict and uses the original arguments both times. For equal
            // positions both fields receive the same position.
            this.first = comesBefore(first, second) ? first : second;
            this.second = comesBefore(first, second) ? second : first;
        }

        private static boolean comesBefore(BlockPos first, BlockPos second) {
            int x = Integer.compare(first.getX(), second.getX());
            if (x != 0) {
                return x < 0;
            }
            int y = Integer.compare(first.getY(), second.getY());
            return y != 0 ? y < 0 : first.getZ() < second.getZ();
        }
    }

    private record WheelRoute(BlockPos first, BlockPos second) {
        private WheelRoute(BlockPos first, BlockPos second) {
            // Uses the same x, y, z ordering as SupportSpan so a route is recognised from either
            // end.
            this.first = SupportSpan.comesBefore(first, second) ? first : second;
            this.second = SupportSpan.comesBefore(first, second) ? second : first;
        }
    }
}
