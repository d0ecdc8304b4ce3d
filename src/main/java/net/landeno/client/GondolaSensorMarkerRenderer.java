/*
 * Draws a clamp model at each gondola sensor's cable point from a client-side cache, whether or
 * not the sensor's block entity is itself being rendered. renderMarkers runs at the after-entities
 * stage every frame. Every 10 game ticks it calls refreshMarkers, which scans loaded chunks around
 * the camera and updates the static KNOWN_MARKERS map. It then draws each cached marker within the
 * configured cable render distance. The cache, its level and the last refresh time are shared
 * static state, reset together whenever the client level object changes.
 */
package net.landeno.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.landeno.ModPartials;
import net.landeno.block.GondolaSensorBlockEntity;
import net.landeno.config.LandenoConfig;
import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "landeno", value = Dist.CLIENT)
public final class GondolaSensorMarkerRenderer {
    private static final int REFRESH_INTERVAL = 10;
    private static final int CACHE_LIFETIME = 600;
    private static final float CLAMP_SIZE = 0.28F;
    /**
     * Keyed by sensor position; entries persist between frames and only refreshMarkers replaces or
     * removes them.
     */
    private static final Map<BlockPos, MarkerSnapshot> KNOWN_MARKERS = new HashMap<>();
    private static ClientLevel cachedLevel;
    /**
     * Long.MIN_VALUE marks that no refresh has happened yet.
     */
    private static long lastRefresh = Long.MIN_VALUE;

    private GondolaSensorMarkerRenderer() {}

    @SubscribeEvent
    public static void renderMarkers(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.player == null) {
            return;
        }

        // A different level instance makes every cached position meaningless, so the cache and the
        // refresh timer start over.
        if (cachedLevel != level) {
            cachedLevel = level;
            KNOWN_MARKERS.clear();
            lastRefresh = Long.MIN_VALUE;
        }

        long gameTime = level.getGameTime();
        // The sentinel is tested first because gameTime - Long.MIN_VALUE would overflow to a
        // negative value. Example: a refresh at tick 100 makes the next one happen at tick 110 or
        // later.
        if (lastRefresh == Long.MIN_VALUE || gameTime - lastRefresh >= REFRESH_INTERVAL) {
            refreshMarkers(minecraft, level, gameTime);
            lastRefresh = gameTime;
        }

        if (KNOWN_MARKERS.isEmpty()) {
            return;
        }

        Vec3 cameraPosition = event.getCamera().getPosition();
        double maxDistance = LandenoConfig.CLIENT.cableRenderDistance.get();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();
        boolean rendered = false;

        poseStack.pushPose();
        // Shifting by minus the camera position lets the loop below use world coordinates
        // directly.
        poseStack.translate(-cameraPosition.x, -cameraPosition.y, -cameraPosition.z);

        for (MarkerSnapshot marker : KNOWN_MARKERS.values()) {
            // Squared distances avoid a square root; markers beyond the distance stay cached but
            // are not drawn.
            if (marker.cablePoint.distanceToSqr(cameraPosition) > maxDistance * maxDistance) {
                continue;
            }

            BlockPos lightPos = BlockPos.containing(marker.cablePoint);
            // Light is sampled at the block containing the cable point, not at the sensor.
            int light = LevelRenderer.getLightColor(level, lightPos);

            poseStack.pushPose();
            // Shifts by half the clamp size so the model, scaled to 0.28 of a block, is centred on
            // the cable point; a point at x 10.5 gives a corner at 10.36.
            poseStack.translate(
                marker.cablePoint.x - CLAMP_SIZE / 2.0,
                marker.cablePoint.y - CLAMP_SIZE / 2.0,
                marker.cablePoint.z - CLAMP_SIZE / 2.0
            );
            poseStack.scale(CLAMP_SIZE, CLAMP_SIZE, CLAMP_SIZE);
            CachedBuffers.partial(ModPartials.GONDOLA_SENSOR_CLAMP, marker.state)
                .light(light)
                .renderInto(poseStack, bufferSource.getBuffer(RenderType.solid()));
            poseStack.popPose();
            rendered = true;
        }

        if (rendered) {
            // Flushes the solid buffer only when something was added to it.
            bufferSource.endBatch(RenderType.solid());
        }
        poseStack.popPose();
    }

    /**
     * The scan radius in chunks is the smaller of render distance plus one and the configured
     * distance divided by 16 and rounded up, but never below 2. Example: 100 blocks configured
     * with render distance 12 gives min(13, 7) = 7, so 15 by 15 chunks are scanned; 16 blocks
     * gives range 2.
     */
    private static void refreshMarkers(Minecraft minecraft, ClientLevel level, long gameTime) {
        int renderDistanceChunks = minecraft.options.getEffectiveRenderDistance();
        int configuredChunks = Mth.ceil(LandenoConfig.CLIENT.cableRenderDistance.get() / 16.0D);
        int range = Math.max(2, Math.min(renderDistanceChunks + 1, configuredChunks));
        Vec3 cameraPosition = minecraft.gameRenderer.getMainCamera().getPosition();
        int centreChunkX = Mth.floor(cameraPosition.x) >> 4;
        int centreChunkZ = Mth.floor(cameraPosition.z) >> 4;

        for (int chunkX = centreChunkX - range; chunkX <= centreChunkX + range; chunkX++) {
            for (int chunkZ = centreChunkZ - range; chunkZ <= centreChunkZ + range; chunkZ++) {
                // Unloaded chunks are skipped, so their markers keep their last snapshot.
                if (!level.hasChunk(chunkX, chunkZ)) {
                    continue;
                }

                LevelChunk chunk = level.getChunk(chunkX, chunkZ);
                for (var blockEntity : chunk.getBlockEntities().values()) {
                    if (!(blockEntity instanceof GondolaSensorBlockEntity sensor)) {
                        continue;
                    }

                    Vec3 cablePoint = sensor.getCablePoint(level);
                    if (cablePoint != null) {
                        // Putting the entry again refreshes lastSeen; immutable() keeps the key
                        // from changing after insertion.
                        KNOWN_MARKERS.put(sensor.getBlockPos().immutable(), new MarkerSnapshot(
                            cablePoint,
                            sensor.getBlockState(),
                            gameTime
                        ));
                    } else {
                        // A sensor without a cable point loses its marker at once.
                        KNOWN_MARKERS.remove(sensor.getBlockPos());
                    }
                }
            }
        }

        // Entries unseen for over 600 ticks (30 s) are dropped; sensors outside the scan keep
        // their last snapshot until then. A loaded position that no longer holds a sensor is
        // dropped at once.
        KNOWN_MARKERS.entrySet().removeIf(entry -> gameTime - entry.getValue().lastSeen > CACHE_LIFETIME
            || level.hasChunk(entry.getKey().getX() >> 4, entry.getKey().getZ() >> 4)
                && !(level.getBlockEntity(entry.getKey()) instanceof GondolaSensorBlockEntity));
    }

    /**
     * lastSeen is the game time of the latest scan that found the sensor, checked against
     * CACHE_LIFETIME.
     */
    private record MarkerSnapshot(
        Vec3 cablePoint,
        BlockState state,
        long lastSeen
    ) {}
}
