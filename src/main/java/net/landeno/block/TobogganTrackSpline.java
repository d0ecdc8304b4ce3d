/*
 * Turns a list of track anchor points into a dense polyline, then into one orientation frame per
 * sampled point. Plain open and closed tracks are sampled with centripetal Catmull-Rom. When
 * per-segment curve edits are supplied, a segment becomes a cubic Bezier if it has its own offsets
 * or a neighbour edit changes its handles. Its handles are the default tangent handles plus stored
 * offsets, or a mirror of an explicitly edited neighbour's handle. Offsets are keyed by pairs of
 * packed anchor values, so packedAnchors must line up index for index with anchors. buildFrames
 * runs separately on the sampled points to give side and up vectors.
 */
package net.landeno.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.landeno.network.TobogganTrackPayload;
import net.minecraft.world.phys.Vec3;

public final class TobogganTrackSpline {
    /**
     * Lower bound on sample spacing in world units, so short tracks are not sampled more densely
     * than four points per unit.
     */
    private static final double SAMPLE_SPACING = 0.25;
    /**
     * Floor for each knot interval, so repeated anchors never give a zero-length parameter span.
     */
    private static final double MIN_KNOT_SPACING = 1.0e-6;
    /**
     * A squared length, so an offset or handle difference counts as an edit only above 0.001
     * units; it is also the tolerance in sameControls.
     */
    private static final double EDITED_HANDLE_EPSILON_SQUARED = 1.0e-6;
    /**
     * Caps the caller's budget, but the four-samples-per-segment floor can push the real count
     * above this on tracks with many anchors.
     */
    private static final int MAX_SAMPLES = 8192;

    private TobogganTrackSpline() {
    }

    public static List<Vec3> sample(List<Vec3> anchors) {
        return sample(anchors, MAX_SAMPLES);
    }

    /**
     * The budget is a target, not a hard limit, because each segment rounds up and takes at least
     * four samples. Example with three anchors, chords of 10 and 10 and budget 100: extraSamples
     * is 98, spacing is max(0.25, 20/98) = 0.25, and each segment gets ceil(10/0.25) = 40 samples,
     * giving 81 points.
     */
    public static List<Vec3> sample(List<Vec3> anchors, int sampleBudget) {
        // Empty or single-anchor lists are returned as an immutable copy with nothing to
        // interpolate.
        if (anchors.size() < 2) {
            return List.copyOf(anchors);
        }
        if (anchors.size() == 2) {
            return sampleLine(anchors.getFirst(), anchors.getLast(), sampleBudget);
        }

        int segmentCount = anchors.size() - 1;
        double totalLength = 0.0D;
        for (int index = 0; index < segmentCount; index++) {
            totalLength += anchors.get(index).distanceTo(anchors.get(index + 1));
        }

        // A negative or tiny sampleBudget still yields at least four samples per segment because
        // the outer max wins.
        int budget = Math.max(segmentCount * 4, Math.min(MAX_SAMPLES, sampleBudget));
        double extraSamples = budget - segmentCount;
        double spacing = extraSamples > 0.0D ? Math.max(SAMPLE_SPACING, totalLength / extraSamples) : Double.MAX_VALUE;
        List<Vec3> points = new ArrayList<>();
        for (int index = 0; index < anchors.size() - 1; index++) {
            Vec3 p1 = anchors.get(index);
            Vec3 p2 = anchors.get(index + 1);
            // Open ends get a mirrored phantom neighbour so the curve reaches the end anchors.
            Vec3 p0 = index == 0 ? p1.scale(2.0D).subtract(p2) : anchors.get(index - 1);
            Vec3 p3 = index + 2 == anchors.size() ? p2.scale(2.0D).subtract(p1) : anchors.get(index + 2);

            int samples = Math.max(4, (int) Math.ceil(p1.distanceTo(p2) / spacing));
            // The first anchor is added once; each segment then adds points for amount in (0, 1],
            // so the anchor shared by two segments is not duplicated.
            if (index == 0) {
                points.add(p1);
            }
            for (int sample = 1; sample <= samples; sample++) {
                points.add(centripetalCatmullRom(p0, p1, p2, p3, (double) sample / samples));
            }
        }
        return List.copyOf(points);
    }

