/*
 * Handles right-clicks with the cable item in the main hand, either in the air at a looked-at
 * toboggan track or on a track anchor block, to build chain lifts in two steps. The first click
 * stores a per-player start anchor in TobogganTrackSavedData; a second click on the same track
 * either cancels, if it is within MINIMUM_LIFT_LENGTH of the start, or creates a lift from that
 * anchor to the clicked distance. On success the start support block becomes a lift motor, one
 * cable is used outside creative mode, and the track data is synced. Positions are distances along
 * the path, and on closed tracks differences wrap around the loop.
 */
package net.landeno.event;

import net.landeno.block.ModBlocks;
import net.landeno.block.TobogganChainLiftMotorBlock;
import net.landeno.block.TobogganTrack;
import net.landeno.block.TobogganTrackAnchorBlockEntity;
import net.landeno.block.TobogganTrackSavedData;
import net.landeno.item.ModItems;
import net.landeno.network.TobogganTrackPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "landeno")
public final class TobogganChainLiftEvents {
    private static final double MINIMUM_LIFT_LENGTH = 1.25;

    private TobogganChainLiftEvents() {}

    @SubscribeEvent
    public static void onChainUseInAir(PlayerInteractEvent.RightClickItem event) {
        if (event.getHand() != InteractionHand.MAIN_HAND || !event.getItemStack().is(ModItems.CABLE_ITEM.get()) || !(event.getLevel() instanceof ServerLevel level)) return;
        // With no exact anchor, the anchor nearest the looked-at distance is used.
        useChainOnTrack(event, level, TobogganTrack.findLookTarget(level, event.getEntity()), null);
    }

