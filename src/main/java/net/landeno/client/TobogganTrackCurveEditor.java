/*
 * Lets a player holding a wrench pick one segment of a toboggan track chain on the client and bend
 * it by dragging its two cubic control handles. A use-key press either grabs a hovered handle,
 * cancels the use while a segment is selected and the crosshair is off any anchor block, or
 * selects a segment at the looked-at anchor. Each client tick moves a grabbed handle along the
 * view ray with snapping, sends the final offsets to the server once the key is released, and
 * rebuilds the preview that getPreview hands to rendering. The static selected, drag and preview
 * fields are shared state, and all three are cleared whenever the main hand stops holding a
 * wrench.
 */
package net.landeno.client;

import com.simibubi.create.AllItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.landeno.block.ModBlocks;
import net.landeno.block.TobogganTrackSpline;
import net.landeno.network.TobogganTrackCurveEditPayload;
import net.landeno.network.TobogganTrackPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.Tags;

@EventBusSubscriber(modid = "landeno", value = Dist.CLIENT)
public final class TobogganTrackCurveEditor {
    /**
     * Radius of the sphere around each handle that the view ray must cross to hover or grab it.
     */
    private static final double HANDLE_RADIUS = 0.34;
    /**
     * Upper bound, in blocks, on a handle's offset from its default position; longer drag targets
     * are scaled down onto this length.
     */
    private static final double MAX_HANDLE_OFFSET = 12.0;
    /**
     * A drag target this close to the default handle or to the straight-line handle position jumps
     * exactly onto it.
     */
    private static final double HANDLE_SNAP_DISTANCE = 0.32;
    /**
     * Each offset component is rounded to a multiple of this step.
     */
    private static final double HANDLE_GRID = 0.25;
    private static final double AXIS_SNAP_DISTANCE = 0.22;

    /**
     * Segment chosen by the last successful selection; null means the editor is idle, and both the
     * preview and any drag depend on it.
     */
    private static SelectedSegment selected;
    /**
     * Working offsets of an in-progress handle drag, which override the chain's stored curve in
     * the preview until the key is released and they are sent.
     */
    private static ActiveDrag drag;
    private static EditorPreview preview;
    /**
     * Ticks left before another drag click may sound; it is set to 3 after each click, so clicks
     * are at most one every three ticks.
     */
    private static int dragSoundCooldown;

    private TobogganTrackCurveEditor() {
    }

    /**
     * Returns null for any dimension other than the one the preview was built for, so renderers
     * elsewhere draw nothing.
     */
    public static EditorPreview getPreview(ResourceLocation dimension) {
        return preview != null && preview.dimension().equals(dimension) ? preview : null;
    }

