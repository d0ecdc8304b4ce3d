/*
 * Keeps a cableway route's supports in step with the two wheels at its ends. Each support stores a
 * previous and a next node, and findWheel follows those links outward to reach the wheels.
 * removeSupport rewrites both wheels' support lists without the removed support, then
 * configureSupportNeighbours re-links the remaining supports in order from the first wheel to the
 * second.
 */
package net.landeno.block;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class CablewayRouteManager {
    private CablewayRouteManager() {
    }

    /**
     * Returns null unless both ends resolve to wheel block entities whose connected positions
     * point at each other.
     */
    public static Route findRouteThroughSupport(Level level, CablewaySupportBlockEntity support) {
        // The first wheel is reached by following previous links and the second by following next
        // links; a support with no link yields null at once.
        BlockPos firstWheelPos = findWheel(level, support.getPreviousNode(), true);
        BlockPos secondWheelPos = findWheel(level, support.getNextNode(), false);
        if (firstWheelPos == null || secondWheelPos == null
                || !(level.getBlockEntity(firstWheelPos) instanceof SeilbahnRadBlockEntity firstWheel)
                || !(level.getBlockEntity(secondWheelPos) instanceof SeilbahnRadBlockEntity secondWheel)) {
            return null;
        }

        // Both wheels must point at each other; a pair linked only one way is treated as no route.
        if (!secondWheelPos.equals(firstWheel.getConnectedRad())
                || !firstWheelPos.equals(secondWheel.getConnectedRad())) {
            return null;
        }

        // The supports are listed as the first wheel holds them, in the order that removeSupport
        // uses for the first wheel.
        return new Route(firstWheelPos, secondWheelPos, firstWheel.getSupportPositions());
    }

    public static boolean removeSupport(Level level, CablewaySupportBlockEntity support) {
        BlockPos firstWheelPos = findWheel(level, support.getPreviousNode(), true);
        BlockPos secondWheelPos = findWheel(level, support.getNextNode(), false);
        if (firstWheelPos == null || secondWheelPos == null
                || !(level.getBlockEntity(firstWheelPos) instanceof SeilbahnRadBlockEntity firstWheel)
                || !(level.getBlockEntity(secondWheelPos) instanceof SeilbahnRadBlockEntity secondWheel)
                || !secondWheelPos.equals(firstWheel.getConnectedRad())) {
            // Any break in the chain leaves this support unlinked and returns false, so callers
            // show the not-connected message.
            support.clearRouteNeighbours();
            return false;
        }

        // This is a copy, because the edited list is handed back through connectTo; remove
        // returning false means the support is not part of this route.
        List<BlockPos> supports = new ArrayList<>(firstWheel.getSupportPositions());
        if (!supports.remove(support.getBlockPos())) {
            support.clearRouteNeighbours();
            return false;
        }

        firstWheel.connectTo(secondWheelPos, supports);
        // The second wheel gets the same supports in reverse, so each wheel receives the list
        // ordered outward from itself.
        List<BlockPos> reverse = new ArrayList<>(supports);
        Collections.reverse(reverse);
        secondWheel.connectTo(firstWheelPos, reverse);
        support.clearRouteNeighbours();
        // This runs after the removed support is cleared, so that support keeps no links while the
        // rest are re-chained around it.
        configureSupportNeighbours(level, firstWheelPos, secondWheelPos, supports);
        return true;
    }

    /**
     * Unlinks every listed position that still holds a support block entity; positions holding
     * anything else are skipped.
     */
    public static void clearSupports(Level level, SeilbahnRadBlockEntity wheel) {
        for (BlockPos supportPos : wheel.getSupportPositions()) {
            if (level.getBlockEntity(supportPos) instanceof CablewaySupportBlockEntity support) {
                support.clearRouteNeighbours();
            }
        }
    }

    /**
     * The sag comes from the first wheel, or is 0 if that position is not a wheel. Example:
     * supports [A, B] between wheels W1 and W2 give A the links W1 and B, and give B the links A
     * and W2.
     */
    public static void configureSupportNeighbours(Level level, BlockPos firstWheel, BlockPos secondWheel, List<BlockPos> supports) {
        int routeSag = level.getBlockEntity(firstWheel) instanceof SeilbahnRadBlockEntity wheel ? wheel.getRouteSag() : 0;
        BlockPos previous = firstWheel;
        for (int i = 0; i < supports.size(); i++) {
            BlockPos supportPos = supports.get(i);
            BlockPos next = i + 1 < supports.size() ? supports.get(i + 1) : secondWheel;
            if (level.getBlockEntity(supportPos) instanceof CablewaySupportBlockEntity support) {
                support.setRouteNeighbours(previous, next);
                support.setRouteSag(routeSag);
            }
            // previous advances even past a position without a support, so the next support links
            // to that position.
            previous = supportPos;
        }
    }

    /**
     * The walk is capped at 256 hops, so a cycle of links ends with null instead of looping;
     * reaching a block that is neither a support nor a wheel also yields null.
     */
    private static BlockPos findWheel(Level level, BlockPos start, boolean backwards) {
        BlockPos current = start;
        int steps = 0;
        while (current != null && steps < 256) {
            BlockEntity entity = level.getBlockEntity(current);
            if (entity instanceof SeilbahnRadBlockEntity) {
                return current;
            }
            if (!(entity instanceof CablewaySupportBlockEntity support)) {
                return null;
            }
            current = backwards ? support.getPreviousNode() : support.getNextNode();
            steps++;
        }
        return null;
    }

    public record Route(BlockPos firstWheel, BlockPos secondWheel, List<BlockPos> supports) {
    }
}
