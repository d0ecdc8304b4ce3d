/*
 * Joins two cableway routes into one closed loop of straight parts. It cuts out the stretch of
 * each route that runs round its transfer wheel and splices the remaining stretches together with
 * curved bridges. create looks up or builds a loop. build finds both cuts, picks the second
 * route's side and joining order with the shortest bridges, and appends the parts in travel order.
 * Cumulative part lengths let every query turn a wrapped loop distance into a part by binary
 * search, and further queries map between loop distances, bridge points and positions on the
 * original routes.
 */
package net.landeno.block;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class LinkedCablewayTrack {
    /**
     * Sampling step, in route distance, used when scanning a route for the transfer wheel's curve;
     * a route of length 10 is checked at 201 points.
     */
    private static final double SCAN_STEP = 0.05;
    /**
     * Length of each straight part laid along a route remainder; the last part of a stretch may be
     * shorter.
     */
    private static final double PATH_STEP = 0.2;
    /**
     * Target spacing of bridge samples along the chord; bridgePoints always uses at least two
     * segments.
     */
    private static final double BRIDGE_STEP = 0.4;
    /**
     * Bézier handle length as a fraction of the bridge chord, so a 2-block gap gets handles 0.8
     * long.
     */
    private static final double BRIDGE_HANDLE = 0.4;

    /**
     * Routes and sides the loop was built from; locationOnPart tells the routes apart by comparing
     * with firstRoute.
     */
    private final Route firstRoute, secondRoute;
    private final int firstSide, secondSide;
    /**
     * Straight parts in travel order; a part with a null route is a bridge, and others keep their
     * local distances on their route.
     */
    private final List<Part> parts;
    /**
     * Entry i is the loop distance where part i starts, and the last entry is the full length, so
     * parts of lengths 1, 2 and 3 give 0, 1, 3, 6.
     */
    private final double[] cumulativeLengths;
    private final double length;
    private final BlockPos firstTransfer, secondTransfer;

    private LinkedCablewayTrack(Route firstRoute, Route secondRoute,
                                int firstSide, int secondSide, List<Part> parts,
                                BlockPos firstTransfer, BlockPos secondTransfer) {
        this.firstRoute = firstRoute; this.secondRoute = secondRoute;
        this.firstSide = firstSide; this.secondSide = secondSide;
        // build only passes a non-empty list whose parts are each longer than 1e-5, so length is
        // positive, which the modulo in partAt needs.
        this.parts = List.copyOf(parts);
        this.firstTransfer = firstTransfer.immutable();
        this.secondTransfer = secondTransfer.immutable();
        this.cumulativeLengths = new double[parts.size() + 1];
        for (int index = 0; index < parts.size(); index++)
            cumulativeLengths[index + 1] = cumulativeLengths[index] + parts.get(index).length();
        this.length = cumulativeLengths[parts.size()];
    }

    /**
     * Built loops are reused for half a second and at most 16 are kept; the map keeps insertion
     * order, so the oldest inserted key is dropped first.
     */
    private static final long CACHE_MILLIS = 500L;
    private static final int CACHE_SIZE = 16;
    private static final Map<CacheKey, CacheEntry> CACHE = new LinkedHashMap<>();

    /**
     * Equality relies on record equality of the routes and positions; the second side is absent
     * because build chooses it.
     */
    private record CacheKey(Route firstRoute, BlockPos firstTransfer,
                            Route secondRoute, BlockPos secondTransfer,
                            int firstSide) {
    }

    private record CacheEntry(LinkedCablewayTrack track, long createdMillis) {
    }

    /**
     * Returns a loop built for equal arguments less than 500 ms ago, otherwise builds one. The
     * result is null when a cut is missing or no parts were produced, and that null is cached as
     * well.
     */
    public static LinkedCablewayTrack create(Route first, BlockPos firstTransfer,
                                             Route second, BlockPos secondTransfer,
                                             int firstSide) {
        CacheKey key = new CacheKey(first, firstTransfer.immutable(),
                second, secondTransfer.immutable(), firstSide);
        long now = System.currentTimeMillis();
        synchronized (CACHE) {
            CacheEntry entry = CACHE.get(key);
            if (entry != null && now - entry.createdMillis < CACHE_MILLIS)
                return entry.track;
        }
        // Building runs outside the lock, so two threads may build the same key at once; the later
        // put simply replaces the earlier entry, stamped with the time read before building.
        LinkedCablewayTrack track = build(first, firstTransfer,
                second, secondTransfer, firstSide);
        synchronized (CACHE) {
            CACHE.put(key, new CacheEntry(track, now));
            // Re-putting an existing key keeps its old position, so eviction follows first
            // insertion, not last use.
            if (CACHE.size() > CACHE_SIZE) CACHE.remove(CACHE.keySet().iterator().next());
        }
        return track;
    }

    private static LinkedCablewayTrack build(Route first, BlockPos firstTransfer,
                                             Route second, BlockPos secondTransfer,
                                             int firstSide) {
        // The first route's side is fixed; only the second route's side is searched.
        Cut firstCut = findCut(first, firstTransfer, firstSide);
        if (firstCut == null) return null;
        Candidate selected = null;
        // Both sides of the second route are tried; a later candidate replaces an earlier one only
        // when strictly shorter, so a tie keeps the same-side choice.
        for (int secondSide : new int[]{firstSide, -firstSide}) {
            Cut secondCut = findCut(second, secondTransfer, secondSide);
            if (secondCut == null) continue;
            /* Compare the direct and the crossed way of joining the two cuts;
             * on a tie the crossed one is taken. */
            double direct = bridgeLength(firstCut.startPoint, firstCut.startTangent,
                    secondCut.endPoint, secondCut.endTangent)
                    + bridgeLength(secondCut.startPoint, secondCut.startTangent,
                    firstCut.endPoint, firstCut.endTangent);
            // The crossed way runs the second route backwards, so its tangents are negated to
            // point along the loop's travel.
            double crossed = bridgeLength(firstCut.startPoint, firstCut.startTangent,
                    secondCut.startPoint, secondCut.startTangent.scale(-1))
                    + bridgeLength(secondCut.endPoint, secondCut.endTangent.scale(-1),
                    firstCut.endPoint, firstCut.endTangent);
            /* Penalise a choice whose two bridges cross in the horizontal plane. */
            if (bridgesIntersect(firstCut.startPoint, secondCut.endPoint,
                    secondCut.startPoint, firstCut.endPoint))
                direct += 1_000;
            if (bridgesIntersect(firstCut.startPoint, secondCut.startPoint,
                    secondCut.endPoint, firstCut.endPoint))
                crossed += 1_000;
            // Example: direct 12.0 and crossed 12.0 pick the crossed way; if the crossed bridges
            // intersect, crossed becomes 1012.0 and the direct way wins.
            Candidate candidate = crossed <= direct
                    ? new Candidate(secondSide, secondCut, crossed, true)
                    : new Candidate(secondSide, secondCut, direct, false);
            if (selected == null || candidate.connectionLength < selected.connectionLength)
                selected = candidate;
        }
        if (selected == null) return null;

        List<Part> parts = new ArrayList<>();
        // findCut only returns cuts that end after they start, so passing the cut end as beginning
        // makes the remainder wrap from the cut end through the route's end and zero back to the
        // cut start.
        appendRouteRemainder(parts, first, firstSide, firstCut.endDistance, firstCut.startDistance);
        // Parts are appended in travel order, so consecutive parts share endpoints and the last
        // bridge closes the loop at the first part's start.
        if (selected.crossed) {
            appendBridge(parts, firstCut.startPoint, firstCut.startTangent,
                    selected.cut.startPoint, selected.cut.startTangent.scale(-1));
            // Walks backwards from the second cut's start round to its end.
            appendRouteRemainderReverse(parts, second, selected.side,
                    selected.cut.startDistance, selected.cut.endDistance);
            appendBridge(parts, selected.cut.endPoint, selected.cut.endTangent.scale(-1),
                    firstCut.endPoint, firstCut.endTangent);
        } else {
            appendBridge(parts, firstCut.startPoint, firstCut.startTangent,
                    selected.cut.endPoint, selected.cut.endTangent);
            appendRouteRemainder(parts, second, selected.side,
                    selected.cut.endDistance, selected.cut.startDistance);
            appendBridge(parts, selected.cut.startPoint, selected.cut.startTangent,
                    firstCut.endPoint, firstCut.endTangent);
        }
        return parts.isEmpty() ? null : new LinkedCablewayTrack(first, second,
                firstSide, selected.side, parts, firstTransfer, secondTransfer);
    }

    public boolean matches(Route first, BlockPos firstWheel,
                           Route second, BlockPos secondWheel, int side) {
        return this.firstRoute.equals(first) && this.secondRoute.equals(second)
                && firstTransfer.equals(firstWheel) && secondTransfer.equals(secondWheel)
                && firstSide == side;
    }

    public double length() {
        return length;
    }

    public Vec3 pointAt(double distance) {
        PartAt location = partAt(distance);
        return location.part.pointAt(location.partDistance);
    }

    /**
     * Projects the query onto each bridge segment, clamped to its ends, and scores by squared
     * distance; the result is null when the loop has no bridge parts.
     */
    public BridgeHit nearestBridgePoint(Vec3 queryPosition) {
        BridgeHit nearest = null;
        for (int index = 0; index < parts.size(); index++) {
            Part part = parts.get(index);
            if (part.route != null) continue;
            Vec3 direction = part.end.subtract(part.start);
            double lengthSquared = direction.lengthSqr();
            double fraction = lengthSquared < 1.0e-10 ? 0.0
                    : Math.clamp(queryPosition.subtract(part.start).dot(direction)
                    / lengthSquared, 0.0, 1.0);
            // Example: a segment from (0,0,0) to (2,0,0) and a query at (3,1,0) give fraction 1.5,
            // clamped to 1, so the point is the segment end.
            Vec3 point = part.start.add(direction.scale(fraction));
            double score = point.distanceToSqr(queryPosition);
            if (nearest == null || score < nearest.score)
                nearest = new BridgeHit(
                        cumulativeLengths[index] + part.length() * fraction, point, score);
        }
        return nearest;
    }

    /** Sampled bridge point closest to a ray, within the given maximum distance from it. */
    public BridgeHit nearestBridgePointToRay(Vec3 eye, Vec3 direction, double maximumDistance) {
        BridgeHit nearest = null;
        for (int partIndex = 0; partIndex < parts.size(); partIndex++) {
            Part part = parts.get(partIndex);
            if (part.route != null) continue;
            int samples = Math.max(1, (int) Math.ceil(part.length() / 0.25D));
            for (int sample = 0; sample <= samples; sample++) {
                double partFraction = sample / (double) samples;
                Vec3 point = part.start.lerp(part.end, partFraction);
                double along = point.subtract(eye).dot(direction);
                if (along <= 0.0D) continue;
                // The foot of the perpendicular is eye plus direction times along only when
                // direction has unit length.
                double rayDistance = point.distanceTo(eye.add(direction.scale(along)));
                // Strict comparisons keep the earlier sample on ties, such as the shared end of
                // two adjacent bridge parts.
                if (!(rayDistance < maximumDistance && (nearest == null || rayDistance < nearest.score)))
                    continue;
                nearest = new BridgeHit(cumulativeLengths[partIndex] + part.length()
                        * partFraction, point, rayDistance);
            }
        }
        return nearest;
    }

    /** Distance on the first route of the nearest part that belongs to it. */
    public double firstRouteDistanceNear(double searchStart) {
        PartAt startPart = partAt(searchStart);
        int step = 0;
        while (step <= parts.size()) {
            // floorMod wraps negative indexes round to the loop's tail, because the loop is
            // closed.
            Part behind = parts.get(Math.floorMod(startPart.index - step, parts.size()));
            if (firstRoute.equals(behind.route)) return behind.localEnd;
            Part ahead = parts.get((startPart.index + step) % parts.size());
            if (firstRoute.equals(ahead.route)) return ahead.localStart;
            step++;
        }
        return 0.0D;
    }

    public Vec3 tangentAt(double distance) {
        // Central difference over a small step: a loop of length 100 uses 0.05 on each side.
        // pointAt wraps distances, so this also works near zero and near the full length.
        double step = Math.min(0.1D, length * 0.0005D);
        Vec3 before = pointAt(distance - step);
        Vec3 after = pointAt(distance + step);
        Vec3 tangent = after.subtract(before);
        return tangent.lengthSqr() < 1.0e-8D ? new Vec3(0, 0, 1) : tangent.normalize();
    }

    /**
     * Maps a loop distance to a route position. On a bridge, at equal offset the route part behind
     * wins over the one ahead, giving the end of the part behind or the start of the part ahead.
     */
    public Location locationAt(double distance) {
        PartAt current = partAt(distance);
        if (current.part.route == null) {
            /* On a bridge, use the nearest neighbouring part that lies on a route. */
            for (int offset = 1; offset <= parts.size(); offset++) {
                Part behind = parts.get(Math.floorMod(current.index - offset, parts.size()));
                if (behind.route != null) return locationOnPart(behind, behind.length());
                Part ahead = parts.get((current.index + offset) % parts.size());
                if (ahead.route != null) return locationOnPart(ahead, 0.0);
            }
            return Location.BRIDGE;
        }
        return locationOnPart(current.part, current.partDistance);
    }

    /**
     * Interpolates the part's local distances linearly; on a reversed stretch localStart exceeds
     * localEnd and may exceed the route length. When both routes are equal, firstSide is always
     * reported.
     */
    private Location locationOnPart(Part part, double partDistance) {
        if (part.route == null) return Location.BRIDGE;
        double routeDistance = part.localStart
                + (part.localEnd - part.localStart) * partDistance / part.length();
        return new Location(part.route,
                part.route.equals(firstRoute) ? firstSide : secondSide, routeDistance);
    }

    /** Distance on this linked loop closest to the given distance on a route side. */
    public double distanceFor(Route route, int routeSide, double routeDistance) {
        double bestDistance = 0.0D;
        double bestDifference = Double.MAX_VALUE;
        double accumulated = 0.0D;
        for (Part part : parts) {
            if (route.equals(part.route)
                    && (route.equals(firstRoute) ? firstSide : secondSide) == routeSide) {
                double difference = cyclicDifference(part.localStart,
                        routeDistance, route.length);
                if (difference < bestDifference) {
                    bestDifference = difference;
                    bestDistance = accumulated;
                }
                difference = cyclicDifference(part.localEnd, routeDistance, route.length);
                if (difference < bestDifference) {
                    bestDifference = difference;
                    bestDistance = accumulated + part.length();
                }
            }
            accumulated += part.length();
        }
        return bestDistance;
    }

    /**
     * Wraps the distance into [0, length), then binary-searches for the first part whose end lies
     * beyond it. With cumulative lengths 0, 1, 3, 6, distance 7 wraps to 1 and lands at the start
     * of part 1, and distance -1 wraps to 5 inside part 2.
     */
    private PartAt partAt(double distance) {
        double wrapped = distance % length;
        if (wrapped < 0.0D) wrapped += length;
        int low = 0, high = parts.size();
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (cumulativeLengths[middle + 1] <= wrapped) low = middle + 1;
            else high = middle;
        }
        // The clamp covers rounding where wrapped is not below the last cumulative entry.
        int index = Math.min(low, parts.size() - 1);
        return new PartAt(parts.get(index), wrapped - cumulativeLengths[index], index);
    }

    /**
     * Scans the route for the first run of samples where the given side lies on the transfer
     * wheel's curve. The cut begins one sample before that run and ends at the first sample after
     * it. A run lasting to the end is closed at the route length, and null means the curve was
     * never touched.
     */
    private static Cut findCut(Route route, BlockPos wheel, int side) {
        double beginning = 0.0D, end = 0.0D;
        boolean active = false;
        double previous = 0.0D;
        int samples = Math.max(1, (int) Math.ceil(route.length / SCAN_STEP));
        for (int index = 0; index <= samples; index++) {
            double current = route.length * index / samples;
            GondolaTrack.StationLocation location = route.stationLocation(side, current);
            // A location on neither wheel maps to null, which never equals the transfer wheel.
            BlockPos touchedWheel = location.wheel() == GondolaTrack.StationLocation.FIRST_WHEEL ? route.first
                    : location.wheel() == GondolaTrack.StationLocation.SECOND_WHEEL ? route.second : null;
            boolean touchesTransferWheel = location.onWheelCurve()
                    && wheel.equals(touchedWheel);
            if (touchesTransferWheel && !active) {
                beginning = previous;
                active = true;
            } else if (!touchesTransferWheel && active) {
                end = current;
                // Only the first run counts; later runs on the same wheel are ignored.
                break;
            }
            previous = current;
        }
        if (active && end <= beginning) end = route.length;
        if (end <= beginning) return null;
        // Tangents are normalised, or zero when degenerate; bridgePoints replaces a zero tangent
        // with the chord direction.
        return new Cut(beginning, end, route.pointAt(beginning, side),
                route.pointAt(end, side),
                unit(route.tangentAt(beginning, side)),
                unit(route.tangentAt(end, side)));
    }

    /**
     * Appends parts of at most PATH_STEP from beginning to end. When end is smaller, the stretch
     * wraps past the route's end to zero: on length 10, from 8 to 2 walks 8 to 10, then 0 to 2.
     */
    private static void appendRouteRemainder(List<Part> parts, Route route, int side,
                                             double beginning, double end) {
        for (double position = beginning; position < end; position = Math.min(
                position + PATH_STEP, end)) {
            double nextPosition = Math.min(position + PATH_STEP, end);
            append(parts, new Part(route.pointAt(position, side),
                    route.pointAt(nextPosition, side), route, position, nextPosition));
        }
        if (end < beginning) {
            for (double position = beginning; position < route.length; position = Math.min(
                    position + PATH_STEP, route.length))
                append(parts, new Part(route.pointAt(position, side),
                        route.pointAt(Math.min(position + PATH_STEP,
                                route.length), side), route, position,
                        Math.min(position + PATH_STEP, route.length)));
            for (double position = 0; position < end; position = Math.min(
                    position + PATH_STEP, end))
                append(parts, new Part(route.pointAt(position, side),
                        route.pointAt(Math.min(position + PATH_STEP, end), side),
                        route, position, Math.min(position + PATH_STEP, end)));
        }
    }

    /**
     * Walks downwards from beginning to end. If beginning is smaller, it is first shifted up by
     * the route length: on length 10, from 2 to 8 walks 12 down to 8. Parts keep these shifted
     * local distances.
     */
    private static void appendRouteRemainderReverse(List<Part> parts, Route route,
                                                    int side, double beginning, double end) {
        double position = beginning;
        if (position < end) position += route.length;
        while (position > end) {
            double next = Math.max(position - PATH_STEP, end);
            append(parts, new Part(route.pointAt(position, side),
                    route.pointAt(next, side), route, position, next));
            position = next;
        }
    }

    /**
     * Bridge parts carry a null route and zero local distances, which is how the queries tell them
     * apart.
     */
    private static void appendBridge(List<Part> parts, Vec3 start, Vec3 startTangent,
                                     Vec3 end, Vec3 endTangent) {
        List<Vec3> points = bridgePoints(start, startTangent, end, endTangent);
        for (int index = 0; index + 1 < points.size(); index++)
            append(parts, new Part(points.get(index), points.get(index + 1), null, 0.0, 0.0));
    }

    /** Do two horizontal bridge projections cross strictly? */
    private static boolean bridgesIntersect(Vec3 firstStart, Vec3 firstEnd,
                                            Vec3 secondStart, Vec3 secondEnd) {
        // Each sign tells which side of one segment an endpoint of the other lies on; both pairs
        // need strictly opposite signs, so touching or collinear segments do not count.
        double first = side(secondStart, secondEnd, firstStart);
        double second = side(secondStart, secondEnd, firstEnd);
        double third = side(firstStart, firstEnd, secondStart);
        double fourth = side(firstStart, firstEnd, secondEnd);
        return first * second < 0 && third * fourth < 0;
    }

    /**
     * Cross product of end minus start and point minus start in the x-z plane; height is ignored.
     */
    private static double side(Vec3 start, Vec3 end, Vec3 point) {
        return (end.x - start.x) * (point.z - start.z)
                - (end.z - start.z) * (point.x - start.x);
    }

    /**
     * Measures the same polyline appendBridge lays down, so candidate costs match the built
     * geometry apart from dropped tiny parts.
     */
    private static double bridgeLength(Vec3 start, Vec3 startTangent,
                                       Vec3 end, Vec3 endTangent) {
        List<Vec3> points = bridgePoints(start, startTangent, end, endTangent);
        double total = 0.0D;
        for (int index = 0; index + 1 < points.size(); index++)
            total += points.get(index).distanceTo(points.get(index + 1));
        return total;
    }

    /**
     * Samples a cubic Bézier curve whose control points lie a handle length along each tangent. A
     * 2-block chord gives handles of 0.8 and 5 segments, so 6 points; tangents are expected to be
     * unit or zero.
     */
    private static List<Vec3> bridgePoints(Vec3 start, Vec3 startTangent,
                                           Vec3 end, Vec3 endTangent) {
        Vec3 chord = end.subtract(start);
        double chordLength = chord.length();
        List<Vec3> points = new ArrayList<>();
        points.add(start);
        // Near-coincident ends get a straight two-point bridge, which avoids dividing by a tiny
        // chord length.
        if (chordLength < 1.0e-4D) {
            points.add(end);
            return points;
        }
        Vec3 fallback = chord.scale(1.0D / chordLength);
        Vec3 first = startTangent.lengthSqr() < 1.0e-8D ? fallback : startTangent;
        Vec3 second = endTangent.lengthSqr() < 1.0e-8D ? fallback : endTangent;
        double handle = chordLength * BRIDGE_HANDLE;
        Vec3 firstControl = start.add(first.scale(handle));
        Vec3 secondControl = end.subtract(second.scale(handle));
        int segments = Math.max(2, (int) Math.ceil(chordLength / BRIDGE_STEP));
        for (int index = 1; index < segments; index++) {
            double fraction = index / (double) segments;
            double inverse = 1.0D - fraction;
            points.add(start.scale(inverse * inverse * inverse)
                    .add(firstControl.scale(3.0D * inverse * inverse * fraction))
                    .add(secondControl.scale(3.0D * inverse * fraction * fraction))
                    .add(end.scale(fraction * fraction * fraction)));
        }
        points.add(end);
        return points;
    }

    private static Vec3 unit(Vec3 vector) {
        return vector.lengthSqr() < 1.0e-8D ? Vec3.ZERO : vector.normalize();
    }

    private static void append(List<Part> parts, Part part) {
        // Drops parts of length 1e-5 or less, so every stored part has a positive length for
        // interpolation.
        if (part.length() > 1.0e-5D) parts.add(part);
    }

    /**
     * Shortest distance around a loop of the given length: on a length of 10, positions 1 and 9
     * are 2 apart.
     */
    private static double cyclicDifference(double first, double second, double length) {
        double difference = Math.abs(first - second) % length;
        return Math.min(difference, length - difference);
    }

    private record Cut(double startDistance, double endDistance,
                       Vec3 startPoint, Vec3 endPoint, Vec3 startTangent, Vec3 endTangent) {
    }

    private record Candidate(int side, Cut cut, double connectionLength, boolean crossed) {
    }

    /**
     * localStart and localEnd are the route distances at the part's two ends.
     */
    private record Part(Vec3 start, Vec3 end, Route route,
                        double localStart, double localEnd) {
        double length() {
            return start.distanceTo(end);
        }

        Vec3 pointAt(double distance) {
            double length = length();
            // Clamping keeps out-of-range distances on the segment.
            if (length < 1.0e-8D) return end;
            return start.lerp(end, Math.clamp(distance / length, 0.0D, 1.0D));
        }
    }

    private record PartAt(Part part, double partDistance, int index) {
    }

    /** Location on a concrete route, or on the bridge connecting them. */
    public record Location(Route route, int side, double distance) {
        /**
         * Returned when no route part is found; callers can recognise it by its null route.
         */
        private static final Location BRIDGE = new Location(null, 1, 0.0D);
    }

    /** One ordinary route available as a hybrid-route component. */
    public record Route(BlockPos first, BlockPos second, List<BlockPos> supports,
                        double firstStationLength, double secondStationLength,
                        double length) {
        /**
         * Immutable copies keep route equality stable for cache keys and matches.
         */
        public Route {
            first = first.immutable();
            second = second.immutable();
            supports = List.copyOf(supports);
        }

        public Vec3 pointAt(double distance, int side) {
            return GondolaTrack.gondolaPointAt(first, second, side, distance,
                    supports, firstStationLength, secondStationLength);
        }

        public Vec3 tangentAt(double distance, int side) {
            return GondolaTrack.tangentAt(first, second, side, distance,
                    supports, firstStationLength, secondStationLength);
        }

        public GondolaTrack.StationLocation stationLocation(int side, double distance) {
            return GondolaTrack.stationLocation(first, second, side,
                    distance, supports, firstStationLength, secondStationLength);
        }
    }

    /** A point on a bridge with its distance along the linked loop and a closeness score. */
    public record BridgeHit(double distance, Vec3 point, double score) {
    }
}
