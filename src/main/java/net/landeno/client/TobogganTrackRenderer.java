package net.landeno.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.landeno.block.TobogganTrackSpline;
import net.landeno.network.TobogganTrackPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Draws the synced toboggan tracks (two rails along each chain, a chain strip on each lift) and
 * the previews of the curve editor and the chain lift editor, once per frame after entities.
 */
@EventBusSubscriber(modid = "landeno", value = Dist.CLIENT)
public final class TobogganTrackRenderer {
    /**
     * Rails sit this far either side of the centre line and are boxes of these half sizes; the
     * chain strip lies flat between them, just above their tops.
     */
    private static final double RAIL_OFFSET = 0.32;
    private static final double RAIL_HALF_SIZE = 0.05;
    private static final double CHAIN_HALF_WIDTH = 0.12;
    private static final double CHAIN_HALF_HEIGHT = 0.02;
    private static final double CHAIN_RAISE = 0.05;
    private static final double LINE_HALF_SIZE = 0.03;
    private static final double HANDLE_HALF_SIZE = 0.12;
    /**
     * Plain RGB without alpha; every vertex gets alpha 255.
     */
    private static final int RAIL_COLOR = 0x9AA0A8;
    private static final int CHAIN_COLOR = 0x2E2E2E;
    private static final int PREVIEW_COLOR = 0xFFC83C;
    private static final int HANDLE_COLOR = 0xFFFFFF;
    private static final int HOVERED_COLOR = 0x55FFFF;
    private static final int VALID_COLOR = 0x55FF55;
    private static final int INVALID_COLOR = 0xFF5555;
    /** Editor previews are drawn at full brightness so they stay visible in the dark. */
    private static final int FULL_BRIGHT = 15 << 20 | 15 << 4;
    /**
     * Only used for its UV centre, so any plain white block texture would do.
     */
    private static final ResourceLocation UV_SPRITE = ResourceLocation.withDefaultNamespace("block/white_concrete");
    /** Frames of boxes running along +X and +Z, as buildFrames gives them; used for handles. */
    private static final TrackFrame ALONG_X = new TrackFrame(new Vec3(0.0, 0.0, 1.0), new Vec3(0.0, 1.0, 0.0));
    private static final TrackFrame ALONG_Z = new TrackFrame(new Vec3(-1.0, 0.0, 0.0), new Vec3(0.0, 1.0, 0.0));

    private TobogganTrackRenderer() {
    }

    /**
     * Side and up of the track at a sample point: side is level and across the track, up is
     * perpendicular to both side and the track direction.
     */
    public record TrackFrame(Vec3 side, Vec3 up) {
    }

    /**
     * The frames are those of the server's track path, so the rails lie where the sleds ride.
     */
    public static List<TrackFrame> buildFrames(List<Vec3> points) {
        return TobogganTrackSpline.buildFrames(points).stream()
                .map(frame -> new TrackFrame(frame.side(), frame.up()))
                .toList();
    }

