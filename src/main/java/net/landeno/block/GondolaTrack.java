/*
 * Computes where a point sits on a closed cable loop strung between two wheel blocks. The loop
 * runs out along one side, half way round the second wheel, back along the other side and round
 * the first wheel. Each query picks one of three geometries. A stored non-zero sag level gives
 * catenary spans. Supports or a height difference between the wheels give a list of line, Bézier,
 * catenary and wheel-arc segments. A level route with neither uses a closed-form frame. Distances
 * along the loop wrap onto its length, and sag levels and built segment routes live in static
 * concurrent maps that the queries read on each call.
 */
package net.landeno.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Holds no instance state; every method is static and the only shared state is the three
 * concurrent maps below, so all threads see the same sag levels and cached routes.
 */
public final class GondolaTrack {

    public static final boolean SUPPORT_ROUTE_ENABLED = true;
    public static final boolean SUPPORT_SWING_LIMIT_ENABLED = false;
    /** Side used by the queries that do not take a side argument. */
    public static final int CANONICAL_SIDE = 1;
    /**
     * Cable-side code stored in StationLocation for positions on the lane that runs from the first
     * wheel towards the second; RETURN_CABLE marks the lane coming back.
     */
    public static final int OUTBOUND_CABLE = 0;
    public static final int RETURN_CABLE = 1;

    /** Cable offset from the route centre line; also the terminal wheel radius. */
    public static final double SIDE_OFFSET = 2.44D;
    /**
     * Lifts both wheel anchors slightly above the block centre in center(), so every geometry mode
     * starts from the same anchor height.
     */
    public static final double HEIGHT_OFFSET = 0.05D;
    
    /**
     * Vertical clearance above the cable path for the gondola.
     */
    public static final double GONDOLA_HEIGHT_OFFSET = 0.01D;
    public static final double GONDOLA_OFFSET = SIDE_OFFSET;
    /**
     * Default station length for the overloads without length arguments: the straight run from a
     * wheel's rim to where the open span begins, before connectorLengths shrinks it on short
     * routes.
     */
    public static final double CONNECTOR_LENGTH = 2.0D;
    /**
     * Used both as a plain length threshold and against squared lengths, so in lengthSqr and
     * distanceToSqr tests it stands for a distance of about 0.001 blocks.
     */
    private static final double EPSILON = 0.000001D;

    /**
     * Caches inclined routes with no supports by endpoints and station lengths; it sits in front
     * of SUPPORTED_ROUTES and is emptied in one go once it holds more than 512 keys.
     */
    private static final Map<InclinedRouteKey, SupportedRoute> INCLINED_WHEEL_ROUTES
            = new ConcurrentHashMap<>();
    /**
     * Keyed by the ordered endpoint pair; each value holds up to four configurations (supports,
     * station lengths, sag) newest first, and the whole map is cleared once it has more than 512
     * route ids.
     */
    private static final Map<RouteId, CachedRoute[]> SUPPORTED_ROUTES
            = new ConcurrentHashMap<>();
    /**
     * Only non-zero levels are stored, so a missing key reads as sag 0; the key ignores endpoint
     * order, so A to B and B to A share one level.
     */
    private static final Map<RouteSagKey, Integer> ROUTE_SAG_LEVELS
            = new ConcurrentHashMap<>();
    public static final double SUPPORT_CABLE_HEIGHT = 1.45D;
    /**
     * How far before and after a support, along its roller direction, a span ends and the next
     * begins; the gap left over the support is bridged by appendSegment.
     */
    public static final double SUPPORT_LEAD_LENGTH = 1.5D;
    /**
     * Pulls the lateral offset in at support ends only, so there the rail sits 2.43 instead of
     * 2.44 from the anchor.
     */
    private static final double SUPPORT_INWARD_NUDGE = 0.01D;

    private GondolaTrack() {
    }

    /**
     * Sets the cable sag level for one route, clamped to 0..4. Passing zero
     * removes the stored sag for that route.
     */
    public static void updateRouteSag(BlockPos first, BlockPos second, int sagLevel) {
        // Null endpoints are ignored here, whereas routeSag and the geometry queries call asLong
        // on them directly.
        if (first == null || second == null) {
            return;
        }
        RouteSagKey key = new RouteSagKey(first.asLong(), second.asLong());
        // Out-of-range levels are pulled to the nearest bound, so a request above MAX_ROUTE_SAG
        // stores MAX_ROUTE_SAG.
        int clampedSag = Math.clamp(sagLevel, SeilbahnRadBlockEntity.MIN_ROUTE_SAG, SeilbahnRadBlockEntity.MAX_ROUTE_SAG);
        // Removing rather than storing zero keeps the map in step with routeSag's default of 0.
        // Cached routes need no invalidation because the route cache key includes the sag level.
        if (clampedSag == 0) {
            ROUTE_SAG_LEVELS.remove(key);
        } else {
            ROUTE_SAG_LEVELS.put(key, clampedSag);
        }
    }

    public static void clearRouteSag(BlockPos first, BlockPos second) {
        if (first != null && second != null) {
            ROUTE_SAG_LEVELS.remove(new RouteSagKey(first.asLong(), second.asLong()));
        }
    }

    /**
     * Read on every dispatching query, so a level change is seen by the next call; both endpoints
     * must be non-null.
     */
    private static int routeSag(BlockPos first, BlockPos second) {
        return ROUTE_SAG_LEVELS.getOrDefault(new RouteSagKey(first.asLong(), second.asLong()), 0);
    }

    /**
     * Multiplies the speed's magnitude by the rim circumference 2π·SIDE_OFFSET and divides by
     * 1200; a speed of 10 gives 10 × 15.331 / 1200 ≈ 0.128 blocks per tick.
     */
    public static double movementPerTick(float wheelSpeed) {
        return Math.abs(wheelSpeed) * 2.0D * Math.PI * SIDE_OFFSET / 1200.0D;
    }

    /**
     * Same magnitude as movementPerTick with the speed's sign restored, so a negative speed gives
     * a negative step; the wrapping in pointAt turns negative running totals into positions near
     * the loop end.
     */
    public static double signedMovementPerTick(float wheelSpeed) {
        return Math.copySign(movementPerTick(wheelSpeed), wheelSpeed);
    }

    /**
     * Distance between the two lifted centres; the height lift cancels, so this is the
     * block-centre distance and ignores sag, supports and wheels.
     */
    public static double straightLength(BlockPos first, BlockPos second) {
        return center(first).distanceTo(center(second));
    }

    public static double totalLength(BlockPos first, BlockPos second) {
        return totalLength(first, second, CONNECTOR_LENGTH, CONNECTOR_LENGTH);
    }

    /**
     * Checks stored sag first, then incline, then falls back to the flat frame; the support-less
     * pointAt, isOnWheelCurve and stationLocation use the same order so lengths and positions
     * agree. The sag branch passes an empty support list.
     */
    public static double totalLength(BlockPos first, BlockPos second,
            double firstStationLength, double secondStationLength) {
        int sagLevel = routeSag(first, second);
        if (sagLevel > 0) {
            return supportedRoute(first, second, List.of(),
                    firstStationLength, secondStationLength, sagLevel).length();
        }
        if (isInclined(first, second)) {
            return inclinedWheelRoute(first, second, firstStationLength, secondStationLength).length();
        }
        TrackFrame frame = frame(first, second, CANONICAL_SIDE, firstStationLength, secondStationLength);
        // Two lanes of connector + main + connector plus two half turns of radius SIDE_OFFSET.
        // Wheels 20 blocks apart on one level with 2-block stations have a main span of 16, so 2 ×
        // 20 + 2π × 2.44 ≈ 55.33.
        return 2.0D * (frame.firstConnectorLength + frame.secondConnectorLength + frame.mainLength)
                + Math.PI * SIDE_OFFSET * 2.0D;
    }

    public static Vec3 pointAt(BlockPos first, BlockPos second, int side, double distance) {
        return pointAt(first, second, side, distance, CONNECTOR_LENGTH, CONNECTOR_LENGTH);
    }

