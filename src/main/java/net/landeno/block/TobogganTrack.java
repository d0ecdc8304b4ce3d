/*
 * Turns stored toboggan track chains into sampled paths and finds the track point a player is
 * aiming at. create converts packed anchor positions into points just above block centres and
 * samples a spline through them, applying any per-segment curves. It then accumulates arc lengths
 * and builds frames, returning null when the result is too short to use. findLookTarget and
 * findTargetAtAnchor rebuild every chain from the saved-data snapshot on each call and pick the
 * nearest point by projecting onto segments. TrackPath answers queries by distance along the
 * track, wrapping that distance on closed loops and clamping it on open tracks.
 */
package net.landeno.block;

import java.util.List;
import java.util.UUID;

import net.landeno.network.TobogganTrackPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class TobogganTrack {
    /**
     * The view line is cut off 8 blocks from the eye, so only track near that stretch can be hit.
     */
    private static final double RAY_LENGTH = 8.0;
    /**
     * The largest allowed gap between the track and the view line. It is compared in squared form.
     */
    private static final double HIT_RADIUS = 1.0;
    /**
     * The number of sample points handed to the spline sampler for each track.
     */
    private static final int SAMPLE_BUDGET = 2048;

    private TobogganTrack() {
    }

    public static TrackPath create(final UUID id, final List<Long> packedAnchors) {
        // Builds an open track with no curve data.
        return create(id, packedAnchors, false);
    }

    public static TrackPath create(final UUID id, final List<Long> packedAnchors, final boolean closed) {
        return create(id, packedAnchors, closed, List.of());
    }

    public static TrackPath create(final UUID id, final List<Long> packedAnchors, final boolean closed,
                                   final List<TobogganTrackPayload.SegmentCurve> curves) {
        final List<Vec3> anchors = packedAnchors.stream().map(BlockPos::of).map(TobogganTrack::pointAt).toList();
        // An open track needs two anchors and a closed loop needs three. For example, two anchors
        // with closed set give null.
        if (anchors.size() < 2 || (closed && anchors.size() < 3)) {
            return null;
        }
        final List<Vec3> points = TobogganTrackSpline.sampleWithCurves(
                anchors, packedAnchors, closed, curves, SAMPLE_BUDGET);
        if (points.size() < 2) {
            return null;
        }
        // distances[i] is the arc length from the first sample to sample i. For example, samples
        // (0,0,0), (3,0,0) and (3,4,0) give 0, 3 and 7.
        final double[] distances = new double[points.size()];
        for (int index = 1; index < points.size(); index++) {
            distances[index] = distances[index - 1] + points.get(index - 1).distanceTo(points.get(index));
        }
        // A path of near-zero total length, such as one whose anchors all share one spot, gives
        // null. This keeps normalizeDistance from dividing by a zero length.
        return distances[distances.length - 1] > 1.0e-6 ? new TrackPath(
                id,
                List.copyOf(packedAnchors),
                points,
                distances,
                TobogganTrackSpline.buildFrames(points),
                closed,
                curves) : null;
    }

    /**
     * Returns the track point the player is looking at, or null when no track lies within
     * HIT_RADIUS of the view line or a block hides the chosen point.
     */
    public static TrackTarget findLookTarget(final ServerLevel level, final Player player) {
        final Vec3 rayStart = player.getEyePosition();
        final Vec3 rayDirection = player.getViewVector(1.0F).normalize();
        TrackTarget nearest = null;
        double nearestAlongRay = Double.POSITIVE_INFINITY;
        double nearestGapSqr = Double.POSITIVE_INFINITY;
        final double maximumGapSqr = HIT_RADIUS * HIT_RADIUS;
        for (final TobogganTrackPayload.TrackChain chain : TobogganTrackSavedData.get(level).snapshot()) {
            // Every chain is rebuilt on each call, so the cost grows with the total sample count
            // of all tracks.
            final TrackPath path = create(chain.id(), chain.points(), chain.closed(), chain.curves());
            if (path == null) {
                continue;
            }
            for (int index = 0; index + 1 < path.points().size(); index++) {
                final Vec3 trackStart = path.points().get(index);
                final Vec3 trackEnd = path.points().get(index + 1);
                final ClosestPoints closest = closestPoints(
                        trackStart,
                        trackEnd,
                        rayStart,
                        rayStart.add(rayDirection.scale(RAY_LENGTH)));
                final double alongRay = rayStart.distanceTo(closest.rayPoint());
                final double gapSqr = closest.trackPoint().distanceToSqr(closest.rayPoint());
                if (gapSqr > maximumGapSqr) {
                    continue;
                }
                // Keeps the hit that is nearest along the view line. A tie within 1e-8 goes to the
                // smaller gap, so where two tracks cross, the one closer to the line wins.
                if (alongRay > nearestAlongRay
                        || (Math.abs(alongRay - nearestAlongRay) < 1.0e-8 && gapSqr >= nearestGapSqr)) {
                    continue;
                }
                nearestAlongRay = alongRay;
                nearestGapSqr = gapSqr;
                // Arc length at the segment start plus the covered fraction of the segment. For
                // example, distanceAt 5, a segment length of 2 and an amount of 0.25 give 5.5.
                final double pathDistance = path.distanceAt(index)
                        + trackStart.distanceTo(trackEnd) * closest.trackAmount();
                nearest = new TrackTarget(path, pathDistance, closest.trackPoint());
            }
        }
        if (nearest != null) {
            // Reject the target when a block sits between the eye and the track
            final Vec3 rayEnd = rayStart.add(rayDirection.scale(rayStart.distanceTo(nearest.position())));
            final BlockHitResult obstruction = level.clip(new ClipContext(
                    rayStart,
                    rayEnd,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    player));
            // A block hides the target only if it is closer by more than 0.04 in squared distance.
            // For example, with a target 4 away (16), a hit at 3.99 (15.92) rejects it, while a
            // hit at 3.996 (15.97) does not.
            if (obstruction.getType() != HitResult.Type.MISS
                    && obstruction.getLocation().distanceToSqr(rayStart)
                    < nearest.position().distanceToSqr(rayStart) - 0.04) {
                return null;
            }
        }
        return nearest;
    }

    /**
     * Returns the point closest to the clicked anchor's lifted centre, searching only chains that
     * list that anchor and accepting only points under 1.5 blocks away. Returns null when none
     * qualify.
     */
    public static TrackTarget findTargetAtAnchor(final ServerLevel level, final BlockPos clickedPos) {
        final long clickedAnchor = clickedPos.asLong();
        // Uses the same 0.52 lift as pointAt gives each anchor.
        final Vec3 anchorPoint = Vec3.atCenterOf(clickedPos).add(0.0, 0.52, 0.0);
        TrackTarget nearest = null;
        double nearestDistanceSqr = 1.5 * 1.5;
        for (final TobogganTrackPayload.TrackChain chain : TobogganTrackSavedData.get(level).snapshot()) {
            if (!chain.points().contains(clickedAnchor)) {
                continue;
            }
            final TrackPath path = create(chain.id(), chain.points(), chain.closed(), chain.curves());
            if (path == null) {
                continue;
            }
            for (int index = 0; index + 1 < path.points().size(); index++) {
                final Vec3 start = path.points().get(index);
                final Vec3 segment = path.points().get(index + 1).subtract(start);
                final double segmentLengthSqr = segment.lengthSqr();
                // Projects the anchor onto the segment and clamps the result to the segment's
                // ends. A segment of near-zero length uses its start point.
                final double amount = segmentLengthSqr < 1.0e-9 ? 0.0
                        : clamp(anchorPoint.subtract(start).dot(segment) / segmentLengthSqr);
                final Vec3 point = start.add(segment.scale(amount));
                final double distanceSqr = point.distanceToSqr(anchorPoint);
                if (distanceSqr >= nearestDistanceSqr) {
                    continue;
                }
                nearestDistanceSqr = distanceSqr;
                final double pathDistance = path.distanceAt(index) + Math.sqrt(segmentLengthSqr) * amount;
                nearest = new TrackTarget(path, pathDistance, point);
            }
        }
        return nearest;
    }

    // Closest points between the track segment and the ray segment
    private static ClosestPoints closestPoints(final Vec3 trackStart, final Vec3 trackEnd,
                                               final Vec3 rayStart, final Vec3 rayEnd) {
        final Vec3 trackDirection = trackEnd.subtract(trackStart);
        final Vec3 rayDirection = rayEnd.subtract(rayStart);
        final Vec3 offset = trackStart.subtract(rayStart);
        final double trackLengthSqr = trackDirection.lengthSqr();
        final double rayLengthSqr = rayDirection.lengthSqr();
        final double directionDot = trackDirection.dot(rayDirection);
        final double trackOffsetDot = trackDirection.dot(offset);
        final double rayOffsetDot = rayDirection.dot(offset);
        // The denominator is near zero when the track and the ray are parallel, where the two-line
        // solution has no unique answer.
        final double denominator = trackLengthSqr * rayLengthSqr - directionDot * directionDot;
        // In the parallel case, the ray start is projected onto the track. Otherwise, the
        // unclamped closest point of the two infinite lines is clamped onto the track segment.
        double trackAmount = trackLengthSqr < 1.0e-9 ? 0.0
                : denominator < 1.0e-9 ? clamp(-trackOffsetDot / trackLengthSqr)
                : clamp((directionDot * rayOffsetDot - trackOffsetDot * rayLengthSqr) / denominator);
        // rayAmount is solved from the clamped trackAmount, and trackAmount is then solved again
        // from the clamped rayAmount. When a clamp moves a point to a segment end, the matching
        // nearest point on the other segment is still found.
        double rayAmount = rayLengthSqr < 1.0e-9 ? 0.0 : clamp((directionDot * trackAmount + rayOffsetDot) / rayLengthSqr);
        trackAmount = trackLengthSqr < 1.0e-9 ? 0.0 : clamp((directionDot * rayAmount - trackOffsetDot) / trackLengthSqr);
        final Vec3 trackPoint = trackStart.add(trackDirection.scale(trackAmount));
        final Vec3 rayPoint = rayStart.add(rayDirection.scale(rayAmount));
        return new ClosestPoints(trackAmount, trackPoint, rayPoint);
    }

    /**
     * An immutable sampled track, in which points and distances share indices. create guarantees
     * at least two samples and a positive total length.
     */
    public record TrackPath(UUID id, List<Long> packedAnchors, List<Vec3> points, double[] distances,
                            List<TobogganTrackSpline.TrackFrame> frames,
                            boolean closed, List<TobogganTrackPayload.SegmentCurve> curves) {
        public TrackPath {
            packedAnchors = List.copyOf(packedAnchors);
            points = List.copyOf(points);
            frames = List.copyOf(frames);
            curves = List.copyOf(curves);
            // The array is cloned here and in its accessor, so no caller can change the stored
            // lengths.
            distances = distances.clone();
        }

        public double[] distances() {
            return distances.clone();
        }

        public double length() {
            return distances[distances.length - 1];
        }

        public double distanceAt(final int pointIndex) {
            return distances[pointIndex];
        }

        /**
         * Finds the segment by binary search, then interpolates linearly inside it using the
         * wrapped or clamped distance. For example, distances 0, 3 and 7 with a distance of 5 give
         * segment 1 and an amount of 0.5.
         */
        public Vec3 pointAt(final double distance) {
            final int segment = segmentAt(distance);
            final double segmentLength = distances[segment + 1] - distances[segment];
            final double adjustedDistance = normalizeDistance(distance);
            final double amount = segmentLength < 1.0e-9 ? 0.0
                    : (adjustedDistance - distances[segment]) / segmentLength;
            return points.get(segment).lerp(points.get(segment + 1), amount);
        }

        public Vec3 tangentAt(final double distance) {
            // Takes a central difference over up to 0.3 blocks, or over 1% of a shorter track, so
            // a 10-block track uses 0.1. Offsets past the ends clamp on open tracks and wrap on
            // loops.
            final double sampleRadius = Math.min(0.3, length() * 0.01);
            final Vec3 tangent = pointAt(distance + sampleRadius).subtract(pointAt(distance - sampleRadius));
            // Falls back to +Z when both samples coincide.
            return tangent.lengthSqr() < 1.0e-9 ? new Vec3(0.0, 0.0, 1.0) : tangent.normalize();
        }

        public Vec3 upAt(final double distance) {
            if (frames.isEmpty()) {
                return new Vec3(0.0, 1.0, 0.0);
            }
            final int segment = segmentAt(distance);
            final double segmentLength = distances[segment + 1] - distances[segment];
            final double adjustedDistance = normalizeDistance(distance);
            final double amount = segmentLength < 1.0e-9 ? 0.0
                    : (adjustedDistance - distances[segment]) / segmentLength;
            final Vec3 tangent = tangentAt(distance);
            Vec3 side = frames.get(segment).side().lerp(frames.get(segment + 1).side(), amount);
            // Removes the tangent component from the interpolated side vector, leaving it
            // perpendicular to the tangent.
            side = side.subtract(tangent.scale(side.dot(tangent)));
            if (side.lengthSqr() < 1.0e-8) {
                // If the side vector vanishes, it is rebuilt from world up. Near-vertical tangents
                // use world X instead, because crossing them with up would give almost nothing.
                side = Math.abs(tangent.y) < 0.9
                        ? tangent.cross(new Vec3(0.0, 1.0, 0.0)).normalize()
                        : tangent.cross(new Vec3(1.0, 0.0, 0.0)).normalize();
            } else {
                side = side.normalize();
            }
            // For example, a +Z tangent with the fallback side of -X gives an up vector of +Y.
            return side.cross(tangent).normalize();
        }

        /**
         * Returns the arc length of the nearest point across all segments. The scan is linear, and
         * on a tie the first minimum wins.
         */
        public double closestDistanceTo(final Vec3 position) {
            double nearestDistanceSqr = Double.POSITIVE_INFINITY;
            double nearestPathDistance = 0.0;
            for (int index = 0; index + 1 < points.size(); index++) {
                final Vec3 start = points.get(index);
                final Vec3 segment = points.get(index + 1).subtract(start);
                final double segmentLengthSqr = segment.lengthSqr();
                final double amount = segmentLengthSqr < 1.0e-9 ? 0.0
                        : clamp(position.subtract(start).dot(segment) / segmentLengthSqr);
                final Vec3 closestPoint = start.add(segment.scale(amount));
                final double distanceSqr = position.distanceToSqr(closestPoint);
                if (distanceSqr < nearestDistanceSqr) {
                    nearestDistanceSqr = distanceSqr;
                    nearestPathDistance = distances[index] + Math.sqrt(segmentLengthSqr) * amount;
                }
            }
            return nearestPathDistance;
        }

        public int anchorIndex(final long anchor) {
            // Returns -1 when the anchor is not on this track, and the first index when the anchor
            // repeats.
            return packedAnchors.indexOf(anchor);
        }

        public double distanceAtAnchor(final long anchor) {
            // Projects the anchor's lifted centre onto the path instead of using the anchor's
            // index.
            return closestDistanceTo(TobogganTrack.pointAt(BlockPos.of(anchor)));
        }

        /**
         * Keeps distances[low] no greater than the target while narrowing toward the segment that
         * holds it. For example, distances 0, 3 and 7 with a target of 3 give segment 1.
         */
        private int segmentAt(final double distance) {
            final double target = normalizeDistance(distance);
            int low = 0;
            int high = distances.length - 1;
            while (low + 1 < high) {
                final int middle = (low + high) >>> 1;
                if (distances[middle] <= target) {
                    low = middle;
                } else {
                    high = middle;
                }
            }
            return Math.min(low, distances.length - 2);
        }

        private double normalizeDistance(final double distance) {
            if (!closed) {
                return clamp(distance, 0.0, length());
            }
            // Loops wrap in both directions. With a length of 10, a distance of 12 gives 2 and -3
            // gives 7.
            final double wrapped = distance % length();
            return wrapped < 0.0 ? wrapped + length() : wrapped;
        }
    }

    private record ClosestPoints(double trackAmount, Vec3 trackPoint, Vec3 rayPoint) {
    }

    public record TrackTarget(TrackPath path, double distance, Vec3 position) {
        public Vec3 tangent() {
            return path.tangentAt(distance);
        }

        public Direction horizontalFacing() {
            final Vec3 tangent = tangent();
            // Picks the larger horizontal component, and ties go to the Z axis. For example, a
            // tangent of (0.5, 0, 0.5) faces south.
            if (Math.abs(tangent.x) > Math.abs(tangent.z)) {
                return tangent.x >= 0.0 ? Direction.EAST : Direction.WEST;
            }
            return tangent.z >= 0.0 ? Direction.SOUTH : Direction.NORTH;
        }
    }

    private static double clamp(final double value) {
        return clamp(value, 0.0, 1.0);
    }

    private static double clamp(final double value, final double minimum, final double maximum) {
        return Math.clamp(value, minimum, maximum);
    }

    private static Vec3 pointAt(final BlockPos pos) {
        // Places each anchor 0.52 above the block centre, which is 0.02 above the block's top
        // face.
        return Vec3.atCenterOf(pos).add(0.0, 0.52, 0.0);
    }
}
