/*
 * Lets a player holding the cable item pick a start anchor on toboggan track and preview where a
 * chain lift would end. A main-hand use click selects the nearest anchor of the targeted chain,
 * and a second click on the same chain clears the selection. Each tick, refresh checks the
 * selection against TobogganTrackClientData and rebuilds a PlacementPreview from the hovered
 * point, which getPreview hands out per dimension. Targets come from a crosshair hit on an anchor
 * block, or else from an 8-block view ray matched against the chain's sampled segments. The static
 * selection and preview are cleared whenever the cable leaves the main hand.
 */
package net.landeno.client;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.landeno.block.ModBlocks;
import net.landeno.item.ModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;

@EventBusSubscriber(modid = "landeno", value = Dist.CLIENT)
public final class TobogganChainLiftClientEditor
{
    private static final double RAY_LENGTH = 8.0D;
    /**
     * These are squared distances: the hit radius is 1 block, the release distance is 0.2 blocks
     * and the minimum lift length is 1.25 blocks.
     */
    private static final double HIT_RADIUS_SQR = 1.0D;
    private static final double INITIAL_CLICK_RELEASE_DISTANCE_SQR = 0.2D * 0.2D;
    private static final double MINIMUM_VISIBLE_LIFT_LENGTH_SQR = 1.25D * 1.25D;
    private static AnchorSelection selected;
    private static PlacementPreview preview;

    private TobogganChainLiftClientEditor()
    {
    }

    /**
     * This returns null when there is no preview or when the preview belongs to another dimension.
     */
    public static PlacementPreview getPreview(ResourceLocation dimension)
    {
        return preview != null && preview.dimension().equals(dimension) ? preview : null;
    }