    /**
     * In the flat case the loop runs: first connector, main span, second connector, half turn
     * round the second wheel, second connector back, return span, first connector back, half turn
     * round the first wheel. Each branch below subtracts the section already passed from d.
     */
    public static Vec3 pointAt(BlockPos first, BlockPos second, int side, double distance,
            double firstStationLength, double secondStationLength) {
        int sagLevel = routeSag(first, second);
        if (sagLevel > 0) {
            return supportedRoute(first, second, List.of(),
                    firstStationLength, secondStationLength, sagLevel).pointAt(side, distance);
        }
        if (isInclined(first, second)) {
            return inclinedWheelRoute(first, second,
                    firstStationLength, secondStationLength).pointAt(side, distance);
        }
        Vec3 firstCenter = center(first);
        Vec3 secondCenter = center(second);
        Vec3 travel = secondCenter.subtract(firstCenter);
        double length = travel.length();
        // Wheels at the same spot leave no direction to build a loop from, so every distance maps
        // to the first centre.
        if (length < EPSILON) {
            return firstCenter;
        }
        // The frame's perpendicular already has length SIDE_OFFSET and follows side's sign, so
        // side -1 puts the outbound lane on the other side of the route.
        TrackFrame frame = frame(first, second, side, firstStationLength, secondStationLength);
        double arc = Math.PI * SIDE_OFFSET;
        double total = 2.0D * (frame.firstConnectorLength + frame.secondConnectorLength + frame.mainLength)
                + 2.0D * arc;
        // Round to micro-units before wrapping the distance onto the loop.
        double d = Math.floorMod(Math.round(distance * 1_000_000.0D),
                Math.max(1L, Math.round(total * 1_000_000.0D))) / 1_000_000.0D;

        if (d < frame.firstConnectorLength) {
            // The outbound connector starts on the wheel rim (centre plus perpendicular) and runs
            // along the route direction to mainStart.
            return frame.firstCenter.add(frame.perpendicular).add(frame.horizontalDirection.scale(d));
        }
        d -= frame.firstConnectorLength;
        if (d < frame.mainLength) {
            return frame.mainStart.add(frame.mainDirection.scale(d));
        }
        d -= frame.mainLength;
        if (d < frame.secondConnectorLength) {
            // At the connector's end this reaches secondCenter plus perpendicular, which is where
            // the half turn starts at angle 0.
            return frame.mainEnd.add(frame.horizontalDirection.scale(d));
        }
        d -= frame.secondConnectorLength;
        if (d < arc) {
            // Angle is arc length over radius; at 0 the point is on the outbound rim, at π/2 it is
            // SIDE_OFFSET beyond the wheel centre along the route, and at π it reaches the return
            // rim.
            double angle = d / SIDE_OFFSET;
            return frame.secondCenter.add(frame.perpendicular.scale(Math.cos(angle)))
                    .add(frame.horizontalDirection.scale(Math.sin(angle) * SIDE_OFFSET));
        }
        d -= arc;
        if (d < frame.secondConnectorLength) {
            // Starts on the second wheel's return rim and heads back towards the first wheel,
            // ending at returnMainStart.
            return frame.secondCenter.subtract(frame.perpendicular).subtract(frame.horizontalDirection.scale(d));
        }
        d -= frame.secondConnectorLength;
        if (d < frame.mainLength) {
            return frame.returnMainStart.add(frame.returnMainDirection.scale(d));
        }
        d -= frame.mainLength;
        if (d < frame.firstConnectorLength) {
            // Runs from the end of the return span to the first wheel's return rim, centre minus
            // perpendicular.
            return frame.returnMainEnd.subtract(frame.horizontalDirection.scale(d));
        }
        d -= frame.firstConnectorLength;
        // The closing half turn goes round behind the first wheel, against the route direction,
        // and at angle π lands back on the outbound rim where distance 0 began.
        double angle = d / SIDE_OFFSET;
        return frame.firstCenter.subtract(frame.perpendicular.scale(Math.cos(angle)))
                .subtract(frame.horizontalDirection.scale(Math.sin(angle) * SIDE_OFFSET));
    }

    public static Vec3 gondolaPointAt(BlockPos first, BlockPos second, int side, double distance) {
        return gondolaPointAt(first, second, side, distance,
                CONNECTOR_LENGTH, CONNECTOR_LENGTH);
    }

    public static Vec3 gondolaPointAt(BlockPos first, BlockPos second, int side, double distance,
            double firstStationLength, double secondStationLength) {
        // Only the height differs from pointAt, raised by GONDOLA_HEIGHT_OFFSET.
        return pointAt(first, second, side, distance, firstStationLength, secondStationLength)
                .add(0.0D, GONDOLA_HEIGHT_OFFSET, 0.0D);
    }

    public static boolean isOnWheelCurve(BlockPos first, BlockPos second, double distance) {
        return isOnWheelCurve(first, second, distance, CONNECTOR_LENGTH, CONNECTOR_LENGTH);
    }

    /**
     * Asks about the canonical side in every branch; in the flat case both sides have equal
     * section lengths because the main span length does not depend on the perpendicular.
     */
    public static boolean isOnWheelCurve(BlockPos first, BlockPos second, double distance,
            double firstStationLength, double secondStationLength) {
        int sagLevel = routeSag(first, second);
        if (sagLevel > 0) {
            return supportedRoute(first, second, List.of(),
                    firstStationLength, secondStationLength, sagLevel).isWheelCurve(CANONICAL_SIDE, distance);
        }
        if (isInclined(first, second)) {
            return inclinedWheelRoute(first, second, firstStationLength, secondStationLength)
                    .isWheelCurve(CANONICAL_SIDE, distance);
        }
        TrackFrame frame = frame(first, second, CANONICAL_SIDE, firstStationLength, secondStationLength);
        double arcLength = Math.PI * SIDE_OFFSET;
        // totalLength sees the same zero sag and level endpoints, so this is the flat formula's
        // loop length.
        double total = totalLength(first, second, firstStationLength, secondStationLength);
        double d = Math.floorMod(Math.round(distance * 1_000_000.0D),
                Math.max(1L, Math.round(total * 1_000_000.0D))) / 1_000_000.0D;
        // The first curve is the half turn round the second wheel and the second is the closing
        // half turn round the first wheel, which runs to the loop end. In the 55.33 example these
        // are [20, 27.665) and [47.665, 55.33).
        double firstCurveStart = frame.firstConnectorLength + frame.mainLength + frame.secondConnectorLength;
        double firstCurveEnd = firstCurveStart + arcLength;
        double secondCurveStart = firstCurveEnd + frame.secondConnectorLength + frame.mainLength
                + frame.firstConnectorLength;
        return (d >= firstCurveStart && d < firstCurveEnd) || d >= secondCurveStart;
    }

    public static boolean isInStation(BlockPos first, BlockPos second, double distance,
            double firstStationLength, double secondStationLength) {
        return stationLocation(first, second, distance, firstStationLength, secondStationLength).inStation();
    }

    /**
     * Classifies by the same section boundaries as pointAt on the canonical side: connectors
     * report their wheel and lane, half turns also set the curve flag, and the two main spans
     * report NONE.
     */
    public static StationLocation stationLocation(BlockPos first, BlockPos second, double distance,
            double firstStationLength, double secondStationLength) {
        int sagLevel = routeSag(first, second);
        if (sagLevel > 0) {
            return supportedRoute(first, second, List.of(),
                    firstStationLength, secondStationLength, sagLevel)
                    .stationLocation(CANONICAL_SIDE, distance);
        }
        if (isInclined(first, second)) {
            return inclinedWheelRoute(first, second, firstStationLength, secondStationLength)
                    .stationLocation(CANONICAL_SIDE, distance);
        }
        TrackFrame frame = frame(first, second, CANONICAL_SIDE, firstStationLength, secondStationLength);
        double total = totalLength(first, second, firstStationLength, secondStationLength);
        double d = wrapDistance(distance, total);
        double arcLength = Math.PI * SIDE_OFFSET;

        if (d < frame.firstConnectorLength) {
            return new StationLocation(StationLocation.FIRST_WHEEL, OUTBOUND_CABLE, false);
        }
        // In the 20-block example the second station starts at 18, its wheel at 20, and it ends at
        // 20 + 7.665 + 2 = 29.665; the first wheel's return lead covers [45.665, 47.665) and its
        // half turn [47.665, 55.33).
        double secondStationStart = frame.firstConnectorLength + frame.mainLength;
        double secondWheelStart = secondStationStart + frame.secondConnectorLength;
        double secondStationEnd = secondWheelStart + arcLength + frame.secondConnectorLength;
        if (d >= secondStationStart && d < secondWheelStart) {
            return new StationLocation(StationLocation.SECOND_WHEEL, OUTBOUND_CABLE, false);
        }
        if (d >= secondWheelStart && d < secondWheelStart + arcLength) {
            return new StationLocation(StationLocation.SECOND_WHEEL, OUTBOUND_CABLE, true);
        }
        if (d >= secondWheelStart + arcLength && d < secondStationEnd) {
            return new StationLocation(StationLocation.SECOND_WHEEL, RETURN_CABLE, false);
        }
        double firstReturnLeadStart = total - frame.firstConnectorLength - arcLength;
        double firstWheelStart = total - arcLength;
        if (d >= firstReturnLeadStart && d < firstWheelStart) {
            return new StationLocation(StationLocation.FIRST_WHEEL, RETURN_CABLE, false);
        }
        if (d >= firstWheelStart) {
            return new StationLocation(StationLocation.FIRST_WHEEL, RETURN_CABLE, true);
        }
        // Only distances on the outbound or return main span reach this line.
        return StationLocation.NONE;
    }

    public static double nearestDistance(BlockPos first, BlockPos second, int side, Vec3 point) {
        return nearestDistance(first, second, side, point, CONNECTOR_LENGTH, CONNECTOR_LENGTH);
    }

    /**
     * Finds the loop distance nearest a point by sampling, not projection, so the answer is only
     * as fine as the step. A 55.33 loop uses ceil(221.3) = 222 samples, a step of about 0.25
     * blocks.
     */
    public static double nearestDistance(BlockPos first, BlockPos second, int side, Vec3 point,
            double firstStationLength, double secondStationLength) {
        double total = totalLength(first, second, firstStationLength, secondStationLength);
        int samples = Math.max(32, (int) Math.ceil(total * 4.0D));
        // Sample 0 and the last sample hit the same wrapped point; the strict comparison below
        // keeps the earlier one, so ties resolve to the smaller distance.
        double bestDistance = 0.0D;
        double bestDistanceSq = Double.MAX_VALUE;

        int sagLevel = routeSag(first, second);
        if (sagLevel > 0) {
            // Building the sagged route once lets every sample skip the per-call dispatch and
            // cache lookup.
            SupportedRoute route = supportedRoute(first, second, List.of(),
                    firstStationLength, secondStationLength, sagLevel);
            for (int i = 0; i <= samples; i++) {
                double distance = total * i / samples;
                double distanceSq = point.distanceToSqr(route.pointAt(side, distance));
                if (distanceSq < bestDistanceSq) {
                    bestDistanceSq = distanceSq;
                    bestDistance = distance;
                }
            }
            return bestDistance;
        }

        // Each sample re-enters pointAt, which re-reads the sag level and either rebuilds the flat
        // frame or looks up the inclined route cache.
        for (int i = 0; i <= samples; i++) {
            double distance = total * i / samples;
            double distanceSq = point.distanceToSqr(pointAt(first, second, side, distance,
                    firstStationLength, secondStationLength));
            if (distanceSq < bestDistanceSq) {
                bestDistanceSq = distanceSq;
                bestDistance = distance;
            }
        }
        return bestDistance;
    }

