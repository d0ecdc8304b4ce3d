/*
 * Places a gondola block on a cable route between two mutually connected wheel block entities, or
 * re-mounts an existing gondola block. Using the item in the air scans loaded chunks around the
 * player for routes and samples each one for the point nearest the look ray. It then compares that
 * point with a bridge mount found by ray through GondolaConstraintManager, and places, attaches
 * and physically assembles a gondola at whichever target is closer to the eyes. Using the item on
 * an unassembled gondola block searches for a cable or bridge point near a hanger point two blocks
 * above it. Both scans key routes by an order-independent wheel pair, so each route is sampled
 * once per scan.
 */
package net.landeno.item;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.landeno.aeronautics.GondolaConstraintManager;
import net.landeno.block.GondolaBlock;
import net.landeno.block.GondolaBlockEntity;
import net.landeno.block.GondolaTrack;
import net.landeno.block.ModBlocks;
import net.landeno.block.SeilbahnRadBlockEntity;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

public class GondolaItem extends Item {
    /**
     * Largest hanger-to-cable distance accepted when mounting an existing gondola. It is compared
     * squared in findNearestCable and also serves as the bridge search limit when no cable point
     * is found.
     */
    private static final double MAX_MANUAL_MOUNT_DISTANCE = 1.5D;

    public GondolaItem(Properties pProperties) {
        super(pProperties);
    }