    @SubscribeEvent
    public static void onUseItem(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem() || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || !holdsWrench(minecraft.player.getMainHandItem())) {
            return;
        }
        // Held-key repeats during a drag are swallowed so they neither interact with blocks nor
        // swing the arm.
        if (drag != null) {
            event.setCanceled(true);
            event.setSwingHand(false);
            return;
        }
        if (preview != null) {
            Handle hovered = pickHandle(minecraft, preview);
            if (hovered != null) {
                // The grab keeps the preview's current offsets as its starting point, and
                // viewDistance fixes how far along the view ray the handle will follow; a handle
                // 0.8 blocks from the eye is held at 1.5.
                drag = new ActiveDrag(
                        selected,
                        hovered,
                        preview.startOffset(),
                        preview.endOffset(),
                        Math.max(1.5, minecraft.player.getEyePosition().distanceTo(hovered == Handle.START ? preview.startHandle() : preview.endHandle()))
                );
                minecraft.player.playSound(SoundEvents.LEVER_CLICK, 0.45f, 1.35f);
                event.setCanceled(true);
                event.setSwingHand(false);
                return;
            }
        }
        // With a segment selected, using the wrench anywhere but an anchor block is cancelled, so
        // the selection stays put instead of the normal item use happening.
        if (selected != null && !isSupportHit(minecraft)) {
            event.setCanceled(true);
            event.setSwingHand(false);
            return;
        }
        // The event is not cancelled whether or not selection succeeds, so the wrench's own use on
        // the anchor still goes ahead.
        if (selectLookedAtSegment(minecraft)) {
            return;
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || !holdsWrench(minecraft.player.getMainHandItem())) {
            clear();
            return;
        }
        if (selected == null) {
            return;
        }
        if (dragSoundCooldown > 0) {
            dragSoundCooldown--;
        }
        if (drag != null) {
            // Release is detected by polling the use key each tick; the drag's chain id, packed
            // endpoints and both offsets are sent, and the preview is then rebuilt from the chain
            // data.
            if (!minecraft.options.keyUse.isDown()) {
                TobogganTrackCurveEditPayload.send(
                        drag.segment().chainId(),
                        drag.segment().from(),
                        drag.segment().to(),
                        drag.startOffset(),
                        drag.endOffset()
                );
                minecraft.player.playSound(SoundEvents.WOODEN_BUTTON_CLICK_OFF, 0.5f, 1.18f);
                drag = null;
            } else {
                Vec3 movedOffset = moveHandleWithView(minecraft, drag);
                Vec3 oldOffset = drag.handle() == Handle.START ? drag.startOffset() : drag.endOffset();
                // A click sounds only when the handle moved more than about 0.11 blocks this tick
                // (squared distance above 0.0125) and the cooldown has run out.
                if (dragSoundCooldown == 0 && oldOffset.distanceToSqr(movedOffset) > 0.0125) {
                    minecraft.player.playSound(SoundEvents.LEVER_CLICK, 0.22f, 1.65f);
                    dragSoundCooldown = 3;
                }
                drag = drag.withMovedHandle(movedOffset);
            }
        }
        // Runs every tick even without a drag so the hover highlight follows the crosshair.
        refreshPreview(minecraft);
    }

    /**
     * Scores each segment touching the clicked anchor by the cosine between the horizontal look
     * direction and the segment's horizontal direction leading away from that anchor; looking due
     * east, a segment heading east scores 1 and one heading west scores -1. A strict comparison
     * keeps the first of equal scores, and a straight-down look or a purely vertical segment
     * scores 0.
     */
    private static boolean selectLookedAtSegment(Minecraft minecraft) {
        if (!(minecraft.hitResult instanceof BlockHitResult hit) || !ModBlocks.isTobogganTrackAnchor(minecraft.level.getBlockState(hit.getBlockPos()))) {
            return false;
        }
        ResourceLocation dimension = minecraft.level.dimension().location();
        BlockPos clicked = hit.getBlockPos();
        Vec3 look = minecraft.player.getViewVector(1.0f);
        Vec3 horizontalLook = new Vec3(look.x, 0.0, look.z);
        horizontalLook = horizontalLook.lengthSqr() < 1.0E-8 ? null : horizontalLook.normalize();
        SelectedSegment best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        // Among segments touching the clicked anchor, pick the one pointing most along the view direction
        for (TobogganTrackClientData.ChainGeometry chain : TobogganTrackClientData.getChains(dimension)) {
            List<BlockPos> anchors = chain.anchors();
            // An open chain of n anchors has n-1 segments; a closed chain has n, the last wrapping
            // back to index 0 through the modulo below.
            int segmentCount = chain.closed() ? anchors.size() : anchors.size() - 1;
            for (int index = 0; index < segmentCount; index++) {
                int nextIndex = (index + 1) % anchors.size();
                BlockPos start = anchors.get(index);
                BlockPos end = anchors.get(nextIndex);
                Vec3 direction;
                if (clicked.equals(start)) {
                    direction = Vec3.atCenterOf(end).subtract(Vec3.atCenterOf(start));
                } else if (clicked.equals(end)) {
                    direction = Vec3.atCenterOf(start).subtract(Vec3.atCenterOf(end));
                } else {
                    continue;
                }
                direction = new Vec3(direction.x, 0.0, direction.z);
                double score = horizontalLook == null || direction.lengthSqr() < 1.0E-8
                        ? 0.0
                        : direction.normalize().dot(horizontalLook);
                if (score > bestScore) {
                    bestScore = score;
                    // from and to are packed in chain order whichever end was clicked, which is
                    // the order the payload and curve matching use.
                    best = new SelectedSegment(dimension, chain.id(), index, start.asLong(), end.asLong());
                }
            }
        }
        if (best == null) {
            return false;
        }
        selected = best;
        drag = null;
        minecraft.player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.45f, 1.35f);
        refreshPreview(minecraft);
        return true;
    }

    private static boolean isSupportHit(Minecraft minecraft) {
        return minecraft.hitResult instanceof BlockHitResult hit
                && minecraft.level != null
                && ModBlocks.isTobogganTrackAnchor(minecraft.level.getBlockState(hit.getBlockPos()));
    }

    /**
     * The target is the point viewDistance along the current view ray, and the offset is measured
     * from the default handle position. Snapping to the default, giving zero offset, is checked
     * first, then the straight-line position at one third or two thirds along the chord between
     * the endpoints, and otherwise the clamped, grid-snapped offset is used. Without a preview
     * there is no base, so the handle keeps its last offset.
     */
    private static Vec3 moveHandleWithView(Minecraft minecraft, ActiveDrag activeDrag) {
        Vec3 target = minecraft.player.getEyePosition().add(minecraft.player.getViewVector(1.0f).scale(activeDrag.viewDistance()));
        EditorPreview current = preview;
        if (current == null) {
            return activeDrag.handle() == Handle.START ? activeDrag.startOffset() : activeDrag.endOffset();
        }
        Vec3 base = activeDrag.handle() == Handle.START ? current.defaultStartHandle() : current.defaultEndHandle();
        Vec3 offset = snapOffset(clampLength(target.subtract(base), MAX_HANDLE_OFFSET));
        if (target.distanceTo(base) <= HANDLE_SNAP_DISTANCE) {
            return Vec3.ZERO;
        }
        Vec3 straightHandle = activeDrag.handle() == Handle.START
                ? current.start().lerp(current.end(), 1.0 / 3.0)
                : current.start().lerp(current.end(), 2.0 / 3.0);
        if (target.distanceTo(straightHandle) <= HANDLE_SNAP_DISTANCE) {
            return clampLength(straightHandle.subtract(base), MAX_HANDLE_OFFSET);
        }
        return offset;
    }

    /**
     * Grid rounding turns an offset of (0.6, -0.1, 3.13) into (0.5, 0.0, 3.25).
     */
    private static Vec3 snapOffset(Vec3 offset) {
        double x = snapToGrid(offset.x);
        double y = snapToGrid(offset.y);
        double z = snapToGrid(offset.z);
        if (Math.abs(x) <= AXIS_SNAP_DISTANCE) {
            x = 0.0;
        }
        if (Math.abs(y) <= AXIS_SNAP_DISTANCE) {
            y = 0.0;
        }
        if (Math.abs(z) <= AXIS_SNAP_DISTANCE) {
            z = 0.0;
        }
        return new Vec3(x, y, z);
    }

    private static double snapToGrid(double value) {
        // Math.round rounds halves upward, so 0.125 becomes 0.25 while -0.125 becomes 0.0.
        return Math.round(value / HANDLE_GRID) * HANDLE_GRID;
    }

    private static Handle pickHandle(Minecraft minecraft, EditorPreview current) {
        Vec3 eye = minecraft.player.getEyePosition();
        Vec3 look = minecraft.player.getViewVector(1.0f).normalize();
        double startHit = raySphere(eye, look, current.startHandle(), HANDLE_RADIUS);
        double endHit = raySphere(eye, look, current.endHandle(), HANDLE_RADIUS);
        if (startHit < 0.0 && endHit < 0.0) {
            return null;
        }
        // START wins when END is missed or when both are hit and START is not farther, so ties go
        // to START.
        return endHit < 0.0 || startHit >= 0.0 && startHit <= endHit ? Handle.START : Handle.END;
    }

    /**
     * Clears everything if the chain is gone or the segment index no longer fits its anchor count.
     * The current offsets are recovered as the difference between directControlsFor with the
     * chain's curves and controlsFor with no curves, and a drag on this segment replaces them. The
     * stored curve for this segment, matched in either direction, is swapped for one built from
     * these offsets; it is dropped when both offsets have length at most 0.001, leaving the
     * default curve.
     */
    private static void refreshPreview(Minecraft minecraft) {
        if (selected == null || minecraft.level == null) {
            preview = null;
            return;
        }
        TobogganTrackClientData.ChainGeometry chain = TobogganTrackClientData.getChain(selected.dimension(), selected.chainId());
        if (chain == null || selected.segmentIndex() < 0 || selected.segmentIndex() >= (chain.closed() ? chain.anchors().size() : chain.anchors().size() - 1)) {
            clear();
            return;
        }
        List<Long> packedAnchors = chain.anchors().stream().map(BlockPos::asLong).toList();
        List<Vec3> anchors = chain.anchors().stream().map(TobogganTrackCurveEditor::pointAt).toList();
        TobogganTrackSpline.CubicControls defaults = TobogganTrackSpline.controlsFor(anchors, packedAnchors, chain.closed(), selected.segmentIndex(), List.of());
        TobogganTrackSpline.CubicControls direct = TobogganTrackSpline.directControlsFor(anchors, packedAnchors, chain.closed(), selected.segmentIndex(), chain.curves());
        Vec3 startOffset = direct.startHandle().subtract(defaults.startHandle());
        Vec3 endOffset = direct.endHandle().subtract(defaults.endHandle());
        if (drag != null && drag.segment().equals(selected)) {
            startOffset = drag.startOffset();
            endOffset = drag.endOffset();
        }
        List<TobogganTrackPayload.SegmentCurve> curves = new ArrayList<>(chain.curves());
        curves.removeIf(curve -> sameSegment(curve, selected.from(), selected.to()));
        if (startOffset.lengthSqr() > 0.000001 || endOffset.lengthSqr() > 0.000001) {
            curves.add(new TobogganTrackPayload.SegmentCurve(
                    selected.from(),
                    selected.to(),
                    startOffset.x,
                    startOffset.y,
                    startOffset.z,
                    endOffset.x,
                    endOffset.y,
                    endOffset.z
            ));
        }
        List<Vec3> path = TobogganTrackSpline.sampleWithCurves(anchors, packedAnchors, chain.closed(), curves, chain.sampleBudget());
        TobogganTrackSpline.CubicControls resolved = TobogganTrackSpline.controlsFor(anchors, packedAnchors, chain.closed(), selected.segmentIndex(), curves);
        // Hover is tested against a provisional preview carrying the resolved handle positions,
        // because pickHandle reads only those; during a drag the dragged handle stays highlighted.
        Handle hovered = drag != null
                ? drag.handle()
                : pickHandle(minecraft, new EditorPreview(
                        selected.dimension(),
                        selected.chainId(),
                        path,
                        anchors.get(selected.segmentIndex()),
                        anchors.get((selected.segmentIndex() + 1) % anchors.size()),
                        defaults.startHandle(),
                        defaults.endHandle(),
                        resolved.startHandle(),
                        resolved.endHandle(),
                        startOffset,
                        endOffset,
                        null,
                        false
                ));
        preview = new EditorPreview(
                selected.dimension(),
                selected.chainId(),
                path,
                anchors.get(selected.segmentIndex()),
                anchors.get((selected.segmentIndex() + 1) % anchors.size()),
                defaults.startHandle(),
                defaults.endHandle(),
                resolved.startHandle(),
                resolved.endHandle(),
                startOffset,
                endOffset,
                hovered,
                drag != null
        );
    }

    private static boolean sameSegment(TobogganTrackPayload.SegmentCurve curve, long from, long to) {
        // Matches a curve regardless of which endpoint it lists first.
        return curve.from() == from && curve.to() == to || curve.from() == to && curve.to() == from;
    }

    // Distance along the ray to the first intersection with the sphere, or -1 on a miss
    private static double raySphere(Vec3 origin, Vec3 direction, Vec3 center, double radius) {
        Vec3 offset = center.subtract(origin);
        double projected = offset.dot(direction);
        // A sphere centred behind the eye counts as a miss, even when the eye is inside it.
        if (projected < 0.0) {
            return -1.0;
        }
        // Pythagoras gives the squared perpendicular distance from the centre to the ray, which
        // holds only for a unit-length direction, as pickHandle supplies.
        double closestSqr = offset.lengthSqr() - projected * projected;
        double radiusSqr = radius * radius;
        if (closestSqr > radiusSqr) {
            return -1.0;
        }
        // For a centre 5 blocks straight ahead and radius 0.34, the hit lies at 4.66.
        return projected - Math.sqrt(radiusSqr - closestSqr);
    }

    private static Vec3 clampLength(Vec3 vector, double maximum) {
        double length = vector.length();
        // Keeps the direction and scales the length down to the maximum, so (0, 0, 20) becomes (0,
        // 0, 12); near-zero vectors are returned unchanged.
        return length <= maximum || length < 1.0E-8 ? vector : vector.scale(maximum / length);
    }

    private static Vec3 pointAt(BlockPos pos) {
        // Anchors are taken 1.02 blocks above the block's bottom face: the centre plus 0.52.
        return Vec3.atCenterOf(pos).add(0.0, 0.52, 0.0);
    }

    private static boolean holdsWrench(ItemStack stack) {
        // Accepts the Create wrench item or any item in the common wrench tool tag.
        return stack.is(AllItems.WRENCH.get()) || stack.is(Tags.Items.TOOLS_WRENCH);
    }

    private static void clear() {
        selected = null;
        drag = null;
        preview = null;
    }

    private enum Handle {
        START,
        END
    }

    /**
     * from and to are packed block positions in chain order; record equality is how refreshPreview
     * checks that a drag belongs to the current selection.
     */
    private record SelectedSegment(ResourceLocation dimension, UUID chainId, int segmentIndex, long from, long to) {
    }

    private record ActiveDrag(SelectedSegment segment, Handle handle, Vec3 startOffset, Vec3 endOffset, double viewDistance) {
        /**
         * Replaces only the grabbed handle's offset and keeps the other handle and the view
         * distance.
         */
        private ActiveDrag withMovedHandle(Vec3 offset) {
            return handle == Handle.START
                    ? new ActiveDrag(segment, handle, offset, endOffset, viewDistance)
                    : new ActiveDrag(segment, handle, startOffset, offset, viewDistance);
        }
    }

    /**
     * startHandle and endHandle are world positions of the resolved handles, the offsets are
     * relative to the default handles, and hoveredHandle is null when neither is hovered.
     */
    public record EditorPreview(
            ResourceLocation dimension,
            UUID chainId,
            List<Vec3> path,
            Vec3 start,
            Vec3 end,
            Vec3 defaultStartHandle,
            Vec3 defaultEndHandle,
            Vec3 startHandle,
            Vec3 endHandle,
            Vec3 startOffset,
            Vec3 endOffset,
            Handle hoveredHandle,
            boolean dragging
    ) {
        public EditorPreview {
            // List.copyOf stores an unmodifiable copy, so later changes to the caller's list do
            // not reach the preview.
            path = List.copyOf(path);
        }

        public boolean startHandleHovered() {
            return hoveredHandle == Handle.START;
        }

        public boolean endHandleHovered() {
            return hoveredHandle == Handle.END;
        }
    }
}