    public static BlockPos gondolaPosition(BlockPos first, BlockPos second, int side, double distance) {
        return gondolaPosition(first, second, side, distance,
                CONNECTOR_LENGTH, CONNECTOR_LENGTH);
    }

    public static BlockPos gondolaPosition(BlockPos first, BlockPos second, int side, double distance,
            double firstStationLength, double secondStationLength) {
        Vec3 cablePoint = gondolaPointAt(first, second, side, distance,
                firstStationLength, secondStationLength);
        // containing floors each coordinate, so a gondola at y 64.99 is placed in block row 64.
        return BlockPos.containing(cablePoint.x, cablePoint.y, cablePoint.z);
    }

    public static Vec3 tangentAt(BlockPos first, BlockPos second, int side, double distance) {
        return tangentAt(first, second, side, distance, CONNECTOR_LENGTH, CONNECTOR_LENGTH);
    }

    public static Vec3 tangentAt(BlockPos first, BlockPos second, int side, double distance,
            double firstStationLength, double secondStationLength) {
        // Estimates direction by a central difference whose step is at least 0.05 or 0.1 % of the
        // loop, e.g. 0.055 on a 55.33 loop; pointAt wraps, so the step works across distance 0.
        double sample = Math.max(0.05D, totalLength(first, second, firstStationLength, secondStationLength) * 0.001D);
        Vec3 before = pointAt(first, second, side, distance - sample,
                firstStationLength, secondStationLength);
        Vec3 after = pointAt(first, second, side, distance + sample,
                firstStationLength, secondStationLength);
        Vec3 tangent = after.subtract(before);
        // Coincident samples give no direction, so +Z is returned rather than normalising a zero
        // vector.
        return tangent.lengthSqr() < EPSILON ? new Vec3(0.0D, 0.0D, 1.0D) : tangent.normalize();
    }

    /**
     * Unlike the support-less overload, a stored sag is applied together with the supports; with
     * no sag and no supports it falls back to the incline or flat length.
     */
    public static double totalLength(BlockPos first, BlockPos second, List<BlockPos> supports,
            double firstStationLength, double secondStationLength) {
        int sagLevel = routeSag(first, second);
        if (sagLevel > 0) {
            return supportedRoute(first, second, supports,
                    firstStationLength, secondStationLength, sagLevel).length();
        }
        if (supports.isEmpty()) {
            return totalLength(first, second, firstStationLength, secondStationLength);
        }
        return supportedRoute(first, second, supports, firstStationLength, secondStationLength)
                .length();
    }

    /**
     * Captures one cable's geometry; a sagged route is resolved once when the
     * view is created.
     */
    public static CableRenderRoute cableRenderRoute(BlockPos first, BlockPos second, List<BlockPos> supports,
            double firstStationLength, double secondStationLength, int sagLevel) {
        // Uses the given level, not the stored one, and copies the supports so later edits to the
        // caller's list do not change this view.
        return new CableRenderRoute(first, second, List.copyOf(supports),
                firstStationLength, secondStationLength,
                Math.clamp(sagLevel, SeilbahnRadBlockEntity.MIN_ROUTE_SAG, SeilbahnRadBlockEntity.MAX_ROUTE_SAG));
    }

    /**
     * Same sag-first dispatch as totalLength with supports, so lengths and points from these two
     * overloads describe one loop.
     */
    public static Vec3 pointAt(BlockPos first, BlockPos second, int side, double distance,
            List<BlockPos> supports, double firstStationLength, double secondStationLength) {
        int sagLevel = routeSag(first, second);
        if (sagLevel > 0) {
            return supportedRoute(first, second, supports,
                    firstStationLength, secondStationLength, sagLevel).pointAt(side, distance);
        }
        if (supports.isEmpty()) {
            return pointAt(first, second, side, distance, firstStationLength, secondStationLength);
        }
        return supportedRoute(first, second, supports, firstStationLength, secondStationLength)
                .pointAt(side, distance);
    }

    public static Vec3 gondolaPointAt(BlockPos first, BlockPos second, int side, double distance,
            List<BlockPos> supports, double firstStationLength, double secondStationLength) {
        return pointAt(first, second, side, distance, supports, firstStationLength, secondStationLength)
                .add(0.0D, GONDOLA_HEIGHT_OFFSET, 0.0D);
    }

    public static boolean isOnWheelCurve(BlockPos first, BlockPos second, double distance,
            List<BlockPos> supports, double firstStationLength, double secondStationLength) {
        int sagLevel = routeSag(first, second);
        if (sagLevel > 0) {
            return supportedRoute(first, second, supports,
                    firstStationLength, secondStationLength, sagLevel)
                    .isWheelCurve(CANONICAL_SIDE, distance);
        }
        if (supports.isEmpty()) {
            return isOnWheelCurve(first, second, distance, firstStationLength, secondStationLength);
        }
        return supportedRoute(first, second, supports, firstStationLength, secondStationLength)
                .isWheelCurve(CANONICAL_SIDE, distance);
    }

    /**
     * With no supports this falls back to the canonical-side overload, which does not take side.
     */
    public static boolean isOnWheelCurve(BlockPos first, BlockPos second, int side, double distance,
            List<BlockPos> supports, double firstStationLength, double secondStationLength) {
        int sagLevel = routeSag(first, second);
        if (sagLevel > 0) {
            return supportedRoute(first, second, supports,
                    firstStationLength, secondStationLength, sagLevel).isWheelCurve(side, distance);
        }
        if (supports.isEmpty()) {
            return isOnWheelCurve(first, second, distance, firstStationLength, secondStationLength);
        }
        return supportedRoute(first, second, supports, firstStationLength, secondStationLength)
                .isWheelCurve(side, distance);
    }

    public static boolean isInStation(BlockPos first, BlockPos second, int side, double distance,
            List<BlockPos> supports, double firstStationLength, double secondStationLength) {
        return stationLocation(first, second, side, distance,
                supports, firstStationLength, secondStationLength).inStation();
    }

    public static StationLocation stationLocation(BlockPos first, BlockPos second, int side, double distance,
            List<BlockPos> supports, double firstStationLength, double secondStationLength) {
        int sagLevel = routeSag(first, second);
        if (sagLevel > 0) {
            return supportedRoute(first, second, supports,
                    firstStationLength, secondStationLength, sagLevel).stationLocation(side, distance);
        }
        if (supports.isEmpty()) {
            return stationLocation(first, second, distance, firstStationLength, secondStationLength);
        }
        return supportedRoute(first, second, supports, firstStationLength, secondStationLength)
                .stationLocation(side, distance);
    }

    /** Always false. */
    public static boolean isOnSupportGuide(BlockPos first, BlockPos second, int side, double distance,
            List<BlockPos> supports, double firstStationLength, double secondStationLength) {
        return false;
    }

    /** Whether the cable point lies within the guide zone of any support. */
    public static boolean isAtSupportGuide(BlockPos first, BlockPos second, int side, double distance,
            List<BlockPos> supports, double firstStationLength, double secondStationLength) {
        // Adds 0.12 to the base radius of about 2.864, giving a disc of radius about 2.984 round
        // each support.
        return isNearSupport(first, second, side, distance, supports,
                firstStationLength, secondStationLength, 0.12D);
    }

    /** Support proximity check with a wider radius, used for sound cues. */
    public static boolean isNearSupportForSound(BlockPos first, BlockPos second, int side,
            double distance, List<BlockPos> supports, double firstStationLength, double secondStationLength) {
        // Gives a radius of about 3.614, so it holds true over a longer stretch of cable round
        // each support than isAtSupportGuide.
        return isNearSupport(first, second, side, distance, supports,
                firstStationLength, secondStationLength, 0.75D);
    }

    /**
     * Tests the cable point on the given side against a vertical cylinder per support: within 0.55
     * in height of the lifted anchor and within the radius horizontally. It returns on the first
     * support that matches.
     */
    private static boolean isNearSupport(BlockPos first, BlockPos second, int side, double distance,
            List<BlockPos> supports, double firstStationLength, double secondStationLength,
            double extraRadius) {
        if (supports.isEmpty()) {
            return false;
        }
        Vec3 point = pointAt(first, second, side, distance, supports, firstStationLength, secondStationLength);
        // sqrt(8.2036) is about 2.864.
        double guideRadius = Math.sqrt(8.2036D) + extraRadius;
        for (BlockPos support : supports) {
            // Uses the same 0.95 lift as buildSupportedRoute, so the cylinder is centred on the
            // anchor the cable is routed over.
            Vec3 centre = Vec3.atCenterOf(support).add(0.0D, 0.95D, 0.0D);
            double dx = point.x - centre.x;
            double dz = point.z - centre.z;
            // Compares squared horizontal distance with the squared radius, so no square root is
            // taken per support.
            if (Math.abs(point.y - centre.y) < 0.55D && dx * dx + dz * dz <= guideRadius * guideRadius) {
                return true;
            }
        }
        return false;
    }