    /**
     * Always adds the hold-shift hint line. The three detail lines are added only while Shift is
     * held, because Screen.hasShiftDown reads the client keyboard state.
     */
    @Override
    public void appendHoverText(ItemStack pStack, TooltipContext pContext, List<Component> pTooltipComponents,
                                TooltipFlag pTooltipFlag) {
        super.appendHoverText(pStack, pContext, pTooltipComponents, pTooltipFlag);
        pTooltipComponents.add(Component.translatable("tooltip.landeno.hold_shift").withStyle(ChatFormatting.DARK_PURPLE));
        if (!Screen.hasShiftDown()) return;
        pTooltipComponents.add(Component.translatable("tooltip.landeno.gondola.1").withStyle(ChatFormatting.GRAY));
        pTooltipComponents.add(Component.translatable("tooltip.landeno.gondola.2").withStyle(ChatFormatting.GRAY));
        pTooltipComponents.add(Component.translatable("tooltip.landeno.gondola.3").withStyle(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // On the client the method reports success without changing anything; all searching,
        // placement and item consumption happen on the server side.
        if (level.isClientSide()) return InteractionResultHolder.success(stack);

        BlockPos playerPos = player.blockPosition();
        BlockPos bestPlacePos = null;

        BlockPos bestStartWheel = null;
        BlockPos bestEndWheel = null;
        int bestSide = 1;
        double bestDistance = 0;
        double bestStartStationLength = SeilbahnRadBlockEntity.DEFAULT_STATION_LENGTH;
        double bestEndStationLength = SeilbahnRadBlockEntity.DEFAULT_STATION_LENGTH;
        List<BlockPos> bestSupports = List.of();
        Direction bestFacing = Direction.NORTH;
        // Holds the eye-to-target distance shared by cable and bridge candidates. It starts at
        // MAX_VALUE so the first candidate always wins.
        double shortestDistance = Double.MAX_VALUE;
        // A null bridge point and a NaN bridge distance mark the chosen target as a plain cable
        // mount. The assembly call below uses the null to decide whether to recompute the point
        // from GondolaTrack.
        Vec3 bestBridgePoint = null;
        double bestBridgeDistance = Double.NaN;

        // A radius of 12 spans a 25 by 25 block of 625 chunks; chunks that are not loaded are
        // skipped by hasChunk.
        int chunkRadius = 12;
        // The arithmetic shift floors block coordinates to chunk coordinates, so x = -17 gives
        // chunk -2, not -1.
        int centerChunkX = playerPos.getX() >> 4;
        int centerChunkZ = playerPos.getZ() >> 4;
        Set<RouteKey> checkedRoutes = new HashSet<>();
        Vec3 eyePos = player.getEyePosition();
        Vec3 lookVec = player.getLookAngle();

        for (int chunkX = centerChunkX - chunkRadius; chunkX <= centerChunkX + chunkRadius; chunkX++) {
            for (int chunkZ = centerChunkZ - chunkRadius; chunkZ <= centerChunkZ + chunkRadius; chunkZ++) {
                if (!level.hasChunk(chunkX, chunkZ)) continue;

                LevelChunk chunk = level.getChunk(chunkX, chunkZ);
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (be instanceof SeilbahnRadBlockEntity sRad && sRad.hasConnection()) {
                        RouteKey routeKey = RouteKey.of(sRad.getBlockPos(), sRad.getConnectedRad());
                        // Both wheels of a pair produce the same normalized key, so add returns
                        // false for the second wheel and the route is sampled only once.
                        if (!checkedRoutes.add(routeKey)) continue;

                        BlockPos p1 = routeKey.first();
                        BlockPos p2 = routeKey.second();

                        // Both ends are looked up again in key order and must point at each other;
                        // a wheel whose partner does not link back is skipped.
                        if (!(level.getBlockEntity(p1) instanceof SeilbahnRadBlockEntity sRad1) || !(level.getBlockEntity(p2) instanceof SeilbahnRadBlockEntity sRad2)) continue;
                        if (!p2.equals(sRad1.getConnectedRad()) || !p1.equals(sRad2.getConnectedRad())) continue;

                        PlacementResult result = getBestSideOnCable(eyePos, lookVec, p1, p2, sRad1.getSupportPositions(), sRad1.getStationLength(), sRad2.getStationLength());
                        if (result == null) continue;

                        // Candidates are ranked by eye distance to the centre of the target block.
                        // Ray distance only filters samples inside getBestSideOnCable.
                        double distToPlayer = eyePos.distanceTo(Vec3.atCenterOf(result.pos));
                        if (distToPlayer < shortestDistance) {
                            shortestDistance = distToPlayer;
                            bestPlacePos = result.pos;
                            bestStartWheel = p1;
                            bestEndWheel = p2;
                            bestSide = result.side;
                            bestDistance = result.distance;
                            bestStartStationLength = sRad1.getStationLength();
                            bestEndStationLength = sRad2.getStationLength();
                            bestSupports = sRad1.getSupportPositions();
                            // result.facing is NORTH when the route spans more along X, so the
                            // stored facing becomes SOUTH in that case, or WEST for EAST.
                            bestFacing = result.facing.getOpposite();
                        }
                    }
                }
            }
        }

        if (level instanceof ServerLevel serverLevel) {
            // The ray tolerance of 1.25 matches the one used for cable samples in
            // getBestSideOnCable.
            GondolaConstraintManager.BridgeMount bridge = GondolaConstraintManager.findBridgeMountByRay(
                    serverLevel, eyePos, lookVec, 1.25D);
            if (bridge != null) {
                BlockPos bridgePos = BlockPos.containing(bridge.cablePoint());
                double bridgeDistanceToPlayer = eyePos.distanceTo(Vec3.atCenterOf(bridgePos));
                // The bridge replaces the cable candidate only when strictly closer; on a tie the
                // cable target is kept.
                if (bridgeDistanceToPlayer < shortestDistance) {
                    shortestDistance = bridgeDistanceToPlayer;
                    bestPlacePos = bridgePos;
                    bestStartWheel = bridge.firstWheel();
                    bestEndWheel = bridge.secondWheel();
                    bestSide = bridge.side();
                    bestDistance = bridge.routeDistance();
                    bestBridgePoint = bridge.cablePoint();
                    bestBridgeDistance = bridge.bridgeDistance();

                    // Picks the dominant horizontal axis of the bridge tangent in the same way the
                    // cable case uses the wheel positions, then flips it.
                    Direction alongBridge = Math.abs(bridge.tangent().x) >= Math.abs(bridge.tangent().z)
                            ? Direction.NORTH : Direction.EAST;
                    bestFacing = alongBridge.getOpposite();
                }
            }
        }

        // With no cable or bridge candidate, the item passes and nothing is placed or consumed.
        if (bestPlacePos == null) {
            return InteractionResultHolder.pass(stack);
        }

        // The target block must be air. Otherwise the player gets a message, the item fails and
        // the stack is kept.
        if (!level.getBlockState(bestPlacePos).isAir()) {
            player.displayClientMessage(Component.translatable("message.landeno.gondola_blocked"), true);
            return new InteractionResultHolder<>(InteractionResult.FAIL, stack);
        }

        BlockState gondolaState = ModBlocks.GONDOLA.get().defaultBlockState();
        if (gondolaState.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING)) {
            gondolaState = gondolaState.setValue(
                    net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING,
                    bestFacing
            );
        }
        level.setBlock(bestPlacePos, gondolaState, Block.UPDATE_ALL);

        // Attachment and assembly run only if a GondolaBlockEntity is present after placement. The
        // sound, message and stack shrink below happen either way.
        if (level.getBlockEntity(bestPlacePos) instanceof GondolaBlockEntity gondola) {
            gondola.attach(bestStartWheel, bestEndWheel, bestSide, bestDistance);
            gondola.sendData();
            level.sendBlockUpdated(bestPlacePos, gondolaState, gondolaState, Block.UPDATE_ALL);
            // A chosen bridge supplies its own cable point. Otherwise the point is recomputed from
            // the route with the supports and station lengths stored for the winning route.
            GondolaConstraintManager.assembleGondola((ServerLevel) level, bestPlacePos,
                    bestBridgePoint != null ? bestBridgePoint : GondolaTrack.gondolaPointAt(bestStartWheel, bestEndWheel, bestSide, bestDistance, bestSupports,
                            bestStartStationLength, bestEndStationLength), bestStartWheel, bestEndWheel, bestSide,
                    bestDistance, bestBridgeDistance, player);
        }

        level.playSound(null, bestPlacePos, SoundEvents.STONE_PLACE, net.minecraft.sounds.SoundSource.BLOCKS, 1.0F, 1.0F);
        player.displayClientMessage(Component.translatable("message.landeno.gondola_attached"), true);
        // Players with instabuild keep the stack; everyone else loses one item.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos gondolaPos = context.getClickedPos();

        // Clicks on anything other than a gondola block pass, so only existing gondolas are
        // re-mounted here.
        if (!level.getBlockState(gondolaPos).is(ModBlocks.GONDOLA.get())) {
            return InteractionResult.PASS;
        }

        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.PASS;
        }