    @SubscribeEvent
    public static void onChainUse(InputEvent.InteractionKeyMappingTriggered event)
    {
        // Only main-hand use-item presses are handled; attack and pick presses fall through
        // untouched.
        if (!event.isUseItem() || event.getHand() != InteractionHand.MAIN_HAND)
        {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || !minecraft.player.getMainHandItem().is(ModItems.CABLE_ITEM.get()))
        {
            return;
        }

        ClientTarget target = findTarget(minecraft);
        if (target == null)
        {
            return;
        }

        // Both branches clear the selection; only a click on a different chain, or a click with
        // nothing selected, makes a new selection.
        if (selected != null && selected.chainId().equals(target.chainId()))
        {
            if (selected.anchor().equals(target.anchor()))
            {
                // Clicking the selected anchor again clears the selection.
                selected = null;
            }
            else
            {
                // Clicking elsewhere on the same chain also clears it.
                selected = null;
            }
        }
        else
        {
            // The dimension and first click point are kept so refresh can look the chain up again
            // and measure how far the cursor has moved.
            selected = new AnchorSelection(minecraft.level.dimension().location(),
                    target.chainId(), target.anchor(), target.point());
        }
        // The preview is rebuilt right away, without waiting for the next tick.
        refresh(minecraft);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event)
    {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null
                || minecraft.player == null
                || !minecraft.player.getMainHandItem().is(ModItems.CABLE_ITEM.get()))
        {
            selected = null;
            preview = null;
            return;
        }
        refresh(minecraft);
    }

    private static void refresh(Minecraft minecraft)
    {
        if (selected == null || minecraft.level == null)
        {
            preview = null;
            return;
        }
        TobogganTrackClientData.ChainGeometry chain = TobogganTrackClientData.getChain(
                selected.dimension(), selected.chainId());
        // The selection is dropped if its chain is no longer known or the selected anchor has been
        // removed from it.
        if (chain == null || !chain.anchors().contains(selected.anchor()))
        {
            selected = null;
            preview = null;
            return;
        }
        ClientTarget hovered = findTarget(minecraft);
        // The end point is set only while hovering the same chain; hovering nothing or another
        // chain gives a null end, which makes hasValidEnd false.
        Vec3 end = hovered != null && hovered.chainId().equals(selected.chainId()) ? hovered.point() : null;
        boolean movedAwayFromFirstClick = end != null
                && end.distanceToSqr(selected.initialClickPoint()) > INITIAL_CLICK_RELEASE_DISTANCE_SQR;
        // Length is measured from the anchor's block centre raised 0.52; for an anchor at (0, 64,
        // 0) that point is (0.5, 65.02, 0.5), and an end 1 block away gives 1.0 < 1.5625, so the
        // end is not valid.
        boolean longEnoughToCreate = end != null && end.distanceToSqr(Vec3.atCenterOf(selected.anchor()).add(0, 0.52D, 0)) >= MINIMUM_VISIBLE_LIFT_LENGTH_SQR;
        preview = new PlacementPreview(selected.dimension(), selected.chainId(), selected.anchor(),
                end, hovered == null ? null : hovered.anchor(), movedAwayFromFirstClick && longEnoughToCreate);
    }

    private static ClientTarget findTarget(Minecraft minecraft)
    {
        ResourceLocation dimension = minecraft.level.dimension().location();
        // A direct crosshair hit on an anchor block of a known chain takes priority; an anchor
        // block that belongs to no chain falls through to the ray search.
        if (minecraft.hitResult instanceof BlockHitResult blockHit
                && ModBlocks.isTobogganTrackAnchor(minecraft.level.getBlockState(blockHit.getBlockPos())))
        {
            BlockPos clicked = blockHit.getBlockPos();
            for (TobogganTrackClientData.ChainGeometry chain : TobogganTrackClientData.getChains(dimension))
            {
                if (chain.anchors().contains(clicked))
                {
                    return new ClientTarget(chain.id(), clicked, Vec3.atCenterOf(clicked).add(0, 0.52D, 0));
                }
            }
        }

        Vec3 eye = minecraft.player.getEyePosition();
        Vec3 direction = minecraft.player.getViewVector(1.0F).normalize().scale(RAY_LENGTH);
        Vec3 rayEnd = eye.add(direction);
        TobogganTrackClientData.ChainGeometry nearestChain = null;
        Vec3 nearestPoint = null;
        double nearestAlongRay = Double.POSITIVE_INFINITY;

        for (TobogganTrackClientData.ChainGeometry chain : TobogganTrackClientData.getChains(dimension))
        {
            List<Vec3> points = chain.sampledPoints();
            // Consecutive sampled points form the segments, so a chain with fewer than two points
            // offers none.
            for (int index = 0; index + 1 < points.size(); index++)
            {
                ClosestPoints closest = closestPoints(points.get(index), points.get(index + 1), eye, rayEnd);
                // Only segments within the hit radius of the ray count; the one nearest along the ray wins.
                double rayError = closest.trackPoint().distanceToSqr(closest.rayPoint());
                double alongRay = eye.distanceTo(closest.rayPoint());
                if (rayError <= HIT_RADIUS_SQR && alongRay < nearestAlongRay)
                {
                    nearestAlongRay = alongRay;
                    nearestChain = chain;
                    nearestPoint = closest.trackPoint();
                }
            }
        }
        if (nearestChain == null)
        {
            return null;
        }
        Vec3 pickedPoint = nearestPoint;
        // The target anchor is the chain's anchor whose raised centre lies closest to the picked
        // track point; a chain with no anchors yields no target.
        BlockPos nearestAnchor = nearestChain.anchors().stream()
                .min(Comparator.comparingDouble(anchor -> Vec3.atCenterOf(anchor)
                        .add(0, 0.52D, 0).distanceToSqr(pickedPoint)))
                .orElse(null);
        return nearestAnchor == null ? null : new ClientTarget(nearestChain.id(), nearestAnchor, pickedPoint);
    }

    /**
     * Finds the closest pair of points between the track segment and the ray segment, each
     * parameter clamped to 0–1. The track parameter is solved first, the ray parameter is derived
     * from it, and then the track parameter is solved again from the clamped ray parameter so the
     * clamped ends stay consistent.
     */
    private static ClosestPoints closestPoints(Vec3 trackStart, Vec3 trackEnd, Vec3 rayStart, Vec3 rayEnd)
    {
        Vec3 trackDirection = trackEnd.subtract(trackStart);
        Vec3 rayDirection = rayEnd.subtract(rayStart);
        Vec3 offset = trackStart.subtract(rayStart);
        double trackLengthSqr = trackDirection.lengthSqr();
        double rayLengthSqr = rayDirection.lengthSqr();
        double directionDot = trackDirection.dot(rayDirection);
        double trackOffset = trackDirection.dot(offset);
        double rayOffset = rayDirection.dot(offset);
        double denominator = trackLengthSqr * rayLengthSqr - directionDot * directionDot;
        // A track segment of near-zero length uses its start point; near-parallel segments
        // (denominator close to 0) project the ray start onto the track instead.
        double trackT = trackLengthSqr < 1.0E-9D ? 0.0D : denominator < 1.0E-9D
                ? clamp(-trackOffset / trackLengthSqr)
                : clamp((directionDot * rayOffset - trackOffset * rayLengthSqr) / denominator);
        double rayT = rayLengthSqr < 1.0E-9D ? 0.0D : clamp((directionDot * trackT + rayOffset) / rayLengthSqr);
        trackT = trackLengthSqr < 1.0E-9D ? 0.0D : clamp((directionDot * rayT - trackOffset) / trackLengthSqr);
        return new ClosestPoints(trackStart.add(trackDirection.scale(trackT)), rayStart.add(rayDirection.scale(rayT)));
    }

    private static double clamp(double value)
    {
        return Math.clamp(value, 0.0D, 1.0D);
    }

    public record PlacementPreview(
            ResourceLocation dimension,
            UUID chainId,
            BlockPos startAnchor,
            @javax.annotation.Nullable Vec3 hoveredEndPoint,
            @javax.annotation.Nullable BlockPos hoveredAnchor,
            boolean validEnd
    )
    {
        public boolean hasValidEnd()
        {
            // The flag alone is not enough; a null end point is never treated as valid.
            return this.validEnd && this.hoveredEndPoint != null;
        }
    }

    private record AnchorSelection(
            ResourceLocation dimension,
            UUID chainId,
            BlockPos anchor,
            Vec3 initialClickPoint
    )
    {
    }

    private record ClientTarget(
            UUID chainId,
            BlockPos anchor,
            Vec3 point
    )
    {
    }

    private record ClosestPoints(Vec3 trackPoint, Vec3 rayPoint)
    {
    }
}