    @SubscribeEvent
    public static void renderTracks(RenderLevelStageEvent event) {
        // The event fires for every stage; without this check the tracks would be drawn several
        // times a frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // There is no level or player while in menus or during loading.
        if (level == null || minecraft.player == null) {
            return;
        }
        ResourceLocation dimension = level.dimension().location();
        List<TobogganTrackClientData.ChainGeometry> chains = TobogganTrackClientData.getChains(dimension);
        TobogganTrackCurveEditor.EditorPreview curvePreview = TobogganTrackCurveEditor.getPreview(dimension);
        TobogganChainLiftClientEditor.PlacementPreview liftPreview = TobogganChainLiftClientEditor.getPreview(dimension);
        // Returns before the pose is pushed, so nothing has to be undone.
        if (chains.isEmpty() && curvePreview == null && liftPreview == null) {
            return;
        }

        Vec3 camera = event.getCamera().getPosition();
        // Render distance is in chunks, so 12 chunks gives 192 blocks. It is squared below for
        // comparing with squared distances.
        double range = minecraft.options.getEffectiveRenderDistance() * 16.0;
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        // World coordinates made camera-relative, as for the rest of the level render.
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        TextureAtlasSprite sprite = minecraft.getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(UV_SPRITE);
        // The u and v are the sprite's centre, so every vertex samples the same white texel.
        Brush brush = new Brush(buffers.getBuffer(RenderType.solid()), poseStack.last().pose(), level, camera,
                range * range, (sprite.getU0() + sprite.getU1()) * 0.5F, (sprite.getV0() + sprite.getV1()) * 0.5F);

        for (TobogganTrackClientData.ChainGeometry chain : chains) {
            List<Vec3> points = chain.sampledPoints();
            // Both list sizes bound the loop, so a frames list shorter than the points never
            // throws.
            for (int index = 0; index + 1 < points.size() && index + 1 < chain.sampledFrames().size(); index++) {
                // Rails sit at plus and minus the offset on the centre line's height.
                brush.segment(chain, index, RAIL_OFFSET, 0.0, RAIL_HALF_SIZE, RAIL_HALF_SIZE, RAIL_COLOR, -1);
                brush.segment(chain, index, -RAIL_OFFSET, 0.0, RAIL_HALF_SIZE, RAIL_HALF_SIZE, RAIL_COLOR, -1);
            }
        }
        for (TobogganTrackPayload.ChainLift lift : TobogganTrackClientData.getChainLifts(dimension)) {
            TobogganTrackClientData.ChainGeometry chain = TobogganTrackClientData.getChain(dimension, lift.trackId());
            if (chain != null) {
                // The lift's start is stored as an anchor and turned into a distance on this
                // chain; its end is already a distance.
                double start = distanceAt(chain.sampledPoints(), anchorTop(BlockPos.of(lift.startAnchor())));
                drawLift(brush, chain, start, lift.endDistance(), lift.forward(), CHAIN_COLOR, -1);
            }
        }
        if (curvePreview != null) {
            drawCurvePreview(brush, curvePreview);
        }
        if (liftPreview != null) {
            drawLiftPreview(brush, liftPreview);
        }

        // Flushes the solid buffer here, so the boxes are drawn within this stage and this pose.
        buffers.endBatch(RenderType.solid());
        poseStack.popPose();
    }

    /**
     * The edited segment's path, a guide from each end to its handle, and the two handles, the
     * hovered one highlighted.
     */
    private static void drawCurvePreview(Brush brush, TobogganTrackCurveEditor.EditorPreview preview) {
        brush.line(preview.path(), PREVIEW_COLOR);
        brush.line(List.of(preview.start(), preview.startHandle()), HANDLE_COLOR);
        brush.line(List.of(preview.end(), preview.endHandle()), HANDLE_COLOR);
        brush.cube(preview.startHandle(), preview.startHandleHovered() ? HOVERED_COLOR : HANDLE_COLOR);
        brush.cube(preview.endHandle(), preview.endHandleHovered() ? HOVERED_COLOR : HANDLE_COLOR);
    }

    /**
     * The selected start anchor, and while the cursor is on the chain the lift it would make,
     * green when it can be created. The way round a loop is the shorter one, as the server picks.
     */
    private static void drawLiftPreview(Brush brush, TobogganChainLiftClientEditor.PlacementPreview preview) {
        Vec3 startPoint = anchorTop(preview.startAnchor());
        int color = preview.hasValidEnd() ? VALID_COLOR : INVALID_COLOR;
        brush.cube(startPoint, color);
        TobogganTrackClientData.ChainGeometry chain = TobogganTrackClientData.getChain(preview.dimension(), preview.chainId());
        if (chain == null || preview.hoveredEndPoint() == null) {
            return;
        }
        List<Vec3> points = chain.sampledPoints();
        double start = distanceAt(points, startPoint);
        double end = distanceAt(points, preview.hoveredEndPoint());
        double length = cumulativeDistances(points)[points.size() - 1];
        // Measured as if on a loop. For example, with length 100, start 80 and end 10, forward is
        // 30 and back is 70, so forward is chosen. On an open track drawLift ignores the flag.
        double forwardDistance = end >= start ? end - start : length - start + end;
        drawLift(brush, chain, start, end, forwardDistance <= length - forwardDistance, color, FULL_BRIGHT);
        brush.cube(preview.hoveredEndPoint(), color);
    }