        if (!(level.getBlockEntity(gondolaPos) instanceof GondolaBlockEntity gondola)) {
            return InteractionResult.PASS;
        }

        Player player = context.getPlayer();
        if (player == null) {
            return InteractionResult.PASS;
        }

        // An already assembled gondola is refused before any cable search.
        if (gondola.isPhysicsAssembled()) {
            player.displayClientMessage(Component.translatable("message.landeno.gondola_already_attached"), true);
            return InteractionResult.FAIL;
        }

        CableMountResult mount = findNearestCable(level, gondolaPos);
        if (level instanceof ServerLevel bridgeLevel) {
            // The hanger point is the block centre raised by two blocks, matching hangerTop in
            // findNearestCable.
            Vec3 hanger = new Vec3(
                    gondolaPos.getX() + 0.5D,
                    gondolaPos.getY() + 2.0D,
                    gondolaPos.getZ() + 0.5D);
            // The bridge search is limited by the found cable point's distance, or by 1.5 when
            // none was found. For example, a cable point 0.9 away gives a limit of 0.9. Any bridge
            // mount returned then overrides the cable mount.
            double routeLimit = mount == null ? MAX_MANUAL_MOUNT_DISTANCE : hanger.distanceTo(mount.cablePoint());
            GondolaConstraintManager.BridgeMount bridge = GondolaConstraintManager.findBridgeMount(bridgeLevel, hanger, routeLimit);
            if (bridge != null) {
                mount = new CableMountResult(
                        bridge.firstWheel(), bridge.secondWheel(), bridge.side(),
                        bridge.routeDistance(), bridge.cablePoint(), bridge.bridgeDistance());
            }
        }
        if (mount == null) {
            player.displayClientMessage(Component.translatable("message.landeno.gondola_too_far"), true);
            return InteractionResult.FAIL;
        }