    /**
     * Wraps the last anchor back to the first, so there are as many segments as anchors. The final
     * sample of the last segment lands on the first anchor, which closes the loop. Fewer than
     * three anchors cannot form a loop and are sampled as an open track.
     */
    public static List<Vec3> sampleClosed(List<Vec3> anchors, int sampleBudget) {
        if (anchors.size() < 3) {
            return sample(anchors, sampleBudget);
        }
        double totalLength = 0.0D;
        for (int index = 0; index < anchors.size(); index++) {
            totalLength += anchors.get(index).distanceTo(anchors.get((index + 1) % anchors.size()));
        }

        int budget = Math.max(anchors.size() * 4, Math.min(MAX_SAMPLES, sampleBudget));
        // The max(1, ...) guards the division even though the four-per-anchor floor already keeps
        // it positive.
        double spacing = Math.max(SAMPLE_SPACING, totalLength / Math.max(1, budget - anchors.size()));
        List<Vec3> points = new ArrayList<>();
        points.add(anchors.getFirst());
        for (int index = 0; index < anchors.size(); index++) {
            // floorMod makes index 0 take the last anchor as its predecessor, where a plain %
            // would give -1.
            Vec3 p0 = anchors.get(Math.floorMod(index - 1, anchors.size()));
            Vec3 p1 = anchors.get(index);
            Vec3 p2 = anchors.get((index + 1) % anchors.size());
            Vec3 p3 = anchors.get((index + 2) % anchors.size());
            int samples = Math.max(4, (int) Math.ceil(p1.distanceTo(p2) / spacing));
            for (int sample = 1; sample <= samples; sample++) {
                points.add(centripetalCatmullRom(p0, p1, p2, p3, (double) sample / samples));
            }
        }
        return List.copyOf(points);
    }