    /**
     * Supported routes are sampled twice as densely as in the plain overload: at least 64 samples,
     * about eight per block.
     */
    public static double nearestDistance(BlockPos first, BlockPos second, int side, Vec3 point,
            List<BlockPos> supports, double firstStationLength, double secondStationLength) {
        if (supports.isEmpty()) {
            return nearestDistance(first, second, side, point, firstStationLength, secondStationLength);
        }
        // This length and the 5-argument supportedRoute below both read the stored sag, so length
        // and sampled points come from the same route.
        double total = totalLength(first, second, supports, firstStationLength, secondStationLength);
        int samples = Math.max(64, (int) Math.ceil(total * 8.0D));
        double closest = 0.0D;
        double closestSq = Double.MAX_VALUE;
        SupportedRoute route = supportedRoute(first, second, supports,
                firstStationLength, secondStationLength);
        for (int i = 0; i <= samples; i++) {
            double distance = total * i / samples;
            double distanceSq = point.distanceToSqr(route.pointAt(side, distance));
            if (distanceSq < closestSq) {
                closestSq = distanceSq;
                closest = distance;
            }
        }
        return closest;
    }

    public static BlockPos gondolaPosition(BlockPos first, BlockPos second, int side, double distance,
            List<BlockPos> supports, double firstStationLength, double secondStationLength) {
        Vec3 cablePoint = gondolaPointAt(first, second, side, distance,
                supports, firstStationLength, secondStationLength);
        // Same flooring as the other overload, using the vector form of containing.
        return BlockPos.containing(cablePoint);
    }

    /**
     * Same central difference as the support-less overload, with the step taken from the length
     * that includes supports.
     */
    public static Vec3 tangentAt(BlockPos first, BlockPos second, int side, double distance,
            List<BlockPos> supports, double firstStationLength, double secondStationLength) {
        if (supports.isEmpty()) {
            return tangentAt(first, second, side, distance, firstStationLength, secondStationLength);
        }
        double total = totalLength(first, second, supports, firstStationLength, secondStationLength);
        double sample = Math.max(0.05D, total * 0.001D);
        Vec3 before = pointAt(first, second, side, distance - sample,
                supports, firstStationLength, secondStationLength);
        Vec3 after = pointAt(first, second, side, distance + sample,
                supports, firstStationLength, secondStationLength);
        Vec3 tangent = after.subtract(before);
        return tangent.lengthSqr() < EPSILON ? new Vec3(0.0D, 0.0D, 1.0D) : tangent.normalize();
    }

    /**
     * Resolves the sag from the stored levels; the inclined cache and the support overloads with
     * no stored sag reach this with level 0.
     */
    private static SupportedRoute supportedRoute(BlockPos first, BlockPos second, List<BlockPos> supports,
            double firstStationLength, double secondStationLength) {
        return supportedRoute(first, second, supports,
                firstStationLength, secondStationLength, routeSag(first, second));
    }
    /**
     * Looks up a built route by endpoint pair, then by exact supports, station lengths and sag; on
     * a miss it builds one and puts it at the front of that pair's bucket.
     */
    private static SupportedRoute supportedRoute(BlockPos first, BlockPos second, List<BlockPos> supports,
            double firstStationLength, double secondStationLength, int sagLevel) {
        // A coarse size bound: rather than evicting single entries, the whole cache is dropped and
        // rebuilt on demand.
        if (SUPPORTED_ROUTES.size() > 512) {
            SUPPORTED_ROUTES.clear();
        }
        // Ordered pair, unlike the sag key, so A to B and B to A are cached separately.
        RouteId id = new RouteId(first.asLong(), second.asLong());
        CachedRoute[] bucket = SUPPORTED_ROUTES.get(id);
        if (bucket != null) {
            for (CachedRoute entry : bucket) {
                if (entry.matches(supports, firstStationLength, secondStationLength, sagLevel)) {
                    return entry.route;
                }
            }
        }
        SupportedRoute built = buildSupportedRoute(first, second, supports,
                firstStationLength, secondStationLength, sagLevel);
        // The copy keeps the stored supports from changing if the caller later edits its list.
        CachedRoute fresh = new CachedRoute(
                List.copyOf(supports), firstStationLength, secondStationLength, sagLevel, built);
        // Keep up to four recent configurations per route, newest first.
        int keep = bucket == null ? 0 : Math.min(bucket.length, 3);
        CachedRoute[] updated = new CachedRoute[keep + 1];
        updated[0] = fresh;
        if (keep > 0) {
            System.arraycopy(bucket, 0, updated, 1, keep);
        }
        // The bucket array is replaced, never written in place, so a reader holding the old array
        // still sees a complete one.
        SUPPORTED_ROUTES.put(id, updated);
        return built;
    }

    private record RouteId(long first, long second) {
    }

    /** One cached configuration of a route's resolved geometry. */
    private static final class CachedRoute {
        private final List<BlockPos> supports;
        private final double firstStationLength;
        private final double secondStationLength;
        private final int sagLevel;
        private final SupportedRoute route;

        private CachedRoute(List<BlockPos> supports, double firstStationLength,
                double secondStationLength, int sagLevel, SupportedRoute route) {
            this.supports = supports;
            this.firstStationLength = firstStationLength;
            this.secondStationLength = secondStationLength;
            this.sagLevel = sagLevel;
            this.route = route;
        }

        /**
         * Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, unlike ==.
         * Supports must match in order, since List.equals compares element by element.
         */
        private boolean matches(List<BlockPos> otherSupports, double otherFirstLength,
                double otherSecondLength, int otherSag) {
            return sagLevel == otherSag
                    && Double.compare(firstStationLength, otherFirstLength) == 0
                    && Double.compare(secondStationLength, otherSecondLength) == 0
                    && supports.equals(otherSupports);
        }
    }

    /**
     * Anchors are the first wheel centre, each support lifted 0.95 above its block centre in list
     * order, then the second wheel centre. Two loops are built from them, one per side sign, using
     * the scaled connector lengths.
     */
    private static SupportedRoute buildSupportedRoute(BlockPos first, BlockPos second,
            List<BlockPos> supports, double firstStationLength, double secondStationLength,
            int sagLevel) {
        List<RouteAnchor> anchors = new ArrayList<>();
        anchors.add(new RouteAnchor(center(first), false));
        for (BlockPos support : supports) {
            anchors.add(new RouteAnchor(Vec3.atCenterOf(support).add(0.0D, 0.95D, 0.0D), true));
        }
        anchors.add(new RouteAnchor(center(second), false));

        ConnectorLengths connectorLengths = connectorLengths(
                first, second, firstStationLength, secondStationLength);
        return new SupportedRoute(buildLoop(anchors, 1,
                connectorLengths.first, connectorLengths.second, sagLevel),
                buildLoop(anchors, -1,
                        connectorLengths.first, connectorLengths.second, sagLevel));
    }

    /**
     * Any difference in block Y counts, even one block.
     */
    private static boolean isInclined(BlockPos first, BlockPos second) {
        return first.getY() != second.getY();
    }

    private static SupportedRoute inclinedWheelRoute(BlockPos first, BlockPos second,
            double firstStationLength, double secondStationLength) {
        // immutable() is taken because a BlockPos can be a mutable subclass whose coordinates
        // would otherwise change under the map key.
        InclinedRouteKey key = new InclinedRouteKey(
                first.immutable(), second.immutable(), firstStationLength, secondStationLength);
        if (INCLINED_WHEEL_ROUTES.size() > 512) {
            INCLINED_WHEEL_ROUTES.clear();
        }
        // Reached only with zero sag, so the 5-argument supportedRoute builds or reuses the route
        // with no supports at level 0.
        return INCLINED_WHEEL_ROUTES.computeIfAbsent(key,
                ignored -> supportedRoute(first, second, List.of(), firstStationLength, secondStationLength));
    }

    /**
     * Builds one closed loop as a segment list: outbound lane offset to side's sign, half turn
     * round the second wheel, return lane on the opposite offset, half turn round the first wheel.
     * The last arc ends where the first connector starts.
     */
    private static List<RouteSegment> buildLoop(List<RouteAnchor> anchors, int side,
            double firstStationLength, double secondStationLength, int sagLevel) {
        List<RouteSegment> segments = new ArrayList<>();
        // The wheel frame runs straight from the first to the last anchor, so both half turns and
        // the lanes' wheel ends share it even when supports bend the route.
        Vec3 wheelDirection = horizontalDirection(anchors.getFirst().position, anchors.getLast().position);
        Vec3 wheelPerpendicular = perpendicular(wheelDirection);

        appendLane(segments, anchors, side, wheelPerpendicular, side, wheelDirection,
                firstStationLength, secondStationLength,
                StationLocation.FIRST_WHEEL, StationLocation.SECOND_WHEEL, OUTBOUND_CABLE, sagLevel);

        RouteAnchor secondWheel = anchors.getLast();
        appendSegment(segments, new WheelArcSegment(secondWheel.position,
                wheelDirection, wheelPerpendicular, side, false,
                new StationLocation(StationLocation.SECOND_WHEEL, OUTBOUND_CABLE, true)));

        // The return lane walks the anchors in reverse order.
        List<RouteAnchor> backwards = new ArrayList<>();
        for (int i = anchors.size() - 1; i >= 0; i--) {
            backwards.add(anchors.get(i));
        }
        // Reversing the anchors flips every roller direction and with it the sign of the support
        // offsets, so the return lane sits on the opposite offset at supports too; the wheel ends
        // get -side explicitly. Station lengths are swapped to match the new start and end.
        appendLane(segments, backwards, side, wheelPerpendicular, -side, wheelDirection.scale(-1.0D),
                secondStationLength, firstStationLength,
                StationLocation.SECOND_WHEEL, StationLocation.FIRST_WHEEL, RETURN_CABLE, sagLevel);

        RouteAnchor firstWheel = anchors.getFirst();
        appendSegment(segments, new WheelArcSegment(firstWheel.position,
                wheelDirection, wheelPerpendicular, side, true,
                new StationLocation(StationLocation.FIRST_WHEEL, RETURN_CABLE, true)));
        return segments;
    }