    @SubscribeEvent
    public static void onChainUseOnSupport(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != InteractionHand.MAIN_HAND || !event.getItemStack().is(ModItems.CABLE_ITEM.get()) || !(event.getLevel() instanceof ServerLevel level)) return;
        // Right-clicks on any other block are left to normal handling.
        if (!ModBlocks.isTobogganTrackAnchor(level.getBlockState(event.getPos()))) return;
        useChainOnTrack(event, level, TobogganTrack.findTargetAtAnchor(level, event.getPos()), event.getPos().asLong());
    }

    // First use selects the lift start anchor; a second use on the same track creates the lift or cancels it.
    private static void useChainOnTrack(PlayerInteractEvent event, ServerLevel level, TobogganTrack.TrackTarget target, Long exactClickedAnchor) {
        if (target == null) return;
        Player player = event.getEntity();
        TobogganTrackSavedData tracks = TobogganTrackSavedData.get(level);
        long clickedAnchor;
        // The clicked anchor is used only if it belongs to the target path; otherwise the nearest
        // anchor is taken.
        if (exactClickedAnchor != null && target.path().packedAnchors().contains(exactClickedAnchor)) {
            clickedAnchor = exactClickedAnchor;
        } else {
            int anchorIndex = nearestAnchorIndex(target.path(), target.distance());
            // -1 means the path has no anchors, so nothing happens.
            if (anchorIndex < 0) return;
            clickedAnchor = target.path().packedAnchors().get(anchorIndex);
        }
        // Without an exact anchor the raw look distance is kept rather than the snapped anchor's
        // distance, so a lift end may lie between anchors while the start is always an anchor.
        double clickedDistance = exactClickedAnchor != null && clickedAnchor == exactClickedAnchor ? target.path().distanceAtAnchor(clickedAnchor) : target.distance();
        // A NaN or infinite distance aborts without consuming the event.
        if (!Double.isFinite(clickedDistance)) return;
        TobogganTrackSavedData.ChainLiftSelection selection = tracks.getChainLiftSelection(player.getUUID());

        // No selection, or one on another track, starts a new selection and replaces any old one.
        if (selection == null || !selection.trackId().equals(target.path().id())) {
            tracks.setChainLiftSelection(player.getUUID(), target.path().id(), clickedAnchor);
            player.displayClientMessage(Component.translatable("message.landeno.chain_lift_start"), true);
            level.playSound(null, player.blockPosition(), SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 0.55F, 1.15F);
            consumeInteraction(event);
            return;
        }

        double startDistance = target.path().distanceAtAnchor(selection.anchor());
        // A second click within 1.25 blocks of the start cancels the selection instead of building
        // a lift.
        if (isSameLiftPoint(target.path(), startDistance, clickedDistance)) {
            tracks.setChainLiftSelection(player.getUUID(), null, 0L);
            player.displayClientMessage(Component.translatable("message.landeno.chain_lift_cancelled"), true);
            consumeInteraction(event);
            return;
        }

        BlockPos motorPos = BlockPos.of(selection.anchor());
        BlockState supportState = level.getBlockState(motorPos);
        // The start anchor must still be a plain support block; if it was broken or replaced, the
        // selection is cleared and the attempt fails.
        if (!supportState.is(ModBlocks.SOMMERRODELBAHN_STRECKENPFEILER.get())) {
            tracks.setChainLiftSelection(player.getUUID(), null, 0L);
            player.displayClientMessage(Component.translatable("message.landeno.chain_lift_failed"), true);
            consumeInteraction(event);
            return;
        }

        // The motor's shaft direction is taken from the track tangent at the start anchor.
        Direction motorFacing = shaftFacingAcrossTrack(target.path(), startDistance);
        TobogganTrackPayload.ChainLift lift = tracks.createChainLift(
                target.path().id(),
                selection.anchor(),
                clickedDistance,
                prefersForwardLiftPath(target.path(), startDistance, clickedDistance),
                motorFacing.getAxis());
        // The selection is cleared whether or not the lift was created.
        tracks.setChainLiftSelection(player.getUUID(), null, 0L);
        if (lift == null) {
            player.displayClientMessage(Component.translatable("message.landeno.chain_lift_failed"), true);
            consumeInteraction(event);
            return;
        }

        BlockState motorState = ModBlocks.SOMMERRODELBAHN_KETTENLIFT_MOTOR.get().defaultBlockState().setValue(TobogganChainLiftMotorBlock.SHAFT_FACING, motorFacing);
        // The support at the start anchor is replaced by the motor block.
        level.setBlock(motorPos, motorState, Block.UPDATE_ALL);
        if (level.getBlockEntity(motorPos) instanceof TobogganTrackAnchorBlockEntity motor) {
            // Kinetics are detached before the motor flag is set and reattached afterwards, so the
            // flag changes only while kinetics are detached.
            motor.detachKinetics();
            motor.setChainLiftMotor(true);
            motor.attachKinetics();
        }
        // In creative mode the cable is not used up.
        if (!player.getAbilities().instabuild) player.getMainHandItem().shrink(1);
        // Synced only after the lift and motor block exist, so clients receive the finished state.
        tracks.sync(level);
        player.displayClientMessage(Component.translatable("message.landeno.chain_lift_created"), true);
        level.playSound(null, motorPos, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.8F, 0.9F);
        consumeInteraction(event);
    }

    private static void consumeInteraction(PlayerInteractEvent event) {
        // Both click types are cancelled with SUCCESS; other event types are left unchanged.
        if (event instanceof PlayerInteractEvent.RightClickItem itemEvent) {
            itemEvent.setCancellationResult(InteractionResult.SUCCESS);
            itemEvent.setCanceled(true);
        } else if (event instanceof PlayerInteractEvent.RightClickBlock blockEvent) {
            blockEvent.setCancellationResult(InteractionResult.SUCCESS);
            blockEvent.setCanceled(true);
        }
    }

    private static int nearestAnchorIndex(TobogganTrack.TrackPath path, double distance) {
        int nearest = -1;
        double nearestDifference = Double.POSITIVE_INFINITY;
        for (int index = 0; index < path.packedAnchors().size(); index++) {
            double difference = Math.abs(path.distanceAtAnchor(path.packedAnchors().get(index)) - distance);
            // On a closed track the shorter way around counts; length 100, anchor at 5, distance
            // 95 gives min(90, 10) = 10.
            if (path.closed()) difference = Math.min(difference, path.length() - difference);
            // Strict less-than keeps the earlier anchor on a tie.
            if (difference < nearestDifference) {
                nearestDifference = difference;
                nearest = index;
            }
        }
        return nearest;
    }

    private static boolean isSameLiftPoint(TobogganTrack.TrackPath path, double first, double second) {
        double difference = Math.abs(first - second);
        if (path.closed()) difference = Math.min(difference, path.length() - difference);
        // Example on an open track: 10.0 and 11.0 differ by 1.0 < 1.25, so they count as the same
        // point.
        return difference < MINIMUM_LIFT_LENGTH;
    }

    private static boolean prefersForwardLiftPath(TobogganTrack.TrackPath path, double start, double end) {
        // On an open track the lift runs forward exactly when the end lies at or beyond the start.
        if (!path.closed()) return end >= start;
        // Forward distance wraps on a closed loop: length 100, start 80, end 10 gives 30 forward
        // against 70 backward, so forward is chosen; a tie also picks forward.
        double forwardDistance = end >= start ? end - start : path.length() - start + end;
        return forwardDistance <= path.length() - forwardDistance;
    }

    // Motor shaft points perpendicular to the track's horizontal direction.
    private static Direction shaftFacingAcrossTrack(TobogganTrack.TrackPath path, double distance) {
        Vec3 tangent = path.tangentAt(distance);
        // Example: tangent (0.6, 0, 0.8) is mostly along z, so the shaft faces EAST; a mostly-x
        // tangent, or a tie, gives NORTH.
        return Math.abs(tangent.x) >= Math.abs(tangent.z) ? Direction.NORTH : Direction.EAST;
    }
}