    /**
     * Falls back to plain sampling when there are no edits, or when packed anchors do not match
     * anchors one to one, because offsets could not be matched to segments then.
     */
    public static List<Vec3> sampleWithCurves(
            List<Vec3> anchors,
            List<Long> packedAnchors,
            boolean closed,
            List<TobogganTrackPayload.SegmentCurve> curves,
            int sampleBudget
    ) {
        if (curves.isEmpty() || anchors.size() != packedAnchors.size()) {
            return closed ? sampleClosed(anchors, sampleBudget) : sample(anchors, sampleBudget);
        }

        int segmentCount = closed ? anchors.size() : anchors.size() - 1;
        // Unlike sampleClosed, a closed track with fewer than three anchors comes back unsampled
        // here.
        if (segmentCount < 1 || (closed && anchors.size() < 3)) {
            return List.copyOf(anchors);
        }

        // The map is built once per call, so each segment lookup below is a hash lookup.
        Map<SegmentKey, DirectOffsets> directOffsets = directOffsetsBySegment(curves);
        double totalChordLength = 0.0D;
        for (int index = 0; index < segmentCount; index++) {
            totalChordLength += anchors.get(index).distanceTo(anchors.get((index + 1) % anchors.size()));
        }

        int budget = Math.max(segmentCount * 4, Math.min(MAX_SAMPLES, sampleBudget));
        double spacing = Math.max(SAMPLE_SPACING, totalChordLength / Math.max(1, budget - segmentCount));
        List<Vec3> result = new ArrayList<>();
        result.add(anchors.getFirst());

        for (int index = 0; index < segmentCount; index++) {
            int nextIndex = (index + 1) % anchors.size();
            Vec3 start = anchors.get(index);
            Vec3 end = anchors.get(nextIndex);
            // Default handles are computed only to detect whether inheritance from a neighbour
            // changed this segment; unedited segments are not drawn with them.
            CubicControls defaults = defaultControlsFor(anchors, closed, index);
            CubicControls controls = controlsFor(anchors, packedAnchors, closed, index, directOffsets);
            // Edited segments are drawn as cubic Beziers; untouched ones keep the Catmull-Rom shape.
            boolean edited = directOffsets.containsKey(new SegmentKey(packedAnchors.get(index), packedAnchors.get(nextIndex)))
                    || !sameControls(defaults, controls);
            // Sample count follows an estimated length: for a Bezier, the control polygon length,
            // which is never shorter than the curve; otherwise the chord. Example: start (0,0,0),
            // handles (0,3,0) and (4,3,0), end (4,0,0) give an estimate of 10 and 40 samples at
            // 0.25 spacing.
            double estimate = edited
                    ? start.distanceTo(controls.startHandle())
                    + controls.startHandle().distanceTo(controls.endHandle())
                    + controls.endHandle().distanceTo(end)
                    : start.distanceTo(end);
            int samples = Math.max(4, (int) Math.ceil(estimate / spacing));

            for (int sample = 1; sample <= samples; sample++) {
                double amount = (double) sample / samples;
                if (edited) {
                    result.add(cubic(start, controls.startHandle(), controls.endHandle(), end, amount));
                } else {
                    // Same phantom-neighbour rule as sample for open ends, so edited and unedited
                    // segments meet at the same anchors.
                    Vec3 before = closed
                            ? anchors.get(Math.floorMod(index - 1, anchors.size()))
                            : index == 0 ? start.scale(2.0D).subtract(end) : anchors.get(index - 1);
                    Vec3 after = closed
                            ? anchors.get((index + 2) % anchors.size())
                            : index + 2 == anchors.size() ? end.scale(2.0D).subtract(start) : anchors.get(index + 2);
                    result.add(centripetalCatmullRom(before, start, end, after, amount));
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Returns the handles sampleWithCurves would use for one segment, including ones inherited
     * from edited neighbours; the offset map is rebuilt on every call.
     */
    public static CubicControls controlsFor(
            List<Vec3> anchors,
            List<Long> packedAnchors,
            boolean closed,
            int segmentIndex,
            List<TobogganTrackPayload.SegmentCurve> curves
    ) {
        return controlsFor(anchors, packedAnchors, closed, segmentIndex, directOffsetsBySegment(curves));
    }

    private static CubicControls controlsFor(
            List<Vec3> anchors,
            List<Long> packedAnchors,
            boolean closed,
            int segmentIndex,
            Map<SegmentKey, DirectOffsets> directOffsets
    ) {
        CubicControls defaults = defaultControlsFor(anchors, closed, segmentIndex);
        // ZERO when this segment has no stored curve or segmentIndex is out of range, which leaves
        // the defaults in place.
        DirectOffsets ownOffsets = directOffsetsFor(packedAnchors, segmentIndex, closed, directOffsets);
        Vec3 startHandle = defaults.startHandle().add(ownOffsets.start());
        Vec3 endHandle = defaults.endHandle().add(ownOffsets.end());
        // Handles without their own offset mirror an explicitly edited neighbour to keep the track smooth.
        if (!isExplicit(ownOffsets.start())) {
            // An inherited handle replaces default plus own offset outright rather than being
            // added to it.
            Vec3 inheritedStart = inheritedStartHandle(anchors, packedAnchors, closed, segmentIndex, defaults.startHandle(), directOffsets);
            if (inheritedStart != null) {
                startHandle = inheritedStart;
            }
        }
        if (!isExplicit(ownOffsets.end())) {
            Vec3 inheritedEnd = inheritedEndHandle(anchors, packedAnchors, closed, segmentIndex, defaults.endHandle(), directOffsets);
            if (inheritedEnd != null) {
                endHandle = inheritedEnd;
            }
        }
        return new CubicControls(startHandle, endHandle);
    }

    /**
     * Applies only this segment's own offsets, with no inheritance. The inherited-handle helpers
     * read neighbours through this, so handle lookups never chain from segment to segment.
     */
    public static CubicControls directControlsFor(
            List<Vec3> anchors,
            List<Long> packedAnchors,
            boolean closed,
            int segmentIndex,
            List<TobogganTrackPayload.SegmentCurve> curves
    ) {
        return directControlsFor(anchors, packedAnchors, closed, segmentIndex, directOffsetsBySegment(curves));
    }

    private static CubicControls directControlsFor(
            List<Vec3> anchors,
            List<Long> packedAnchors,
            boolean closed,
            int segmentIndex,
            Map<SegmentKey, DirectOffsets> directOffsets
    ) {
        CubicControls defaults = defaultControlsFor(anchors, closed, segmentIndex);
        DirectOffsets offsets = directOffsetsFor(packedAnchors, segmentIndex, closed, directOffsets);
        return new CubicControls(
                defaults.startHandle().add(offsets.start()),
                defaults.endHandle().add(offsets.end())
        );
    }

    /**
     * Each handle sits one third of the chord from its anchor, along the anchor's tangent.
     * Example: start (0,0,0), end (3,0,0), both tangents (1,0,0) give handles (1,0,0) and (2,0,0),
     * which is a straight, evenly paced Bezier.
     */
    private static CubicControls defaultControlsFor(List<Vec3> anchors, boolean closed, int segmentIndex) {
        int count = anchors.size();
        int nextIndex = closed ? Math.floorMod(segmentIndex + 1, count) : segmentIndex + 1;
        Vec3 start = anchors.get(segmentIndex);
        Vec3 end = anchors.get(nextIndex);
        double handleLength = start.distanceTo(end) / 3.0D;
        Vec3 startHandle = start.add(anchorTangent(anchors, closed, segmentIndex).scale(handleLength));
        Vec3 endHandle = end.subtract(anchorTangent(anchors, closed, nextIndex).scale(handleLength));
        return new CubicControls(startHandle, endHandle);
    }

    /**
     * nextIndex is computed before the range check, but it is only used after the check passes.
     * Keys compare packed values, so any segment between the same two packed anchors shares the
     * same offsets.
     */
    private static DirectOffsets directOffsetsFor(
            List<Long> packedAnchors,
            int segmentIndex,
            boolean closed,
            Map<SegmentKey, DirectOffsets> directOffsets
    ) {
        int count = packedAnchors.size();
        int nextIndex = closed ? Math.floorMod(segmentIndex + 1, count) : segmentIndex + 1;
        if (segmentIndex < 0 || segmentIndex >= (closed ? count : count - 1)) {
            return DirectOffsets.ZERO;
        }
        return directOffsets.getOrDefault(
                new SegmentKey(packedAnchors.get(segmentIndex), packedAnchors.get(nextIndex)),
                DirectOffsets.ZERO
        );
    }

    /**
     * The previous segment ends at this segment's start anchor. Its handle there is reflected
     * through the anchor to keep the tangent continuous, while the default handle's length is
     * kept. Example: anchor at origin, previous end handle (-1,1,0), default length 2 gives
     * (1.41,-1.41,0). Returns null on an open track's first segment, or when the neighbour's end
     * offset is not explicit.
     */
    private static Vec3 inheritedStartHandle(
            List<Vec3> anchors,
            List<Long> packedAnchors,
            boolean closed,
            int segmentIndex,
            Vec3 defaultHandle,
            Map<SegmentKey, DirectOffsets> directOffsets
    ) {
        int previousSegment = segmentIndex - 1;
        if (previousSegment < 0) {
            if (!closed) {
                return null;
            }
            previousSegment = anchors.size() - 1;
        }

        DirectOffsets previousOffsets = directOffsetsFor(packedAnchors, previousSegment, closed, directOffsets);
        if (!isExplicit(previousOffsets.end())) {
            return null;
        }
        CubicControls previous = directControlsFor(anchors, packedAnchors, closed, previousSegment, directOffsets);
        Vec3 anchor = anchors.get(segmentIndex);
        return continueFrom(anchor, anchor.subtract(previous.endHandle()), anchor.distanceTo(defaultHandle));
    }

    /**
     * Mirror image of inheritedStartHandle: it reflects the next segment's start handle through
     * this segment's end anchor, and wraps to segment 0 only on closed tracks.
     */
    private static Vec3 inheritedEndHandle(
            List<Vec3> anchors,
            List<Long> packedAnchors,
            boolean closed,
            int segmentIndex,
            Vec3 defaultHandle,
            Map<SegmentKey, DirectOffsets> directOffsets
    ) {
        int nextSegment = segmentIndex + 1;
        int segmentCount = closed ? anchors.size() : anchors.size() - 1;
        if (nextSegment >= segmentCount) {
            if (!closed) {
                return null;
            }
            nextSegment = 0;
        }

        DirectOffsets nextOffsets = directOffsetsFor(packedAnchors, nextSegment, closed, directOffsets);
        if (!isExplicit(nextOffsets.start())) {
            return null;
        }
        CubicControls next = directControlsFor(anchors, packedAnchors, closed, nextSegment, directOffsets);
        int endIndex = closed ? Math.floorMod(segmentIndex + 1, anchors.size()) : segmentIndex + 1;
        Vec3 anchor = anchors.get(endIndex);
        return continueFrom(anchor, anchor.subtract(next.startHandle()), anchor.distanceTo(defaultHandle));
    }

    /**
     * A degenerate direction or zero length collapses the handle onto the anchor instead of
     * normalizing a near-zero vector.
     */
    private static Vec3 continueFrom(Vec3 anchor, Vec3 direction, double handleLength) {
        if (direction.lengthSqr() < 1.0e-8D || handleLength < 1.0e-8D) {
            return anchor;
        }
        return anchor.add(direction.normalize().scale(handleLength));
    }

    private static boolean isExplicit(Vec3 offset) {
        return offset.lengthSqr() > EDITED_HANDLE_EPSILON_SQUARED;
    }

    /**
     * Both handles must match within the edit tolerance for the segment to count as unedited.
     */
    private static boolean sameControls(CubicControls first, CubicControls second) {
        return first.startHandle().distanceToSqr(second.startHandle()) <= EDITED_HANDLE_EPSILON_SQUARED
                && first.endHandle().distanceToSqr(second.endHandle()) <= EDITED_HANDLE_EPSILON_SQUARED;
    }

    /**
     * Central difference of neighbouring anchors, wrapping when closed; open ends use the single
     * adjacent chord. Coincident neighbours fall back to +Z.
     */
    private static Vec3 anchorTangent(List<Vec3> anchors, boolean closed, int index) {
        int count = anchors.size();
        Vec3 before;
        Vec3 after;
        if (closed) {
            before = anchors.get(Math.floorMod(index - 1, count));
            after = anchors.get(Math.floorMod(index + 1, count));
        } else if (index <= 0) {
            before = anchors.getFirst();
            after = anchors.get(1);
        } else if (index >= count - 1) {
            before = anchors.get(count - 2);
            after = anchors.getLast();
        } else {
            before = anchors.get(index - 1);
            after = anchors.get(index + 1);
        }
        Vec3 tangent = after.subtract(before);
        return tangent.lengthSqr() < 1.0e-8D ? new Vec3(0.0D, 0.0D, 1.0D) : tangent.normalize();
    }

    /**
     * Bernstein form of a cubic Bezier: amount 0 returns start and 1 returns end. At 0.5 the
     * weights are 1/8, 3/8, 3/8, 1/8.
     */
    private static Vec3 cubic(Vec3 start, Vec3 startHandle, Vec3 endHandle, Vec3 end, double amount) {
        double inverse = 1.0D - amount;
        return start.scale(inverse * inverse * inverse)
                .add(startHandle.scale(3.0D * inverse * inverse * amount))
                .add(endHandle.scale(3.0D * inverse * amount * amount))
                .add(end.scale(amount * amount * amount));
    }

    /**
     * Side is horizontal and perpendicular to the tangent, and up is side cross tangent. Example:
     * tangent (1,0,0) gives side (0,0,1) and up (0,1,0). previousSide matters only where the
     * tangent is vertical.
     */
    public static List<TrackFrame> buildFrames(List<Vec3> points) {
        List<TrackFrame> frames = new ArrayList<>(points.size());
        Vec3 previousSide = null;
        for (int index = 0; index < points.size(); index++) {
            Vec3 tangent = pointTangent(points, index);
            Vec3 side = levelSide(tangent, previousSide);
            Vec3 up = side.cross(tangent).normalize();
            frames.add(new TrackFrame(side, up));
            previousSide = side;
        }
        return List.copyOf(frames);
    }

    /**
     * Central difference clamped at both ends; a single point or repeated points fall back to +Z.
     */
    private static Vec3 pointTangent(List<Vec3> points, int index) {
        Vec3 before = points.get(Math.max(0, index - 1));
        Vec3 after = points.get(Math.min(points.size() - 1, index + 1));
        Vec3 tangent = after.subtract(before);
        return tangent.lengthSqr() < 1.0e-8D ? new Vec3(0.0D, 0.0D, 1.0D) : tangent.normalize();
    }

    private static Vec3 levelSide(Vec3 tangent, Vec3 previousSide) {
        // Rotates the tangent's horizontal part by 90 degrees about Y, so its dot product with the
        // tangent is zero.
        Vec3 horizontalSide = new Vec3(-tangent.z, 0.0D, tangent.x);
        if (horizontalSide.lengthSqr() >= 1.0e-8D) {
            return horizontalSide.normalize();
        }
        // Vertical tangent: keep the last side vector so the frame doesn't flip.
        return previousSide == null ? new Vec3(1.0D, 0.0D, 0.0D) : previousSide;
    }

    /**
     * Per-sample orientation: unit side and up vectors.
     */
    public record TrackFrame(Vec3 side, Vec3 up) {
    }

    /**
     * Absolute positions of the two inner Bezier control points of one segment.
     */
    public record CubicControls(Vec3 startHandle, Vec3 endHandle) {
    }

    /**
     * Displacements added to the default handles.
     */
    private record DirectOffsets(Vec3 start, Vec3 end) {
        private static final DirectOffsets ZERO = new DirectOffsets(Vec3.ZERO, Vec3.ZERO);
    }

    /**
     * Stores each curve under both directions, swapping the offsets for the reverse key, so a
     * segment finds its edit whichever way the anchors run. putIfAbsent keeps the first entry when
     * keys repeat, including a later curve's reversed key.
     */
    private static Map<SegmentKey, DirectOffsets> directOffsetsBySegment(List<TobogganTrackPayload.SegmentCurve> curves) {
        Map<SegmentKey, DirectOffsets> result = new HashMap<>(Math.max(4, curves.size() * 2));
        for (TobogganTrackPayload.SegmentCurve curve : curves) {
            result.putIfAbsent(
                    new SegmentKey(curve.from(), curve.to()),
                    new DirectOffsets(curve.startOffset(), curve.endOffset())
            );
            result.putIfAbsent(
                    new SegmentKey(curve.to(), curve.from()),
                    new DirectOffsets(curve.endOffset(), curve.startOffset())
            );
        }
        return result;
    }

    /**
     * Ordered pair of packed anchor values; order matters, and the reverse pair is stored
     * separately.
     */
    private record SegmentKey(long from, long to) {
    }

    /**
     * Straight-line sampling that includes both ends, so it returns samples + 1 points. Example:
     * length 10, budget 100 gives spacing 0.25 and 40 samples; length 1000, budget 100 gives
     * spacing 10 and 100 samples. Zero length still yields two identical points.
     */
    private static List<Vec3> sampleLine(Vec3 start, Vec3 end, int sampleBudget) {
        double length = start.distanceTo(end);
        int budget = Math.max(1, Math.min(MAX_SAMPLES, sampleBudget));
        double spacing = Math.max(SAMPLE_SPACING, length / budget);
        int samples = Math.max(1, Math.min(budget, (int) Math.ceil(length / spacing)));
        List<Vec3> points = new ArrayList<>(samples + 1);
        for (int index = 0; index <= samples; index++) {
            points.add(start.lerp(end, (double) index / samples));
        }
        return List.copyOf(points);
    }

    /**
     * Barry-Goldman pyramid over knots spaced by the square root of the chord, the centripetal
     * form. amount maps onto [t1, t2], so 0 returns p1 and 1 returns p2. The outer points only
     * shape the curve between them.
     */
    private static Vec3 centripetalCatmullRom(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, double amount) {
        double t0 = 0.0D;
        double t1 = t0 + knotDistance(p0, p1);
        double t2 = t1 + knotDistance(p1, p2);
        double t3 = t2 + knotDistance(p2, p3);
        double t = t1 + (t2 - t1) * amount;

        Vec3 a1 = interpolate(p0, p1, t0, t1, t);
        Vec3 a2 = interpolate(p1, p2, t1, t2, t);
        Vec3 a3 = interpolate(p2, p3, t2, t3, t);
        Vec3 b1 = interpolate(a1, a2, t0, t2, t);
        Vec3 b2 = interpolate(a2, a3, t1, t3, t);
        return interpolate(b1, b2, t1, t2, t);
    }

    /**
     * Linear blend by parameter that extrapolates when time is outside the span. A near-zero span
     * returns first, to avoid dividing by zero.
     */
    private static Vec3 interpolate(Vec3 first, Vec3 second, double firstTime, double secondTime, double time) {
        double span = secondTime - firstTime;
        if (span < 1.0e-9D) {
            return first;
        }
        return first.scale((secondTime - time) / span).add(second.scale((time - firstTime) / span));
    }

    /**
     * The square root of the distance gives centripetal knot spacing. The floor keeps repeated
     * anchors from producing a zero interval.
     */
    private static double knotDistance(Vec3 first, Vec3 second) {
        return Math.max(Math.sqrt(first.distanceTo(second)), MIN_KNOT_SPACING);
    }
}