    /**
     * Appends one lane: for each neighbouring anchor pair it builds a span between rail points
     * offset sideways from the anchors, adding station connectors at the wheel ends.
     */
    private static void appendLane(List<RouteSegment> segments, List<RouteAnchor> anchors,
            int side, Vec3 wheelPerpendicular, int wheelOffsetSign, Vec3 travelDirection,
            double startStationLength, double endStationLength,
            int startWheel, int endWheel, int cableSide, int sagLevel) {
        for (int i = 0; i < anchors.size() - 1; i++) {
            RouteAnchor from = anchors.get(i);
            RouteAnchor to = anchors.get(i + 1);
            Vec3 spanDirection = horizontalDirection(from.position, to.position);
            // At supports the guide is the roller tangent, which can tilt with the cable; at
            // wheels it is the flat travel direction.
            Vec3 fromGuideDirection = from.support
                    ? supportGuideDirection(anchors, i, sagLevel)
                    : travelDirection;
            Vec3 toGuideDirection = to.support
                    ? supportGuideDirection(anchors, i + 1, sagLevel)
                    : travelDirection;
            // Flattened copies of the guides give the sideways offset a horizontal direction even
            // when a roller tangent slopes.
            Vec3 fromGuideHorizontal = horizontalDirection(Vec3.ZERO, fromGuideDirection);
            Vec3 toGuideHorizontal = horizontalDirection(Vec3.ZERO, toGuideDirection);

            double startOffset = from.support ? SIDE_OFFSET - SUPPORT_INWARD_NUDGE : SIDE_OFFSET;
            double endOffset = to.support ? SIDE_OFFSET - SUPPORT_INWARD_NUDGE : SIDE_OFFSET;
            // The first and last span ends use the wheel frame so they line up with the station
            // connectors and half turns; interior ends are offset square to the support's roller.
            Vec3 startOffsetDirection = i == 0
                    ? wheelPerpendicular.scale(wheelOffsetSign)
                    : perpendicular(fromGuideHorizontal).scale(side);
            Vec3 endOffsetDirection = i == anchors.size() - 2
                    ? wheelPerpendicular.scale(wheelOffsetSign)
                    : perpendicular(toGuideHorizontal).scale(side);
            // A support end moves SUPPORT_LEAD_LENGTH along the possibly sloped guide; a wheel end
            // moves the station length along the flat travel direction.
            Vec3 routeStart = from.support
                    ? from.position.add(fromGuideDirection.scale(SUPPORT_LEAD_LENGTH))
                    : from.position.add(travelDirection.scale(startStationLength));
            Vec3 routeEnd = to.support
                    ? to.position.subtract(toGuideDirection.scale(SUPPORT_LEAD_LENGTH))
                    : to.position.subtract(travelDirection.scale(endStationLength));
            Vec3 railStart = routeStart.add(startOffsetDirection.scale(startOffset));
            Vec3 railEnd = routeEnd.add(endOffsetDirection.scale(endOffset));

            // Station connector from the wheel rim out to where the span starts, tagged as the
            // start station on this lane. With zero station length the span already starts at the
            // rim.
            if (i == 0 && startStationLength > EPSILON) {
                Vec3 wheelRail = from.position.add(startOffsetDirection.scale(startOffset));
                appendSegment(segments, new LineSegment(wheelRail, railStart,
                        new StationLocation(startWheel, cableSide, false)));
            }

            boolean roundsStartWheel = i == 0 && startStationLength > EPSILON;
            boolean roundsEndWheel = i == anchors.size() - 2 && endStationLength > EPSILON;
            Vec3 guideTangent = railEnd.subtract(railStart);
            // Handle length for wheel-end curves: 0.7 of the station length at the rounded end, or
            // of the shorter one when both ends are wheels. Stations 2 and 3 on a single span give
            // min(2, 3) × 0.7 = 1.4.
            double wheelCurveHandle = (roundsStartWheel && roundsEndWheel
                    ? Math.min(startStationLength, endStationLength)
                    : roundsStartWheel ? startStationLength : endStationLength) * 0.7D;
            // Sag overrides every other shape; otherwise spans touching no wheel are straight, and
            // spans touching a wheel curve so the wheel end leaves along the flat travel
            // direction, with the chord direction at any support end.
            RouteSegment span = sagLevel > 0
                    ? new CatenarySegment(railStart, railEnd, StationLocation.NONE, sagLevel)
                    : !roundsStartWheel && !roundsEndWheel
                    ? new LineSegment(railStart, railEnd, StationLocation.NONE)
                    : new CubicBezierSegment(railStart, railEnd,
                            roundsStartWheel ? travelDirection : guideTangent,
                            roundsEndWheel ? travelDirection : guideTangent, StationLocation.NONE,
                            wheelCurveHandle);
            // The gap before a span that starts at a support is the passage over that support;
            // with no sag it is rounded by a Bézier following both neighbouring tangents, with sag
            // it is joined straight.
            appendSegment(segments, span, from.support && sagLevel == 0);

            // Mirror of the start connector: from the span's end to the end wheel's rim, tagged as
            // the end station.
            if (i == anchors.size() - 2 && endStationLength > EPSILON) {
                Vec3 wheelRail = to.position.add(endOffsetDirection.scale(endOffset));
                appendSegment(segments, new LineSegment(railEnd, wheelRail,
                        new StationLocation(endWheel, cableSide, false)));
            }
        }
    }

    private static void appendSegment(List<RouteSegment> segments, RouteSegment next) {
        appendSegment(segments, next, false);
    }

    /**
     * Inserts a join only when the gap exceeds about 0.001 blocks, since EPSILON is compared with
     * a squared distance; smaller gaps stay as they are. Joins are tagged NONE, so they count as
     * outside any station.
     */
    private static void appendSegment(List<RouteSegment> segments, RouteSegment next,
            boolean roundSupportTransition) {
        if (!segments.isEmpty()) {
            RouteSegment previous = segments.getLast();
            Vec3 previousEnd = previous.end();
            if (previousEnd.distanceToSqr(next.start()) > EPSILON) {
                if (roundSupportTransition) {
                    segments.add(new CubicBezierSegment(previousEnd, next.start(),
                            previous.endTangent(), next.startTangent(), StationLocation.NONE));
                } else {
                    segments.add(new LineSegment(previousEnd, next.start(), StationLocation.NONE));
                }
            }
        }
        segments.add(next);
    }

    /**
     * Sum of segment lengths; SupportedRoute keeps the same running sum per segment in its ends
     * arrays.
     */
    private static double routeLength(List<RouteSegment> segments) {
        double length = 0.0D;
        for (RouteSegment segment : segments) {
            length += segment.length();
        }
        return length;
    }

    /**
     * Returns how far the lowest cable point hangs below the lower span end; zero level or a
     * near-vertical span gives no drop.
     */
    private static double sagAmount(int sagLevel, double horizontalSpan) {
        if (sagLevel <= 0 || horizontalSpan < EPSILON) {
            return 0.0D;
        }
        // The drop grows with the span up to a cap, scaled by the level's strength.
        double strength = switch (Math.clamp(sagLevel,
                SeilbahnRadBlockEntity.MIN_ROUTE_SAG, SeilbahnRadBlockEntity.MAX_ROUTE_SAG)) {
            case 1 -> 0.12D;
            case 2 -> 0.30D;
            case 3 -> 0.60D;
            case 4 -> 1.00D;
            default -> 0.0D;
        };
        // The drop is 1.5 % of the horizontal span, capped at 4.5 (reached at span 300), times the
        // level's strength. A 100-block span at level 2 drops min(4.5, 1.5) × 0.30 = 0.45; a
        // 400-block span at level 4 drops 4.5.
        return Math.min(4.5D, horizontalSpan * 0.015D) * strength;
    }

    /**
     * Horizontal unit vector from one point towards another; points less than about 0.001 apart
     * horizontally get +Z, so callers never normalise a zero vector.
     */
    private static Vec3 horizontalDirection(Vec3 from, Vec3 to) {
        Vec3 horizontal = new Vec3(to.x - from.x, 0.0D, to.z - from.z);
        return horizontal.lengthSqr() < EPSILON
                ? new Vec3(0.0D, 0.0D, 1.0D) : horizontal.normalize();
    }

    /**
     * Returns the roller direction at an interior support, and +Z for anything else.
     */
    private static Vec3 supportGuideDirection(List<RouteAnchor> anchors, int supportIndex, int sagLevel) {
        RouteAnchor support = anchors.get(supportIndex);
        if (!support.support || supportIndex <= 0 || supportIndex >= anchors.size() - 1) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        return supportRollerTangent(anchors.get(supportIndex - 1).position, support.position,
                anchors.get(supportIndex + 1).position, sagLevel);
    }

    /**
     * Roller direction at a support: the normalized blend of the incoming and
     * outgoing cable tangents, falling back to the outgoing one.
     */
    public static Vec3 supportRollerTangent(Vec3 previous, Vec3 support, Vec3 next, int sagLevel) {
        Vec3 incoming = sagTangent(previous, support, false, sagLevel);
        Vec3 outgoing = sagTangent(support, next, true, sagLevel);
        Vec3 blended = incoming.add(outgoing);
        return blended.lengthSqr() < EPSILON ? outgoing : blended.normalize();
    }

