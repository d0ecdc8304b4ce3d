/*
 * Draws a cableway wheel block entity on the client: its block model, a rotating wheel when
 * Flywheel visualization is unavailable, and its cable. The cable is drawn as chains of thin
 * square tubes built directly into the solid buffer. render first tries renderLinkedCableRoute,
 * which draws one combined track through a pair of transfer-linked wheels. If that declines,
 * render falls back to renderCableRoute, which samples a single sagging route. Every route and
 * support method turns points into segments through drawThickTube, which calls drawQuad and then
 * addVertex. The public static methods also let callers draw routes and the local cable pieces
 * around supports from their own pose.
 */
package net.landeno.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;

import java.util.ArrayList;
import java.util.List;

import net.landeno.ModPartials;
import net.landeno.block.GondolaTrack;
import net.landeno.block.LinkedCablewayTrack;
import net.landeno.block.SeilbahnRadBlockEntity;
import net.landeno.config.LandenoConfig;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class SeilbahnRadRenderer implements BlockEntityRenderer<SeilbahnRadBlockEntity> {

    /** Distance each tube segment is extended past its endpoints so consecutive segments overlap */
    private static final float SEGMENT_OVERLAP = 0.03F;

    /**
     * Sampling density for whole routes: a 40-block route gets ceil(40 * 2.25) = 90 segments.
     */
    private static final double ROPE_SAMPLES_PER_BLOCK = 2.25D;
    /**
     * Lower bound on segments per route, so an 8-block route still gets 24 segments rather than
     * ceil(18) = 18.
     */
    private static final int MINIMUM_ROPE_SAMPLES = 24;
    /**
     * Number of Bezier segments used for each curved guide past a support.
     */
    private static final int SUPPORT_GUIDE_SAMPLES = 12;

    public SeilbahnRadRenderer(BlockEntityRendererProvider.Context pContext) {}

    @Override
    public boolean shouldRenderOffScreen(SeilbahnRadBlockEntity pBlockEntity) {
        // Off-screen rendering is requested only when the config option is on and the wheel has a
        // connection.
        return LandenoConfig.CLIENT.alwaysRenderCables.get() && pBlockEntity.hasConnection();
    }

    @Override
    public int getViewDistance() {
        // Read from the client config on every call, so config changes apply without rebuilding
        // the renderer.
        return LandenoConfig.CLIENT.cableRenderDistance.get();
    }

    @Override
    public boolean shouldRender(SeilbahnRadBlockEntity pBlockEntity, Vec3 pCameraPos) {
        // Compares squared values to avoid a square root: a view distance of 64 admits bounding
        // boxes closer than 4096 squared blocks.
        return pBlockEntity.getRenderBoundingBox().distanceToSqr(pCameraPos) < (double) getViewDistance() * getViewDistance();
    }

    /**
     * Fallback renderer for wheel.
     **/
    private static void renderWheelWithoutFlywheel(
            SeilbahnRadBlockEntity be,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int light
    ) {
        // With Flywheel visualization available the wheel is drawn by the visual, so drawing it
        // here too would duplicate it; a null level also skips it.
        if (be.getLevel() == null || VisualizationManager.supportsVisualization(be.getLevel()))
            return;

        // The rotation axis picks the partial's facing and drives the spin applied below.
        Direction.Axis axis = KineticBlockEntityRenderer.getRotationAxisOf(be);

        // The partial model depends on the wheel's colour and is turned to face the positive end
        // of the rotation axis.
        SuperByteBuffer wheel = CachedBuffers.partialFacingVertical(
                ModPartials.seilbahnRad(be.getWheelColor()),
               be.getBlockState(),
                Direction.get(Direction.AxisDirection.POSITIVE, axis)
        );

        // The standard kinetic transform applies the rotation angle and light before the model is
        // drawn with cutout mipmapping.
        KineticBlockEntityRenderer.standardKineticRotationTransform(wheel, be, light).renderInto(poseStack, buffer.getBuffer(RenderType.cutoutMipped()));
    }

    @Override
    public void render(SeilbahnRadBlockEntity pBlockEntity,
                       float pPartialTick,
                       PoseStack pPoseStack,
                       MultiBufferSource pBufferSource,
                       int pPackedLight,
                       int pPackedOverlay) {
        // The block model is drawn inside its own push/pop so that anything it does to the pose
        // cannot leak into the cable drawing.
        pPoseStack.pushPose();
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(pBlockEntity.getBlockState(), pPoseStack, pBufferSource, pPackedLight, pPackedOverlay);
        pPoseStack.popPose();

        // The wheel is drawn here only when flywheel visualization is unavailable
        renderWheelWithoutFlywheel(pBlockEntity, pPoseStack, pBufferSource, pPackedLight);

        BlockPos currentPos = pBlockEntity.getBlockPos();

        // Unconnected wheels show only the block and the wheel.
        if (!pBlockEntity.hasConnection()) {
            return;
        }

        // With alwaysRenderCables on, this renderer draws no cable itself, even though
        // shouldRenderOffScreen keeps it active.
        if (LandenoConfig.CLIENT.alwaysRenderCables.get()) {
            return;
        }

        BlockPos targetPos = pBlockEntity.getConnectedRad();
        if (targetPos == null) {
            return;
        }

        // If the target wheel is not loaded or is not a wheel, the default station length stands
        // in so the route can still be computed.
        double targetStationLength = pBlockEntity.getLevel().getBlockEntity(targetPos) instanceof SeilbahnRadBlockEntity targetWheel
                ? targetWheel.getStationLength()
                : SeilbahnRadBlockEntity.DEFAULT_STATION_LENGTH;

        // A true result means the linked track was either drawn or belongs to another wheel to
        // draw; either way the plain route must not be drawn as well.
        if (renderLinkedCableRoute(
                pBlockEntity.getLevel(),
                currentPos,
                targetPos,
                pBlockEntity.getSupportPositions(),
                pBlockEntity.getStationLength(),
                targetStationLength,
                currentPos,
                pPoseStack,
                pBufferSource)) {
            return;
        }

        renderCableRoute(
                pBlockEntity.getLevel(),
                currentPos,
                targetPos,
                pBlockEntity.getSupportPositions(),
                pBlockEntity.getStationLength(),
                targetStationLength,
                pBlockEntity.getRouteSag(),
                currentPos,
                pPoseStack,
                pBufferSource
        );
    }

    /**
     * Builds the sagging route from GondolaTrack and draws it as equal-length steps along its arc
     * length, with vertices made relative to renderOriginPos. A null level draws nothing.
     */
    public static void renderCableRoute(
            Level level,
            BlockPos startPos,
            BlockPos endWheel,
            List<BlockPos> supports,
            double startStationLength,
            double endStationLength,
            int sagLevel,
            BlockPos renderOriginPos,
            PoseStack poseStack,
            MultiBufferSource bufferSource
    ) {
        if (level == null) {
            return;
        }

        var route = GondolaTrack.cableRenderRoute(
                startPos,
                endWheel,
                supports,
                startStationLength,
                endStationLength,
                sagLevel
        );
        double totalLength = route.length();
        // The step count grows with route length but never drops below MINIMUM_ROPE_SAMPLES.
        int samples = Math.max(MINIMUM_ROPE_SAMPLES, (int) Math.ceil(totalLength * ROPE_SAMPLES_PER_BLOCK));

        VertexConsumer consumer = bufferSource.getBuffer(RenderType.solid());
        Matrix4f matrix = poseStack.last().pose();
        // Route points are in world coordinates; subtracting the origin block's corner puts them
        // in the pose's local space.
        Vec3 renderOrigin = Vec3.atLowerCornerOf(renderOriginPos);

        // Only side 1 of the route is sampled, so this draws a single cable.
        for (int side : new int[] { 1 }) {
            Vec3 previous = route.pointAt(side, 0.0D).subtract(renderOrigin);
            for (int i = 1; i <= samples; i++) {
                // Distance i/samples of the total, so the last step lands exactly on the route's
                // end.
                double distance = totalLength * i / samples;
                Vec3 next = route.pointAt(side, distance).subtract(renderOrigin);
                drawThickTube(consumer, matrix, previous, next);
                previous = next;
            }
        }
    }

    /**
     * Draws two straight parallel tubes between two wheel centres, raised by HEIGHT_OFFSET and
     * spread SIDE_OFFSET to each side, relative to start's corner.
     */
    private static void renderTransferCable(BlockPos start, BlockPos end, PoseStack poseStack, MultiBufferSource bufferSource) {
        Vec3 horizontal = new Vec3(end.getX() - start.getX(), 0.0D, end.getZ() - start.getZ());
        // Wheels in the same column have no horizontal direction to normalize, so nothing is
        // drawn.
        if (horizontal.lengthSqr() < 1.0E-6D) {
            return;
        }
        Vec3 direction = horizontal.normalize();
        // A horizontal vector 90 degrees from the span, used to push the two rails apart.
        Vec3 perpendicular = new Vec3(-direction.z, 0.0D, direction.x);
        Vec3 origin = Vec3.atLowerCornerOf(start);
        Vec3 firstCenter = Vec3.atCenterOf(start).add(0.0D, GondolaTrack.HEIGHT_OFFSET, 0.0D);
        Vec3 secondCenter = Vec3.atCenterOf(end).add(0.0D, GondolaTrack.HEIGHT_OFFSET, 0.0D);
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.solid());
        Matrix4f matrix = poseStack.last().pose();

        for (int rail : new int[] { -1, 1 }) {
            Vec3 offset = perpendicular.scale(rail * GondolaTrack.SIDE_OFFSET);
            Vec3 first = firstCenter.add(offset).subtract(origin);
            Vec3 second = secondCenter.add(offset).subtract(origin);
            drawThickTube(consumer, matrix, first, second);
        }
    }

    /**
     * Draws one continuous track through two connected routes joined at a pair of transfer wheels,
     * and returns false whenever the caller should draw the plain route instead.
     */
    public static boolean renderLinkedCableRoute(
            Level level,
            BlockPos startPos,
            BlockPos endPos,
            List<BlockPos> supports,
            double startStationLength,
            double endStationLength,
            BlockPos renderOrigin,
            PoseStack poseStack,
            MultiBufferSource bufferSource
    ) {
        // Both ends must be loaded wheel block entities before any transfer link can be checked.
        if (level == null
                || !(level.getBlockEntity(startPos) instanceof SeilbahnRadBlockEntity startWheel)
                || !(level.getBlockEntity(endPos) instanceof SeilbahnRadBlockEntity endWheel)) {
            return false;
        }

        SeilbahnRadBlockEntity transferWheel = null;
        // The start wheel is checked first, so if both ends qualify the start becomes the transfer
        // wheel. A link counts only when both wheels have transfer enabled and each links back to
        // the other.
        for (SeilbahnRadBlockEntity candidate : List.of(startWheel, endWheel)) {
            BlockPos transferPos = candidate.getTransferWheel();
            if (transferPos != null
                    && candidate.isTransferEnabled()
                    && level.getBlockEntity(transferPos) instanceof SeilbahnRadBlockEntity linked
                    && linked.isTransferEnabled()
                    && candidate.isReciprocallyLinkedTo(linked)) {
                transferWheel = candidate;
                break;
            }
        }
        if (transferWheel == null) {
            return false;
        }

        BlockPos linkedWheelPos = transferWheel.getTransferWheel();
        // The linked wheel must have its own connection, because its route forms the second half
        // of the track.
        if (!(level.getBlockEntity(linkedWheelPos) instanceof SeilbahnRadBlockEntity linkedWheel) || linkedWheel.getConnectedRad() == null) {
            return false;
        }

        BlockPos linkedEndPos = linkedWheel.getConnectedRad();
        // Same fallback as in render when the far end of the second route is not loaded.
        double linkedEndLength = level.getBlockEntity(linkedEndPos) instanceof SeilbahnRadBlockEntity linkedEnd
                ? linkedEnd.getStationLength()
                : SeilbahnRadBlockEntity.DEFAULT_STATION_LENGTH;

        // The lexicographically smallest of the four positions is picked as canonical.
        BlockPos canonicalWheel = minPosition(startPos, endPos);
        canonicalWheel = minPosition(canonicalWheel, linkedWheelPos);
        canonicalWheel = minPosition(canonicalWheel, linkedEndPos);
        // Every wheel of the pair of routes reaches here. Returning true without drawing when
        // startPos is not the minimum means only a call whose startPos is that minimum draws the
        // combined track, so it appears once.
        if (!startPos.equals(canonicalWheel)) {
            return true;
        }

        var firstRoute = createRenderRoute(startPos, endPos, supports, startStationLength, endStationLength);
        var secondRoute = createRenderRoute(
                linkedWheelPos,
                linkedEndPos,
                linkedWheel.getSupportPositions(),
                linkedWheel.getStationLength(),
                linkedEndLength
        );
        var track = LinkedCablewayTrack.create(
                firstRoute,
                transferWheel.getBlockPos(),
                secondRoute,
                linkedWheelPos,
                1
        );
        // If the two routes cannot be joined, false lets the caller fall back to the plain sagging
        // route.
        if (track == null) {
            return false;
        }

        VertexConsumer consumer = bufferSource.getBuffer(RenderType.solid());
        Matrix4f matrix = poseStack.last().pose();
        Vec3 origin = Vec3.atLowerCornerOf(renderOrigin);
        // Same density rule as renderCableRoute, applied to the whole joined track.
        int samples = Math.max(MINIMUM_ROPE_SAMPLES, (int) Math.ceil(track.length() * ROPE_SAMPLES_PER_BLOCK));
        Vec3 previous = track.pointAt(0.0D).subtract(origin);
        for (int index = 1; index <= samples; index++) {
            Vec3 next = track.pointAt(track.length() * index / samples).subtract(origin);
            drawThickTube(consumer, matrix, previous, next);
            previous = next;
        }
        return true;
    }

    /**
     * Wraps a wheel-to-wheel span in a LinkedCablewayTrack.Route, with its length precomputed by
     * GondolaTrack.totalLength from the same inputs.
     */
    private static LinkedCablewayTrack.Route createRenderRoute(
            BlockPos first,
            BlockPos second,
            List<BlockPos> supports,
            double firstStationLength,
            double secondStationLength
    ) {
        double length = GondolaTrack.totalLength(first, second, supports, firstStationLength, secondStationLength);
        return new LinkedCablewayTrack.Route(
                first,
                second,
                supports,
                firstStationLength,
                secondStationLength,
                length
        );
    }

    /**
     * Orders by x, then y, then z. For (3,5,1) against (3,2,9) the y values decide and the second
     * is returned. Equal positions return first.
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
     * Draws a route from a pose that is not already at the start wheel. It translates to startPos,
     * and then tries the linked track before the plain one, as render does.
     */
    public static void renderCableRouteInWorld(
            Level level,
            BlockPos startPos,
            BlockPos endWheel,
            List<BlockPos> supports,
            double startStationLength,
            double endStationLength,
            int sagLevel,
            PoseStack poseStack,
            MultiBufferSource bufferSource
    ) {
        poseStack.pushPose();
        // Both route methods subtract startPos from world points, so this translation brings their
        // vertices back to world placement within the caller's pose.
        poseStack.translate(startPos.getX(), startPos.getY(), startPos.getZ());
        if (renderLinkedCableRoute(
                level,
                startPos,
                endWheel,
                supports,
                startStationLength,
                endStationLength,
                startPos,
                poseStack,
                bufferSource
        )) {
            // The pose has to be popped on this early return as well, or the caller's stack would
            // stay translated.
            poseStack.popPose();
            return;
        }
        renderCableRoute(
                level,
                startPos,
                endWheel,
                supports,
                startStationLength,
                endStationLength,
                sagLevel,
                startPos,
                poseStack,
                bufferSource
        );
        poseStack.popPose();
    }

    /**
     * Draws the two cables around one support, with vertices relative to that support's block
     * corner. It draws an incoming straight run, a curved guide across the support and an outgoing
     * straight run, once for each side.
     */
    public static void renderLocalSupportCable(
            BlockPos previousNode,
            BlockPos supportNode,
            BlockPos nextNode,
            boolean previousIsSupport,
            boolean nextIsSupport,
            PoseStack poseStack,
            MultiBufferSource bufferSource
    ) {
        // Without both neighbours there is no incoming or outgoing span to draw.
        if (previousNode == null || nextNode == null) {
            return;
        }

        Vec3 supportCenter = supportCenter(supportNode);
        Vec3 nextCenter = nodeCenter(nextNode, nextIsSupport);
        Vec3 outgoingHorizontal = horizontalDirection(supportCenter, nextCenter);
        Vec3 outgoingDirection = routeDirection(supportCenter, nextCenter);
        // A next node directly above or below, or at the same point, has no usable direction, so
        // nothing is drawn for this support.
        if (outgoingHorizontal == null || outgoingDirection == null) {
            return;
        }
        Vec3 outgoingPerpendicular = perpendicular(outgoingHorizontal);
        Vec3 renderOrigin = Vec3.atLowerCornerOf(supportNode);
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.solid());
        Matrix4f matrix = poseStack.last().pose();
        // Lateral distance of the support cables from the support's centre line, in blocks.
        double supportOffset = 2.43D;
        Vec3 previousCenter = nodeCenter(previousNode, previousIsSupport);
        Vec3 incomingHorizontal = horizontalDirection(previousCenter, supportCenter);
        Vec3 incomingDirection = routeDirection(previousCenter, supportCenter);
        // When the previous node is straight above or below, the incoming perpendicular is null
        // and only the outgoing run is drawn.
        Vec3 incomingPerpendicular = incomingHorizontal == null ? null : perpendicular(incomingHorizontal);

        for (int side : new int[] { 1, -1 }) {
            // The outgoing run starts SUPPORT_LEAD_LENGTH along the outgoing direction, leaving
            // room for the guide curve.
            Vec3 outgoingStart = supportCenter.add(outgoingDirection.scale(GondolaTrack.SUPPORT_LEAD_LENGTH)).add(outgoingPerpendicular.scale(side * supportOffset));
            if (incomingDirection != null && incomingPerpendicular != null) {
                // Coming from another support, the run begins past that support's lead at the
                // support offset. Coming from a wheel, it begins at the wheel centre at the
                // narrower SIDE_OFFSET.
                Vec3 incomingStart = previousIsSupport
                        ? previousCenter.add(incomingDirection.scale(GondolaTrack.SUPPORT_LEAD_LENGTH)).add(incomingPerpendicular.scale(side * supportOffset))
                        : previousCenter.add(incomingPerpendicular.scale(side * GondolaTrack.SIDE_OFFSET));
                // Ends one lead before the support centre, so the incoming and outgoing runs leave
                // a gap around the support.
                Vec3 incomingEnd = supportCenter.subtract(incomingDirection.scale(GondolaTrack.SUPPORT_LEAD_LENGTH)).add(incomingPerpendicular.scale(side * supportOffset));
                drawThickTube(consumer, matrix, incomingStart.subtract(renderOrigin), incomingEnd.subtract(renderOrigin));
                // Fills the gap between the incoming end and the outgoing start with a curve that
                // follows both directions.
                drawSmoothSupportGuide(
                        consumer,
                        matrix,
                        incomingEnd.subtract(renderOrigin),
                        outgoingStart.subtract(renderOrigin),
                        incomingDirection,
                        outgoingDirection
                );
            }

            // Same choice as for the incoming start: a support end stops a lead short, while a
            // wheel end reaches the wheel at SIDE_OFFSET.
            Vec3 outgoingEnd = nextIsSupport
                    ? nextCenter.subtract(outgoingDirection.scale(GondolaTrack.SUPPORT_LEAD_LENGTH)).add(outgoingPerpendicular.scale(side * supportOffset))
                    : nextCenter.add(outgoingPerpendicular.scale(side * GondolaTrack.SIDE_OFFSET));
            drawThickTube(consumer, matrix, outgoingStart.subtract(renderOrigin), outgoingEnd.subtract(renderOrigin));
        }
    }

    /**
     * Draws a cubic Bezier from start to end whose first handle points along the incoming
     * direction and whose last handle points back along the outgoing direction, so the curve meets
     * both straight runs tangentially.
     */
    private static void drawSmoothSupportGuide(
            VertexConsumer consumer,
            Matrix4f matrix,
            Vec3 start,
            Vec3 end,
            Vec3 incomingDirection,
            Vec3 outgoingDirection
    ) {
        double guideGap = start.distanceTo(end);
        // Coincident endpoints need no curve.
        if (guideGap < 1.0E-6D) {
            return;
        }
        // Handle length is 0.34 of the gap, capped at 1.5 * 0.552 = 0.828. A gap of 2 gives 0.68,
        // and a gap of 4 gives 1.36, which is capped at 0.828.
        double handleLength = Math.min(1.5D * 0.552D, guideGap * 0.34D);
        Vec3 firstControl = start.add(incomingDirection.scale(handleLength));
        Vec3 secondControl = end.subtract(outgoingDirection.scale(handleLength));
        Vec3 previous = start;
        // t runs from 1/12 to 1. The t = 0 point is start itself, already held in previous.
        for (int index = 1; index <= SUPPORT_GUIDE_SAMPLES; index++) {
            double t = index / (double) SUPPORT_GUIDE_SAMPLES;
            double inverse = 1.0D - t;
            // Bernstein form of the cubic: (1-t)^3, 3(1-t)^2 t, 3(1-t) t^2 and t^3 weight the four
            // control points.
            Vec3 next = start.scale(inverse * inverse * inverse)
                    .add(firstControl.scale(3.0D * inverse * inverse * t))
                    .add(secondControl.scale(3.0D * inverse * t * t))
                    .add(end.scale(t * t * t));
            drawThickTube(consumer, matrix, previous, next);
            previous = next;
        }
    }

    /**
     * Draws the straight parts of both side cables between two supports, cut short at each end by
     * a lead. The points are world coordinates, so the caller's pose must already map world space.
     */
    public static void renderDistantSupportSpan(BlockPos firstSupport, BlockPos secondSupport, PoseStack poseStack, MultiBufferSource bufferSource) {
        Vec3 firstCenter = supportCenter(firstSupport);
        Vec3 secondCenter = supportCenter(secondSupport);
        Vec3 direction = horizontalDirection(firstCenter, secondCenter);
        // Supports in the same column have no horizontal direction, so nothing is drawn.
        if (direction == null) {
            return;
        }
        double horizontalLength = Math.sqrt((secondCenter.x - firstCenter.x) * (secondCenter.x - firstCenter.x)
                + (secondCenter.z - firstCenter.z) * (secondCenter.z - firstCenter.z));
        // Capping each lead at 0.45 of the horizontal length keeps the two leads (0.9 in total)
        // from crossing on short spans.
        double leadLength = Math.min(GondolaTrack.SUPPORT_LEAD_LENGTH, horizontalLength * 0.45D);
        Vec3 sideDirection = perpendicular(direction);
        double supportOffset = 2.43D;
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.solid());
        Matrix4f matrix = poseStack.last().pose();
        for (int side : new int[] { 1, -1 }) {
            Vec3 sideOffset = sideDirection.scale(side * supportOffset);
            Vec3 start = firstCenter.add(direction.scale(leadLength)).add(sideOffset);
            Vec3 end = secondCenter.subtract(direction.scale(leadLength)).add(sideOffset);
            drawThickTube(consumer, matrix, start, end);
        }
    }

    private static Vec3 nodeCenter(BlockPos node, boolean support) {
        // Wheel cable points sit HEIGHT_OFFSET above the block centre, and support points use
        // supportCenter.
        return support ? supportCenter(node) : Vec3.atCenterOf(node).add(0.0D, GondolaTrack.HEIGHT_OFFSET, 0.0D);
    }

    private static Vec3 supportCenter(BlockPos support) {
        // Support cable points sit 0.95 above the support block's centre.
        return Vec3.atCenterOf(support).add(0.0D, 0.95D, 0.0D);
    }

    private static Vec3 horizontalDirection(Vec3 from, Vec3 to) {
        Vec3 horizontal = new Vec3(to.x - from.x, 0.0D, to.z - from.z);
        // A squared length under 1.0E-6 (length under 0.001) counts as no direction and yields
        // null; callers must check for it.
        return horizontal.lengthSqr() < 1.0E-6D ? null : horizontal.normalize();
    }

    private static Vec3 routeDirection(Vec3 from, Vec3 to) {
        Vec3 direction = to.subtract(from);
        // Like horizontalDirection but keeps the vertical component, so slopes are followed. It is
        // null for coincident points.
        return direction.lengthSqr() < 1.0E-6D ? null : direction.normalize();
    }

    private static Vec3 perpendicular(Vec3 direction) {
        // Turns a horizontal direction 90 degrees about the vertical axis: (1,0,0) becomes
        // (0,0,1).
        return new Vec3(-direction.z, 0.0D, direction.x);
    }

    /**
     * A route point relative to the start wheel, flagged as a support or a wheel end.
     */
    private record RouteNode(Vec3 position, boolean support) {}

    /**
     * Draws both rails of a route through its supports, with all nodes relative to the start
     * wheel's block, as straight pieces between consecutive nodes and bridges joining those
     * pieces.
     */
    private void renderSupportedRoute(SeilbahnRadBlockEntity startWheel, BlockPos endWheel, double endStationLength, PoseStack poseStack, MultiBufferSource bufferSource) {
        BlockPos startPos = startWheel.getBlockPos();
        List<RouteNode> nodes = new ArrayList<>();
        // The start node is the block centre with y at 0.55 above the block's base.
        nodes.add(new RouteNode(new Vec3(0.5D, 0.55D, 0.5D), false));
        for (BlockPos support : startWheel.getSupportPositions()) {
            nodes.add(new RouteNode(new Vec3(
                    support.getX() - startPos.getX() + 0.5D,
                    support.getY() - startPos.getY() + GondolaTrack.SUPPORT_CABLE_HEIGHT,
                    support.getZ() - startPos.getZ() + 0.5D
            ), true));
        }
        nodes.add(new RouteNode(new Vec3(
                endWheel.getX() - startPos.getX() + 0.5D,
                endWheel.getY() - startPos.getY() + 0.5D + GondolaTrack.HEIGHT_OFFSET,
                endWheel.getZ() - startPos.getZ() + 0.5D
        ), false));

        VertexConsumer consumer = bufferSource.getBuffer(RenderType.solid());
        Matrix4f matrix = poseStack.last().pose();
        Vec3[] previousEnds = new Vec3[2];

        // Each step handles one span between consecutive nodes, so n nodes give n - 1 spans.
        for (int index = 0; index < nodes.size() - 1; index++) {
            RouteNode from = nodes.get(index);
            RouteNode to = nodes.get(index + 1);
            Vec3 horizontal = new Vec3(to.position.x - from.position.x, 0.0D, to.position.z - from.position.z);
            // A vertically stacked pair has no horizontal direction and is skipped. previousEnds
            // keeps the last drawn end, so the next bridge spans the gap.
            if (horizontal.lengthSqr() < 1.0E-6D) {
                continue;
            }

            Vec3 direction = horizontal.normalize();
            Vec3 perpendicular = new Vec3(-direction.z, 0.0D, direction.x);
            double horizontalLength = horizontal.length();
            // The first span's lead uses the start station length, and the others use
            // SUPPORT_LEAD_LENGTH. Each is capped at 0.45 of the span so the two leads cannot
            // overlap.
            double fromLead = index == 0
                    ? Math.min(startWheel.getStationLength(), horizontalLength * 0.45D)
                    : Math.min(GondolaTrack.SUPPORT_LEAD_LENGTH, horizontalLength * 0.45D);
            double toLead = index == nodes.size() - 2
                    ? Math.min(endStationLength, horizontalLength * 0.45D)
                    : Math.min(GondolaTrack.SUPPORT_LEAD_LENGTH, horizontalLength * 0.45D);

            for (int rail = 0; rail < 2; rail++) {
                double sign = rail == 0 ? 1.0D : -1.0D;
                // Supports spread the rails to 2.43, and wheels use SIDE_OFFSET.
                double startOffset = from.support ? 2.43D : GondolaTrack.SIDE_OFFSET;
                double endOffset = to.support ? 2.43D : GondolaTrack.SIDE_OFFSET;
                Vec3 railStart = from.position.add(perpendicular.scale(startOffset * sign));
                Vec3 railEnd = to.position.add(perpendicular.scale(endOffset * sign));
                // The bridge from the previous span's end stops 0.01 short of this span's start,
                // moved toward the span's end node.
                if (previousEnds[rail] != null) {
                    Vec3 inward = railStart.subtract(to.position).normalize().scale(0.01D);
                    drawThickTube(consumer, matrix, previousEnds[rail], railStart.subtract(inward));
                }

                // The rail is drawn as lead, main run and lead. The three pieces are collinear,
                // and each tube's overlap covers the joints.
                Vec3 mainStart = railStart.add(direction.scale(fromLead));
                Vec3 mainEnd = railEnd.subtract(direction.scale(toLead));
                drawThickTube(consumer, matrix, railStart, mainStart);
                drawThickTube(consumer, matrix, mainStart, mainEnd);
                drawThickTube(consumer, matrix, mainEnd, railEnd);
                previousEnds[rail] = railEnd;
            }
        }
    }

    private static void drawThickTube(VertexConsumer consumer, Matrix4f matrix, float sX, float sY, float sZ, float eX, float eY, float eZ) {
        float dx = eX - sX, dy = eY - sY, dz = eZ - sZ;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A segment shorter than 0.001 has no stable direction, so nothing is drawn.
        if (len < 0.001f)
            return;

        float ux = dx / len, uy = dy / len, uz = dz / len;
        // Moves both ends outward along the unit direction by SEGMENT_OVERLAP.
        sX -= ux * SEGMENT_OVERLAP;
        sY -= uy * SEGMENT_OVERLAP;
        sZ -= uz * SEGMENT_OVERLAP;
        eX += ux * SEGMENT_OVERLAP;
        eY += uy * SEGMENT_OVERLAP;
        eZ += uz * SEGMENT_OVERLAP;

        // 4 corners of a small square centered on the cable center.
        float px = -uz, py = 0f, pz = ux;
        // A vertical segment makes the horizontal perpendicular vanish. Then (0, uz, -uy) is used,
        // which for u = (0,1,0) gives (0,0,-1).
        float pLen = (float) Math.sqrt(px * px + pz * pz);
        if (pLen < 0.001f) {
            px = 0f;
            py = uz;
            pz = -uy;
            pLen = (float) Math.sqrt(py * py + pz * pz);
        }
        px /= pLen;
        py /= pLen;
        pz /= pLen;

        // q is the cross product u x p, so p and q span the plane across the segment. For u =
        // (1,0,0) and p = (0,0,1), q is (0,-1,0).
        float qx = uy * pz - uz * py;
        float qy = uz * px - ux * pz;
        float qz = ux * py - uy * px;

        // Half-width of the square cross-section, making the cable 0.2 blocks across.
        float r = 0.1f;
        int col = 0;
        // Packed light with block and sky light both at the maximum of 15, so the cable is not
        // shaded by surrounding light.
        int light = 15 << 20 | 15 << 4;

        // The corners are start and end offset by plus or minus r along p and q. With the example
        // above, s1 is (-0.03, -0.1, 0.1).
        float s1x = sX + px * r + qx * r, s1y = sY + py * r + qy * r, s1z = sZ + pz * r + qz * r;
        float s2x = sX - px * r + qx * r, s2y = sY - py * r + qy * r, s2z = sZ - pz * r + qz * r;
        float s3x = sX - px * r - qx * r, s3y = sY - py * r - qy * r, s3z = sZ - pz * r - qz * r;
        float s4x = sX + px * r - qx * r, s4y = sY + py * r - qy * r, s4z = sZ + pz * r - qz * r;
        float e1x = eX + px * r + qx * r, e1y = eY + py * r + qy * r, e1z = eZ + pz * r + qz * r;
        float e2x = eX - px * r + qx * r, e2y = eY - py * r + qy * r, e2z = eZ - pz * r + qz * r;
        float e3x = eX - px * r - qx * r, e3y = eY - py * r - qy * r, e3z = eZ - pz * r - qz * r;
        float e4x = eX + px * r - qx * r, e4y = eY + py * r - qy * r, e4z = eZ + pz * r - qz * r;

        // The four quads join consecutive corner pairs into the tube's sides, and its ends are
        // left open.
        drawQuad(consumer, matrix, s1x, s1y, s1z, s2x, s2y, s2z, e2x, e2y, e2z, e1x, e1y, e1z, col, light);
        drawQuad(consumer, matrix, s2x, s2y, s2z, s3x, s3y, s3z, e3x, e3y, e3z, e2x, e2y, e2z, col, light);
        drawQuad(consumer, matrix, s3x, s3y, s3z, s4x, s4y, s4z, e4x, e4y, e4z, e3x, e3y, e3z, col, light);
        drawQuad(consumer, matrix, s4x, s4y, s4z, s1x, s1y, s1z, e1x, e1y, e1z, e4x, e4y, e4z, col, light);
    }

    private static void drawThickTube(VertexConsumer consumer, Matrix4f matrix, Vec3 start, Vec3 end) {
        drawThickTube(consumer, matrix, (float) start.x, (float) start.y, (float) start.z, (float) end.x, (float) end.y, (float) end.z);
    }

    /**
     * Only the centre UV of this block texture is sampled, giving the cable one uniform texel.
     */
    private static final ResourceLocation CABLE_UV_SPRITE =
            ResourceLocation.withDefaultNamespace("block/white_concrete");

    private static void drawQuad(
            VertexConsumer consumer,
            Matrix4f matrix,
            float x1, float y1, float z1,
            float x2, float y2, float z2,
            float x3, float y3, float z3,
            float x4, float y4, float z4,
            int color, int light
    ) {
        // The sprite is looked up on every quad from the block atlas, and its UV centre is taken
        // as the midpoint of its bounds.
        TextureAtlasSprite sprite = Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(CABLE_UV_SPRITE);
        float u = (sprite.getU0() + sprite.getU1()) * 0.5F;
        float v = (sprite.getV0() + sprite.getV1()) * 0.5F;
        addVertex(consumer, matrix, x1, y1, z1, color, light, u, v);
        addVertex(consumer, matrix, x2, y2, z2, color, light, u, v);
        addVertex(consumer, matrix, x3, y3, z3, color, light, u, v);
        addVertex(consumer, matrix, x4, y4, z4, color, light, u, v);
    }

    private static void addVertex(VertexConsumer consumer, Matrix4f matrix, float x, float y, float z, int color, int light, float u, float v) {
        // Every vertex gets the same grey value for red, green and blue, with full alpha, no
        // overlay and a fixed upward normal, whatever the face orientation.
        consumer.addVertex(matrix, x, y, z).setColor(color, color, color, 255).setUv(u, v).setOverlay(0).setLight(light).setNormal(0.0F, 1.0F, 0.0F);
    }
}