    /**
     * Lays the chain strip on every segment whose middle lies on the lift. On a loop the lift runs
     * from start in its own direction and may wrap past the loop's start; on an open track it
     * spans start to end. Lifts shorter than 0.025 blocks are skipped, as on the server.
     */
    private static void drawLift(Brush brush, TobogganTrackClientData.ChainGeometry chain, double start, double end,
                                 boolean forward, int color, int light) {
        double[] distances = cumulativeDistances(chain.sampledPoints());
        double length = distances[distances.length - 1];
        // A zero length would also make wrap divide by zero.
        if (Math.abs(end - start) < 0.025 || length <= 0.0) {
            return;
        }
        double from = Math.min(start, end);
        double to = Math.max(start, end);
        boolean wraps = false;
        if (chain.closed()) {
            // For example, with length 100, start 90, end 10 and forward, from is 90 and to is 10.
            // The lift wraps, and segments with a middle at or above 90 or at or below 10 are
            // drawn.
            from = wrap(forward ? start : end, length);
            to = wrap(forward ? end : start, length);
            wraps = to < from;
        }
        for (int index = 0; index + 1 < distances.length && index + 1 < chain.sampledFrames().size(); index++) {
            double middle = (distances[index] + distances[index + 1]) * 0.5;
            // Segments are drawn whole or not at all, so the strip ends on a sample boundary.
            boolean onLift = wraps ? middle >= from || middle <= to : middle >= from && middle <= to;
            if (onLift) {
                brush.segment(chain, index, 0.0, RAIL_HALF_SIZE + CHAIN_RAISE, CHAIN_HALF_WIDTH, CHAIN_HALF_HEIGHT,
                        color, light);
            }
        }
    }

    private static double wrap(double distance, double length) {
        // Java's % keeps the sign of the dividend, so -5 % 100 is -5, which becomes 95.
        double wrapped = distance % length;
        return wrapped < 0.0 ? wrapped + length : wrapped;
    }

    private static Vec3 anchorTop(BlockPos anchor) {
        // The same point 0.52 above the anchor's centre that the chains are sampled through.
        return Vec3.atCenterOf(anchor).add(0.0, 0.52, 0.0);
    }

    private static double[] cumulativeDistances(List<Vec3> points) {
        // Never empty: an empty or single-point list gives {0}, so callers can always read the
        // last entry.
        double[] distances = new double[Math.max(1, points.size())];
        for (int index = 1; index < points.size(); index++) {
            distances[index] = distances[index - 1] + points.get(index - 1).distanceTo(points.get(index));
        }
        return distances;
    }

    /**
     * Distance along the sampled line to the point on it nearest to the given point.
     */
    private static double distanceAt(List<Vec3> points, Vec3 point) {
        double[] distances = cumulativeDistances(points);
        double best = Double.POSITIVE_INFINITY;
        // Stays 0 when there are fewer than two points.
        double bestDistance = 0.0;
        for (int index = 0; index + 1 < points.size(); index++) {
            Vec3 start = points.get(index);
            Vec3 step = points.get(index + 1).subtract(start);
            double lengthSqr = step.lengthSqr();
            // A zero-length step projects onto its start. The clamp keeps the foot of the
            // perpendicular on the segment.
            double amount = lengthSqr < 1.0e-12 ? 0.0 : Math.clamp(point.subtract(start).dot(step) / lengthSqr, 0.0, 1.0);
            double error = start.add(step.scale(amount)).distanceToSqr(point);
            // Strict < keeps the earlier segment when two are equally near, as at a shared vertex.
            if (error < best) {
                best = error;
                bestDistance = distances[index] + Math.sqrt(lengthSqr) * amount;
            }
        }
        return bestDistance;
    }