    /**
     * Uses the catenary slope at the chosen end when a sagged profile exists; with no sag, a
     * vertical span or a negligible drop it is the chord direction.
     */
    private static Vec3 sagTangent(Vec3 start, Vec3 end, boolean atStart, int sagLevel) {
        CatenaryProfile profile = CatenaryProfile.create(start, end, sagLevel);
        if (profile != null) {
            return atStart ? profile.startTangent() : profile.endTangent();
        }
        Vec3 direction = end.subtract(start);
        return direction.lengthSqr() < EPSILON ? new Vec3(0.0D, 0.0D, 1.0D) : direction.normalize();
    }

    private static Vec3 normalizedDirection(Vec3 from, Vec3 to) {
        Vec3 direction = to.subtract(from);
        return direction.lengthSqr() < EPSILON
                ? new Vec3(0.0D, 0.0D, 1.0D) : direction.normalize();
    }

    /**
     * Rotates a horizontal vector a quarter turn about Y, e.g. (1, 0, 0) to (0, 0, 1); the Y
     * component is dropped and the horizontal length kept.
     */
    private static Vec3 perpendicular(Vec3 direction) {
        return new Vec3(-direction.z, 0.0D, direction.x);
    }

    /** Immutable view of one cable's geometry. */
    public static final class CableRenderRoute {
        private final BlockPos first;
        private final BlockPos second;
        private final List<BlockPos> supports;
        private final double firstStationLength;
        private final double secondStationLength;
        private final SupportedRoute sagRoute;

        private CableRenderRoute(BlockPos first, BlockPos second, List<BlockPos> supports,
                double firstStationLength, double secondStationLength, int sagLevel) {
            this.first = first;
            this.second = second;
            this.supports = supports;
            this.firstStationLength = firstStationLength;
            this.secondStationLength = secondStationLength;
            // A non-zero level is resolved to a segment route now; at level 0 each call goes
            // through the static queries, which read the stored sag at call time.
            this.sagRoute = sagLevel == 0 ? null
                    : GondolaTrack.supportedRoute(first, second, supports,
                    firstStationLength, secondStationLength, sagLevel);
        }

        public double length() {
            return sagRoute == null ? GondolaTrack.totalLength(first, second, supports,
                    firstStationLength, secondStationLength) : sagRoute.length();
        }

        public Vec3 pointAt(int side, double distance) {
            return sagRoute == null ? GondolaTrack.pointAt(first, second, side, distance,
                    supports, firstStationLength, secondStationLength)
                    : sagRoute.pointAt(side, distance);
        }
    }

    /**
     * support is false for the two wheel anchors at the ends and true for each support in between.
     */
    private record RouteAnchor(Vec3 position, boolean support) {
    }

    /**
     * Record equality compares the double components as Double.compare does, so station lengths
     * must match exactly to hit the cache.
     */
    private record InclinedRouteKey(
            BlockPos first, BlockPos second, double firstStationLength, double secondStationLength) {
    }

    /** Key for a route's two endpoints, independent of their order. */
    private record RouteSagKey(long first, long second) {
        /**
         * Stores the smaller long first, so (5, 3) and (3, 5) give equal keys.
         */
        private RouteSagKey {
            if (first > second) {
                long swapped = first;
                first = second;
                second = swapped;
            }
        }
    }

    /**
     * Positions on a segment are addressed by distance from start(), from 0 to length(). The
     * default tangents are the chord direction at both ends, or +Z if start and end coincide.
     */
    private interface RouteSegment {
        Vec3 start();
        Vec3 end();
        double length();
        Vec3 pointAt(double distance);
        default Vec3 startTangent() {
            Vec3 tangent = end().subtract(start());
            return tangent.lengthSqr() < EPSILON
                    ? new Vec3(0.0D, 0.0D, 1.0D) : tangent.normalize();
        }

        default Vec3 endTangent() {
            return startTangent();
        }

        /**
         * Only WheelArcSegment returns true; SupportedRoute.isWheelCurve relies on it.
         */
        default boolean isWheelArc() {
            return false;
        }

        /**
         * Spans and joins keep NONE; connectors and arcs carry their station.
         */
        default StationLocation stationLocation() {
            return StationLocation.NONE;
        }
    }

    /**
     * Straight piece; distances are clamped to its ends and a zero-length line returns end.
     */
    private record LineSegment(Vec3 start, Vec3 end, StationLocation stationLocation)
            implements RouteSegment {
        @Override
        public double length() {
            return start.distanceTo(end);
        }

        @Override
        public Vec3 pointAt(double distance) {
            double length = length();
            return length < EPSILON ? end : start.lerp(end, Math.clamp(distance / length, 0.0D, 1.0D));
        }
    }

    /**
     * Span that hangs as a catenary when create yields a profile and behaves like a straight line
     * otherwise.
     */
    private static final class CatenarySegment implements RouteSegment {
        private final Vec3 start;
        private final Vec3 end;
        private final StationLocation stationLocation;
        private final CatenaryProfile profile;

        private CatenarySegment(Vec3 start, Vec3 end, StationLocation stationLocation, int sagLevel) {
            this.start = start;
            this.end = end;
            this.stationLocation = stationLocation;
            this.profile = CatenaryProfile.create(start, end, sagLevel);
        }

        @Override
        public Vec3 start() {
            return start;
        }

        @Override
        public Vec3 end() {
            return end;
        }

        @Override
        public double length() {
            return profile == null ? start.distanceTo(end) : profile.length();
        }

        @Override
        public Vec3 pointAt(double distance) {
            if (profile == null) {
                double length = length();
                return length < EPSILON ? end
                        : start.lerp(end, Math.clamp(distance / length, 0.0D, 1.0D));
            }
            return profile.pointAtDistance(distance);
        }

        @Override
        public Vec3 startTangent() {
            return profile == null ? RouteSegment.super.startTangent() : profile.startTangent();
        }

        @Override
        public Vec3 endTangent() {
            return profile == null ? RouteSegment.super.endTangent() : profile.endTangent();
        }

        @Override
        public StationLocation stationLocation() {
            return stationLocation;
        }
    }

    /**
     * Catenary between two points whose lowest point lies the sag drop below
     * the lower endpoint; the parameter is found by bisection.
     */
    private static final class CatenaryProfile {
        private static final int SOLVER_STEPS = 56;

        private final Vec3 start;
        /**
         * x is horizontal distance from start along horizontalDirection; the curve is y(x) =
         * minimumHeight + parameter × (cosh((x − minimumX) / parameter) − 1), lowest at x =
         * minimumX.
         */
        private final Vec3 horizontalDirection;
        private final double horizontalLength;
        private final double minimumHeight;
        private final double parameter;
        private final double minimumX;
        private final double startSinh;
        private final double length;

        private CatenaryProfile(Vec3 start, Vec3 horizontalDirection, double horizontalLength,
                double minimumHeight, double parameter, double minimumX) {
            this.start = start;
            this.horizontalDirection = horizontalDirection;
            this.horizontalLength = horizontalLength;
            this.minimumHeight = minimumHeight;
            this.parameter = parameter;
            this.minimumX = minimumX;
            // Signed arc length from the low point to x is parameter × sinh((x − minimumX) /
            // parameter); keeping the sinh at x = 0 lets pointAtDistance invert it.
            this.startSinh = Math.sinh(-minimumX / parameter);
            double endSinh = Math.sinh((horizontalLength - minimumX) / parameter);
            // The total length is parameter times the difference of those sinh values at the two
            // ends.
            this.length = parameter * (endSinh - startSinh);
        }

        /**
         * Returns null when there is nothing to hang: no sag, a vertical or zero-length span, or a
         * drop below EPSILON; callers then treat the span as straight.
         */
        private static CatenaryProfile create(Vec3 start, Vec3 end, int sagLevel) {
            if (sagLevel <= 0) {
                return null;
            }
            Vec3 horizontal = new Vec3(end.x - start.x, 0.0D, end.z - start.z);
            double horizontalLength = horizontal.length();
            double drop = sagAmount(sagLevel, horizontalLength);
            if (horizontalLength < EPSILON || drop < EPSILON) {
                return null;
            }
            // The low point sits the sag drop below the lower end, so both rises are at least the
            // drop and positive.
            double minimumHeight = Math.min(start.y, end.y) - drop;
            double startRise = start.y - minimumHeight;
            double endRise = end.y - minimumHeight;
            // parameter is chosen so the two half-widths from the low point, each parameter ×
            // acosh(1 + rise / parameter), add up to the horizontal span; minimumX is the
            // start-side half-width.
            double parameter = solveParameter(horizontalLength, startRise, endRise);
            double minimumX = parameter * inverseCosh(1.0D + startRise / parameter);
            return new CatenaryProfile(start, horizontal.scale(1.0D / horizontalLength),
                    horizontalLength, minimumHeight, parameter, minimumX);
        }

        private double length() {
            return length;
        }

        /**
         * Inverts the arc length: sinh((x − minimumX) / parameter) = startSinh + s / parameter, so
         * x = minimumX + parameter × asinh(...). At s = 0 this gives x = 0 and y = minimumHeight +
         * startRise = start.y.
         */
        private Vec3 pointAtDistance(double distance) {
            double clamped = Math.clamp(distance, 0.0D, length);
            double sinhAtX = startSinh + clamped / parameter;
            // Clamping x keeps rounding from pushing it past either end.
            double x = Math.clamp(minimumX + parameter * inverseSinh(sinhAtX), 0.0D, horizontalLength);
            double localY = minimumHeight + parameter * (Math.cosh((x - minimumX) / parameter) - 1.0D);
            // The horizontal position comes from start; the height is replaced by localY.
            return start.add(horizontalDirection.scale(x)).add(0.0D, localY - start.y, 0.0D);
        }