        gondola.attach(mount.firstWheel(), mount.secondWheel(), mount.side(), mount.distance());
        gondola.sendData();
        // Sending the current state as both old and new state pushes the attached block entity
        // data to clients without changing the block.
        level.sendBlockUpdated(gondolaPos, level.getBlockState(gondolaPos), level.getBlockState(gondolaPos), Block.UPDATE_ALL);
        GondolaConstraintManager.assembleGondola(serverLevel, gondolaPos, mount.cablePoint(), mount.firstWheel(),
                mount.secondWheel(), mount.side(), mount.distance(), mount.bridgeDistance(), player);
        return InteractionResult.CONSUME;
    }

    /**
     * Samples every mutually connected route near the gondola on side 1 and keeps the sample
     * closest to the hanger point. The result carries a NaN bridge distance, or is null if no
     * sample is within MAX_MANUAL_MOUNT_DISTANCE.
     */
    private CableMountResult findNearestCable(Level level, BlockPos gondolaPos) {
        Vec3 hangerTop = new Vec3(
                gondolaPos.getX() + 0.5D,
                gondolaPos.getY() + 2.0D,
                gondolaPos.getZ() + 0.5D);
        int chunkRadius = 12;
        int centerChunkX = gondolaPos.getX() >> 4;
        int centerChunkZ = gondolaPos.getZ() >> 4;
        Set<RouteKey> checkedRoutes = new HashSet<>();
        CableMountResult nearest = null;
        // Starting at 1.5 squared, which is 2.25, accepts only points strictly closer than 1.5
        // blocks and avoids square roots in the loop.
        double nearestDistanceSq = MAX_MANUAL_MOUNT_DISTANCE * MAX_MANUAL_MOUNT_DISTANCE;

        for (int chunkX = centerChunkX - chunkRadius; chunkX <= centerChunkX + chunkRadius; chunkX++) {
            for (int chunkZ = centerChunkZ - chunkRadius; chunkZ <= centerChunkZ + chunkRadius; chunkZ++) {
                if (!level.hasChunk(chunkX, chunkZ)) continue;

                LevelChunk chunk = level.getChunk(chunkX, chunkZ);
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (!(be instanceof SeilbahnRadBlockEntity sRad) || !sRad.hasConnection()) continue;

                    RouteKey routeKey = RouteKey.of(sRad.getBlockPos(), sRad.getConnectedRad());
                    if (!checkedRoutes.add(routeKey)) continue;

                    BlockPos p1 = routeKey.first();
                    BlockPos p2 = routeKey.second();
                    if (!(level.getBlockEntity(p1) instanceof SeilbahnRadBlockEntity rad1)
                            || !(level.getBlockEntity(p2) instanceof SeilbahnRadBlockEntity rad2)
                            || !p2.equals(rad1.getConnectedRad())
                            || !p1.equals(rad2.getConnectedRad())) continue;

                    double routeLength = GondolaTrack.totalLength(p1, p2, rad1.getSupportPositions(),
                            rad1.getStationLength(), rad2.getStationLength());
                    // Takes four samples per block with a floor of 64. A 30-block route gives 120
                    // samples spaced 0.25 apart, while a 10-block route is raised to 64 samples
                    // spaced about 0.156 apart.
                    int samples = Math.max(64, (int) Math.ceil(routeLength * 4.0D));
                    // The inclusive bound yields samples + 1 points, so both route ends are
                    // tested.
                    for (int index = 0; index <= samples; index++) {
                        double distance = routeLength * index / samples;
                        Vec3 cablePoint = GondolaTrack.gondolaPointAt(p1, p2, 1, distance, rad1.getSupportPositions(),
                                rad1.getStationLength(), rad2.getStationLength());
                        double distanceSq = hangerTop.distanceToSqr(cablePoint);
                        if (distanceSq < nearestDistanceSq) {
                            nearest = new CableMountResult(p1, p2, 1, distance, cablePoint, Double.NaN);
                            nearestDistanceSq = distanceSq;
                        }
                    }
                }
            }
        }
        return nearest;
    }

    /**
     * Mutable holder for the best cable sample: the block position, side, distance along the
     * route, and the axis facing before it is flipped by the caller.
     */
    private static class PlacementResult {
        BlockPos pos;
        int side;
        double distance;
        Direction facing;

        PlacementResult(BlockPos pos, int side, double distance, Direction facing) {
            this.pos = pos;
            this.side = side;
            this.distance = distance;
            this.facing = facing;
        }
    }

    private record RouteKey(BlockPos first, BlockPos second) {
        private static RouteKey of(BlockPos a, BlockPos b) {
            // Ordering by the packed long makes (a, b) and (b, a) produce equal keys. Record
            // equality then lets the HashSet detect the duplicate route.
            return a.asLong() <= b.asLong() ? new RouteKey(a, b) : new RouteKey(b, a);
        }
    }

    /**
     * Shared by cable and bridge mounts; bridgeDistance is NaN for plain cable mounts.
     */
    private record CableMountResult(BlockPos firstWheel, BlockPos secondWheel, int side, double distance,
                                    Vec3 cablePoint, double bridgeDistance) {
    }

    /**
     * Samples one route on side 1 and returns the sample nearest the look ray within 1.25 blocks,
     * or null. Eight samples per block with a floor of 64 give a 20-block route 160 samples,
     * spaced 0.125 apart.
     */
    private PlacementResult getBestSideOnCable(Vec3 eyePos, Vec3 lookVec, BlockPos p1, BlockPos p2,
                                               java.util.List<BlockPos> supports, double firstStationLength,
                                               double secondStationLength) {
        BlockPos bestPos = null;
        int bestSide = 1;
        double bestDistance = 0;
        Direction bestFacing = Direction.NORTH;
        double minRayDist = Double.MAX_VALUE;

        int side = 1;
        double routeLength = GondolaTrack.totalLength(p1, p2, supports, firstStationLength, secondStationLength);
        int samples = Math.max(64, (int) Math.ceil(routeLength * 8.0D));
        for (int i = 0; i <= samples; i++) {
            double distance = routeLength * i / samples;
            Vec3 cablePoint = GondolaTrack.gondolaPointAt(p1, p2, side, distance, supports, firstStationLength, secondStationLength);
            // getLookAngle gives a unit vector, so the dot product is the distance along the ray
            // to the foot of the perpendicular. Points at or behind the eye are skipped.
            double projection = cablePoint.subtract(eyePos).dot(lookVec);
            if (projection <= 0) continue;

            Vec3 rayPoint = eyePos.add(lookVec.scale(projection));
            double rayDist = cablePoint.distanceTo(rayPoint);
            // A sample must lie within 1.25 blocks of the ray and beat the best so far. For
            // example, a point 0.5 off the ray replaces an earlier one that was 0.8 off.
            if (rayDist < minRayDist && rayDist < 1.25) {
                minRayDist = rayDist;
                bestPos = BlockPos.containing(cablePoint);
                bestSide = side;
                bestDistance = distance;
                // The facing depends only on the two wheels, not on the sample. Wheels at x 0 and
                // 10 with z 0 and 3 give NORTH because the X span of 10 is at least the Z span of
                // 3.
                bestFacing = Math.abs(p2.getX() - p1.getX()) >= Math.abs(p2.getZ() - p1.getZ())
                        ? Direction.NORTH : Direction.EAST;
            }
        }
        return bestPos != null ? new PlacementResult(bestPos, bestSide, bestDistance, bestFacing) : null;
    }
}