    /**
     * Emits boxes swept between two sample rings into the solid buffer. Every vertex samples the
     * centre of one white sprite, so the vertex colour alone gives the box its colour.
     */
    private record Brush(VertexConsumer consumer, Matrix4f matrix, ClientLevel level, Vec3 camera, double rangeSqr,
                         float u, float v) {

        /**
         * Segment index of a chain, offset along its frames; a light of -1 is sampled from the
         * level at the segment's start.
         */
        void segment(TobogganTrackClientData.ChainGeometry chain, int index, double sideOffset, double upOffset,
                     double halfWidth, double halfHeight, int color, int light) {
            Vec3 start = chain.sampledPoints().get(index);
            Vec3 end = chain.sampledPoints().get(index + 1);
            // A segment is skipped only when both ends lie beyond the render range.
            if (start.distanceToSqr(camera) > rangeSqr && end.distanceToSqr(camera) > rangeSqr) {
                return;
            }
            box(start, chain.sampledFrames().get(index), end, chain.sampledFrames().get(index + 1),
                    sideOffset, upOffset, halfWidth, halfHeight, color,
                    light >= 0 ? light : LevelRenderer.getLightColor(level, BlockPos.containing(start)));
        }

        void line(List<Vec3> points, int color) {
            // Preview frames come from the preview's own points, not from any synced chain.
            List<TrackFrame> frames = buildFrames(points);
            for (int index = 0; index + 1 < points.size(); index++) {
                box(points.get(index), frames.get(index), points.get(index + 1), frames.get(index + 1),
                        0.0, 0.0, LINE_HALF_SIZE, LINE_HALF_SIZE, color, FULL_BRIGHT);
            }
        }

        /**
         * Two crossed boxes, one along X and one along Z, cover all six faces of a cube.
         */
        void cube(Vec3 centre, int color) {
            // Each handle is 0.24 blocks across.
            Vec3 alongX = new Vec3(HANDLE_HALF_SIZE, 0.0, 0.0);
            Vec3 alongZ = new Vec3(0.0, 0.0, HANDLE_HALF_SIZE);
            box(centre.subtract(alongX), ALONG_X, centre.add(alongX), ALONG_X, 0.0, 0.0,
                    HANDLE_HALF_SIZE, HANDLE_HALF_SIZE, color, FULL_BRIGHT);
            box(centre.subtract(alongZ), ALONG_Z, centre.add(alongZ), ALONG_Z, 0.0, 0.0,
                    HANDLE_HALF_SIZE, HANDLE_HALF_SIZE, color, FULL_BRIGHT);
        }

        /**
         * The four long faces of a box whose cross-section is centred at side * sideOffset +
         * up * upOffset from each end point. Corner k of one end joins corner k of the other;
         * since side x direction = up, this order winds every face counter-clockwise seen from
         * outside.
         */
        private void box(Vec3 start, TrackFrame startFrame, Vec3 end, TrackFrame endFrame, double sideOffset,
                         double upOffset, double halfWidth, double halfHeight, int color, int light) {
            Vec3[] first = ring(start, startFrame, sideOffset, upOffset, halfWidth, halfHeight);
            Vec3[] second = ring(end, endFrame, sideOffset, upOffset, halfWidth, halfHeight);
            // Indexed by the face from corner to corner + 1: top, left, bottom, right. The start
            // frame's normals are used for the whole face.
            Vec3[] normals = {startFrame.up(), startFrame.side().scale(-1.0), startFrame.up().scale(-1.0), startFrame.side()};
            for (int corner = 0; corner < 4; corner++) {
                // Corner 3 joins corner 0 to close the ring.
                int next = (corner + 1) % 4;
                Vec3 normal = normals[corner];
                vertex(first[corner], color, light, normal);
                vertex(second[corner], color, light, normal);
                vertex(second[next], color, light, normal);
                vertex(first[next], color, light, normal);
            }
        }

        /**
         * Corners in turn: top right, top left, bottom left, bottom right (right is +side).
         */
        private static Vec3[] ring(Vec3 point, TrackFrame frame, double sideOffset, double upOffset,
                                   double halfWidth, double halfHeight) {
            Vec3 centre = point.add(frame.side().scale(sideOffset)).add(frame.up().scale(upOffset));
            Vec3 right = frame.side().scale(halfWidth);
            Vec3 up = frame.up().scale(halfHeight);
            return new Vec3[]{centre.add(right).add(up), centre.subtract(right).add(up),
                    centre.subtract(right).subtract(up), centre.add(right).subtract(up)};
        }

        private void vertex(Vec3 position, int color, int light, Vec3 normal) {
            consumer.addVertex(matrix, (float) position.x, (float) position.y, (float) position.z)
                    .setColor(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, 255)
                    .setUv(u, v)
                    .setOverlay(0)
                    .setLight(light)
                    .setNormal((float) normal.x, (float) normal.y, (float) normal.z);
        }
    }
}