        private Vec3 startTangent() {
            return tangentAtHorizontal(0.0D);
        }

        private Vec3 endTangent() {
            return tangentAtHorizontal(horizontalLength);
        }

        /**
         * The catenary's slope dy/dx is sinh((x − minimumX) / parameter); adding it as a Y
         * component to the unit horizontal direction and normalising gives the 3D tangent.
         */
        private Vec3 tangentAtHorizontal(double x) {
            return horizontalDirection.add(0.0D, Math.sinh((x - minimumX) / parameter), 0.0D)
                    .normalize();
        }

        /**
         * Upper is doubled until the projected width reaches the span, then 56 halvings narrow
         * [lower, upper] by a factor of 2^56. A larger parameter gives a flatter, wider curve for
         * the same rises, which keeps lower below and upper at or above the target.
         */
        private static double solveParameter(double horizontalLength, double startRise, double endRise) {
            double lower = Math.max(0.00001D, horizontalLength * 0.000001D);
            double upper = Math.max(1.0D, horizontalLength);
            while (horizontalProjection(upper, startRise, endRise) < horizontalLength) {
                upper *= 2.0D;
            }
            for (int step = 0; step < SOLVER_STEPS; step++) {
                double middle = (lower + upper) * 0.5D;
                if (horizontalProjection(middle, startRise, endRise) < horizontalLength) {
                    lower = middle;
                } else {
                    upper = middle;
                }
            }
            return (lower + upper) * 0.5D;
        }

        /**
         * Horizontal width of a catenary with this parameter whose ends rise startRise and endRise
         * above its lowest point.
         */
        private static double horizontalProjection(double parameter, double startRise, double endRise) {
            return parameter * (inverseCosh(1.0D + startRise / parameter)
                    + inverseCosh(1.0D + endRise / parameter));
        }

        /**
         * Standard logarithmic forms; inverseCosh needs a value of at least 1, which 1 + rise /
         * parameter meets for positive rise and parameter.
         */
        private static double inverseSinh(double value) {
            return Math.log(value + Math.sqrt(value * value + 1.0D));
        }

        private static double inverseCosh(double value) {
            return Math.log(value + Math.sqrt(value * value - 1.0D));
        }
    }

    /**
     * Control points sit along the given tangents, and arc length is tabulated at 16 evenly spaced
     * parameter values so positions can be looked up by distance.
     */
    private static final class CubicBezierSegment implements RouteSegment {
        private static final int ARC_LENGTH_SAMPLES = 16;

        private final Vec3 start;
        private final Vec3 firstControl;
        private final Vec3 secondControl;
        private final Vec3 end;
        private final StationLocation stationLocation;
        private final double[] cumulativeLengths = new double[ARC_LENGTH_SAMPLES + 1];

        private CubicBezierSegment(Vec3 start, Vec3 end, Vec3 startTangent, Vec3 endTangent,
                StationLocation stationLocation) {
            this(start, end, startTangent, endTangent, stationLocation,
                    0.8280000000000001D);
        }

        private CubicBezierSegment(Vec3 start, Vec3 end, Vec3 startTangent, Vec3 endTangent,
                StationLocation stationLocation, double maximumHandleLength) {
            this.start = start;
            this.end = end;
            this.stationLocation = stationLocation;
            double guideGap = start.distanceTo(end);
            // Handles are capped at 34 % of the chord and at the given maximum: a 2-block gap with
            // the default cap of 0.828 gets min(0.828, 0.68) = 0.68.
            double handleLength = Math.min(maximumHandleLength, guideGap * 0.34D);
            firstControl = start.add(normalizedOrDefault(startTangent).scale(handleLength));
            secondControl = end.subtract(normalizedOrDefault(endTangent).scale(handleLength));

            // Chords between sampled points undershoot the curve slightly, and length() reports
            // this polyline sum.
            Vec3 previous = start;
            cumulativeLengths[0] = 0.0D;
            for (int index = 1; index <= ARC_LENGTH_SAMPLES; index++) {
                Vec3 point = pointFor(index / (double) ARC_LENGTH_SAMPLES);
                cumulativeLengths[index] = cumulativeLengths[index - 1] + previous.distanceTo(point);
                previous = point;
            }
        }

        @Override
        public Vec3 start() {
            return start;
        }

        @Override
        public Vec3 end() {
            return end;
        }

        @Override
        public double length() {
            return cumulativeLengths[ARC_LENGTH_SAMPLES];
        }

        @Override
        public Vec3 pointAt(double distance) {
            double totalLength = length();
            if (totalLength < EPSILON) {
                return end;
            }
            // Finds the first table entry at or past the distance and interpolates t linearly
            // inside that sample. If entry 3 covers [1.0, 1.5], distance 1.25 gives fraction 0.5
            // and t = 2.5 / 16 = 0.15625.
            double clamped = Math.clamp(distance, 0.0D, totalLength);
            for (int index = 1; index <= ARC_LENGTH_SAMPLES; index++) {
                if (clamped <= cumulativeLengths[index]) {
                    double before = cumulativeLengths[index - 1];
                    double span = cumulativeLengths[index] - before;
                    double fraction = span < EPSILON ? 0.0D : (clamped - before) / span;
                    double t = (index - 1 + fraction) / ARC_LENGTH_SAMPLES;
                    return pointFor(t);
                }
            }
            return end;
        }

        @Override
        public Vec3 startTangent() {
            // Tangents come from the control handles; a zero-length handle, as when start and end
            // coincide, yields +Z.
            return normalizedOrDefault(firstControl.subtract(start));
        }

        @Override
        public Vec3 endTangent() {
            return normalizedOrDefault(end.subtract(secondControl));
        }

        @Override
        public StationLocation stationLocation() {
            return stationLocation;
        }

        /**
         * Bernstein form of the cubic, with weights (1−t)³, 3(1−t)²t, 3(1−t)t² and t³.
         */
        private Vec3 pointFor(double t) {
            double inverse = 1.0D - t;
            return start.scale(inverse * inverse * inverse)
                    .add(firstControl.scale(3.0D * inverse * inverse * t))
                    .add(secondControl.scale(3.0D * inverse * t * t))
                    .add(end.scale(t * t * t));
        }

        private static Vec3 normalizedOrDefault(Vec3 vector) {
            return vector.lengthSqr() < EPSILON ? new Vec3(0.0D, 0.0D, 1.0D) : vector.normalize();
        }
    }

    /**
     * Half turn of radius SIDE_OFFSET about a wheel centre. The second-wheel arc runs from the
     * side's rim forward round the far side to the opposite rim; the first-wheel arc runs from the
     * opposite rim round behind the wheel back to the side's rim.
     */
    private record WheelArcSegment(
            Vec3 center, Vec3 direction, Vec3 perpendicular, int side, boolean firstWheel,
            StationLocation stationLocation) implements RouteSegment {
        @Override
        public Vec3 start() {
            return pointAt(0.0D);
        }

        @Override
        public Vec3 end() {
            return pointAt(length());
        }

        @Override
        public double length() {
            return Math.PI * SIDE_OFFSET;
        }

        @Override
        public Vec3 pointAt(double distance) {
            // Angle is arc length over radius, clamped to the half circle.
            double angle = Math.clamp(distance / SIDE_OFFSET, 0.0D, Math.PI);
            return firstWheel
                    ? center.subtract(perpendicular.scale(side * Math.cos(angle) * SIDE_OFFSET))
                            .subtract(direction.scale(Math.sin(angle) * SIDE_OFFSET))
                    : center.add(perpendicular.scale(side * Math.cos(angle) * SIDE_OFFSET))
                            .add(direction.scale(Math.sin(angle) * SIDE_OFFSET));
        }

        @Override
        public boolean isWheelArc() {
            return true;
        }
    }

    /**
     * Holds both loops of a route; side < 0 selects the negative loop and any other side the
     * positive one. Each ends array holds the running total after each segment, so a distance maps
     * to a segment by binary search.
     */
    private static final class SupportedRoute {
        private final List<RouteSegment> positiveSegments;
        private final List<RouteSegment> negativeSegments;
        private final double[] positiveEnds;
        private final double[] negativeEnds;

        private SupportedRoute(List<RouteSegment> positiveSegments, List<RouteSegment> negativeSegments) {
            this.positiveSegments = positiveSegments;
            this.negativeSegments = negativeSegments;
            this.positiveEnds = cumulativeEnds(positiveSegments);
            this.negativeEnds = cumulativeEnds(negativeSegments);
        }

        private static double[] cumulativeEnds(List<RouteSegment> segments) {
            double[] ends = new double[segments.size()];
            double travelled = 0.0D;
            for (int i = 0; i < ends.length; i++) {
                travelled += segments.get(i).length();
                ends[i] = travelled;
            }
            return ends;
        }

        double length() {
            // Reports the positive loop's total; pointAt and the other queries on the negative
            // side wrap on the negative loop's own total.
            return positiveEnds.length == 0 ? 0.0D : positiveEnds[positiveEnds.length - 1];
        }

        /**
         * Lower-bound search: the first segment whose end is at or beyond the distance, or
         * ends.length if none. With ends [2, 18, 20], distance 2 gives index 0.
         */
        private static int firstEndingAtOrAfter(double[] ends, double distance) {
            int low = 0;
            int high = ends.length;
            while (low < high) {
                int middle = (low + high) >>> 1;
                if (ends[middle] >= distance) {
                    high = middle;
                } else {
                    low = middle + 1;
                }
            }
            return low;
        }

        /**
         * Upper-bound variant: distance 2 with ends [2, 18, 20] gives index 1, so a point exactly
         * on a boundary belongs to the following segment.
         */
        private static int firstEndingAfter(double[] ends, double distance) {
            int low = 0;
            int high = ends.length;
            while (low < high) {
                int middle = (low + high) >>> 1;
                if (ends[middle] > distance) {
                    high = middle;
                } else {
                    low = middle + 1;
                }
            }
            return low;
        }

        /**
         * Wraps with % and a shift for negatives (−1 on a 50 loop becomes 49), without the flat
         * path's micro-unit rounding; a boundary distance resolves to the end of the earlier
         * segment.
         */
        Vec3 pointAt(int side, double distance) {
            List<RouteSegment> segments = side < 0 ? negativeSegments : positiveSegments;
            double[] ends = side < 0 ? negativeEnds : positiveEnds;
            double length = ends.length == 0 ? 0.0D : ends[ends.length - 1];
            if (length < EPSILON) {
                return segments.getFirst().start();
            }
            double remaining = distance % length;
            if (remaining < 0.0D) {
                remaining += length;
            }
            int index = firstEndingAtOrAfter(ends, remaining);
            if (index >= ends.length) {
                return segments.getLast().end();
            }
            double segmentStart = index == 0 ? 0.0D : ends[index - 1];
            return segments.get(index).pointAt(remaining - segmentStart);
        }

        boolean isWheelCurve(int side, double distance) {
            List<RouteSegment> segments = side < 0 ? negativeSegments : positiveSegments;
            double[] ends = side < 0 ? negativeEnds : positiveEnds;
            double length = ends.length == 0 ? 0.0D : ends[ends.length - 1];
            if (length < EPSILON) {
                return false;
            }
            double wrapped = distance % length;
            if (wrapped < 0.0D) {
                wrapped += length;
            }
            // The upper-bound search makes a boundary count as the start of the next segment,
            // matching the flat path's half-open ranges.
            int index = firstEndingAfter(ends, wrapped);
            return index < ends.length && segments.get(index).isWheelArc();
        }

        StationLocation stationLocation(int side, double distance) {
            List<RouteSegment> segments = side < 0 ? negativeSegments : positiveSegments;
            double[] ends = side < 0 ? negativeEnds : positiveEnds;
            double length = ends.length == 0 ? 0.0D : ends[ends.length - 1];
            if (length < EPSILON) {
                return StationLocation.NONE;
            }
            double wrapped = distance % length;
            if (wrapped < 0.0D) {
                wrapped += length;
            }
            int index = firstEndingAfter(ends, wrapped);
            return index < ends.length ? segments.get(index).stationLocation() : StationLocation.NONE;
        }
    }

    /**
     * Precomputed geometry for a level route without supports: centres, unit route direction, a
     * sideways vector already scaled to SIDE_OFFSET with side's sign, the clamped connector
     * lengths and the outbound and return main spans.
     */
    private static final class TrackFrame {
        private final Vec3 firstCenter;
        private final Vec3 secondCenter;
        private final Vec3 horizontalDirection;
        private final Vec3 perpendicular;
        private final double firstConnectorLength;
        private final double secondConnectorLength;
        private final Vec3 mainStart;
        private final Vec3 mainEnd;
        private final Vec3 mainDirection;
        private final double mainLength;
        private final Vec3 returnMainStart;
        private final Vec3 returnMainEnd;
        private final Vec3 returnMainDirection;
        private final double returnMainLength;

        private TrackFrame(Vec3 firstCenter, Vec3 secondCenter, Vec3 horizontalDirection, Vec3 perpendicular,
                double firstConnectorLength, double secondConnectorLength,
                Vec3 mainStart, Vec3 mainEnd, Vec3 mainDirection, double mainLength,
                Vec3 returnMainStart, Vec3 returnMainEnd,
                Vec3 returnMainDirection, double returnMainLength) {
            this.firstCenter = firstCenter;
            this.secondCenter = secondCenter;
            this.horizontalDirection = horizontalDirection;
            this.perpendicular = perpendicular;
            this.firstConnectorLength = firstConnectorLength;
            this.secondConnectorLength = secondConnectorLength;
            this.mainStart = mainStart;
            this.mainEnd = mainEnd;
            this.mainDirection = mainDirection;
            this.mainLength = mainLength;
            this.returnMainStart = returnMainStart;
            this.returnMainEnd = returnMainEnd;
            this.returnMainDirection = returnMainDirection;
            this.returnMainLength = returnMainLength;
        }
    }

    /** Station wheel, cable side and wheel-curve flag for a position on the route. */
    public record StationLocation(int wheel, int cableSide, boolean onWheelCurve) {
        public static final int FIRST_WHEEL = 0;
        public static final int SECOND_WHEEL = 1;
        /**
         * Wheel -1 makes inStation false, and cableSide -1 matches neither cable constant.
         */
        public static final StationLocation NONE = new StationLocation(-1, -1, false);

        public boolean inStation() {
            return wheel == FIRST_WHEEL || wheel == SECOND_WHEEL;
        }
    }

    /** Wraps a distance onto [0, length) at micro-unit precision. */
    private static double wrapDistance(double distance, double length) {
        // For example 60.5 on a 55.33 loop gives 5.17; a zero length makes the divisor 1 and the
        // result 0.
        return Math.floorMod(Math.round(distance * 1_000_000.0D),
                Math.max(1L, Math.round(length * 1_000_000.0D))) / 1_000_000.0D;
    }

    /**
     * All three geometry modes anchor the wheels here, at block centre plus HEIGHT_OFFSET.
     */
    private static Vec3 center(BlockPos pos) {
        return Vec3.atCenterOf(pos).add(0.0D, HEIGHT_OFFSET, 0.0D);
    }

    /**
     * Station connector lengths, clamped at zero and scaled down together when
     * their sum exceeds the horizontal span.
     */
    public static ConnectorLengths connectorLengths(BlockPos first, BlockPos second,
            double firstStationLength, double secondStationLength) {
        // Only the horizontal span counts. Wheels 3 blocks apart with 2 + 2 requested give scale
        // 0.75, so 1.5 each; negative requests count as zero.
        Vec3 travel = center(second).subtract(center(first));
        double horizontalLength = Math.sqrt(travel.x * travel.x + travel.z * travel.z);
        double firstLength = Math.max(0.0D, firstStationLength);
        double secondLength = Math.max(0.0D, secondStationLength);
        double requestedTotal = firstLength + secondLength;
        if (requestedTotal > horizontalLength && requestedTotal > EPSILON) {
            double scale = horizontalLength / requestedTotal;
            firstLength *= scale;
            secondLength *= scale;
        }
        return new ConnectorLengths(firstLength, secondLength);
    }

    /**
     * Builds the flat loop's geometry for one side; pointAt and the canonical-side queries read
     * section lengths from it.
     */
    private static TrackFrame frame(BlockPos first, BlockPos second, int side,
            double firstStationLength, double secondStationLength) {
        Vec3 firstCenter = center(first);
        Vec3 secondCenter = center(second);
        Vec3 travel = secondCenter.subtract(firstCenter);
        double horizontalLength = Math.sqrt(travel.x * travel.x + travel.z * travel.z);
        // Wheels stacked in one column fall back to +Z, as horizontalDirection does.
        Vec3 horizontalDirection = horizontalLength < EPSILON
                ? new Vec3(0.0D, 0.0D, 1.0D)
                : new Vec3(travel.x / horizontalLength, 0.0D, travel.z / horizontalLength);
        // side 0 counts as positive here, as in SupportedRoute.
        Vec3 perpendicular = new Vec3(-horizontalDirection.z, 0.0D, horizontalDirection.x)
                .scale(SIDE_OFFSET * (side < 0 ? -1.0D : 1.0D));
        ConnectorLengths connectorLengths = connectorLengths(
                first, second, firstStationLength, secondStationLength);

        // The outbound main span runs between the two connector ends on the +perpendicular line.
        Vec3 mainStart = firstCenter.add(perpendicular).add(horizontalDirection.scale(connectorLengths.first));
        Vec3 mainEnd = secondCenter.add(perpendicular).subtract(horizontalDirection.scale(connectorLengths.second));
        Vec3 mainVector = mainEnd.subtract(mainStart);
        double mainLength = mainVector.length();
        // With zero length the direction is zero, and pointAt never enters that branch because d <
        // 0 is false.
        Vec3 mainDirection = mainLength < EPSILON
                ? Vec3.ZERO : mainVector.scale(1.0D / mainLength);

        // The return main span runs the other way on the −perpendicular line, from the second
        // wheel's connector end to the first's.
        Vec3 returnMainStart = secondCenter.subtract(perpendicular).subtract(horizontalDirection.scale(connectorLengths.second));
        Vec3 returnMainEnd = firstCenter.subtract(perpendicular).add(horizontalDirection.scale(connectorLengths.first));
        Vec3 returnMainVector = returnMainEnd.subtract(returnMainStart);
        double returnMainLength = returnMainVector.length();
        Vec3 returnMainDirection = returnMainLength < EPSILON
                ? Vec3.ZERO : returnMainVector.scale(1.0D / returnMainLength);

        return new TrackFrame(firstCenter, secondCenter, horizontalDirection, perpendicular, connectorLengths.first,
                connectorLengths.second, mainStart, mainEnd, mainDirection, mainLength,
                returnMainStart, returnMainEnd, returnMainDirection, returnMainLength);
    }

    /**
     * Connector lengths after clamping at zero and scaling to fit the horizontal span.
     */
    public record ConnectorLengths(double first, double second) {
    }
}
