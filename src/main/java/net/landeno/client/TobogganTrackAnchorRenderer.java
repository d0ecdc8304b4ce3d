/*
 * Draws a toboggan track anchor either as one anchor mesh or, for a chain lift motor, as a motor
 * housing plus a spinning shaft. Both variants need a yaw angle. findTrackDirection derives it
 * from the horizontal line between the anchor's neighbours in the client-side chain cache. The
 * ROTATION block property is the fallback when that line has no length.
 */
package net.landeno.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import java.util.List;

import net.landeno.ModPartials;
import net.landeno.block.ModBlocks;
import net.landeno.block.TobogganChainLiftMotorBlock;
import net.landeno.block.TobogganTrackAnchorBlock;
import net.landeno.block.TobogganTrackAnchorBlockEntity;
import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Render für Toboggan-Track-Anker. Zwei Darstellungen:
 *
 * <ul>
 *   <li>Normaler Anker: Anker-Partial horizontal entlang der Schienenspur
 *       gedreht, ersatzweise nach der {@code ROTATION}-Property.</li>
 *   <li>Kettenlift-Motor: Motor-Gehäuse ({@code TOBOGGAN_TRACK_MOTOR}) plus
 *       rotierende Welle entlang der {@code SHAFT_FACING}-Achse.</li>
 * </ul>
 */
public class TobogganTrackAnchorRenderer implements BlockEntityRenderer<TobogganTrackAnchorBlockEntity> {

    /**
     * Number of ROTATION values per full turn, so a value of 8 gives 8 * 2π / 32 = π/2, a quarter
     * turn.
     */
    private static final int ROTATION_STEPS = 32;

    public TobogganTrackAnchorRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(TobogganTrackAnchorBlockEntity be, float partialTick,
                       PoseStack ps, MultiBufferSource buffers, int light, int overlay) {
        BlockState state = be.getBlockState();
        Vec3 trackDir = findTrackDirection(be);

        // The motor variant is chosen when either the block entity reports itself as a chain lift
        // motor or the block state is the motor block.
        if (be.isChainLiftMotor() || state.is(ModBlocks.SOMMERRODELBAHN_KETTENLIFT_MOTOR.get())) {
            renderChainLiftMotor(be, state, trackDir, ps, buffers, light);
            return;
        }

        // ── Normaler Anker: horizontal gedreht ───────────────────────────
        ps.pushPose();
        // Moving to the block centre before rotating, and back afterwards, spins the mesh around
        // the block's vertical centre line instead of its corner.
        ps.translate(0.5, 0.0, 0.5);
        if (trackDir.lengthSqr() > 1e-8) {
            // atan2(x, z) measures yaw from +Z toward +X, so a direction of (1, 0, 0) gives π/2
            // and (0, 0, 1) gives 0.
            float angle = (float) Math.atan2(trackDir.x, trackDir.z);
            ps.mulPose(Axis.YP.rotation(angle));
        } else if (state.hasProperty(TobogganTrackAnchorBlock.ROTATION)) {
            int rotation = state.getValue(TobogganTrackAnchorBlock.ROTATION);
            float angle = (float) (rotation * Math.PI * 2 / ROTATION_STEPS);
            ps.mulPose(Axis.YP.rotation(angle));
        }
        ps.translate(-0.5, 0.0, -0.5);
        CachedBuffers.partial(ModPartials.TOBOGGAN_TRACK_ANCHOR, state)
            .light(light)
            .renderInto(ps, buffers.getBuffer(RenderType.solid()));
        ps.popPose();
    }

    // ── Motor + Welle am Kettenlift-Motor ─────────────────────────────────

    private static void renderChainLiftMotor(TobogganTrackAnchorBlockEntity be, BlockState state,
                                             Vec3 trackDir, PoseStack ps, MultiBufferSource buffers, int light) {
        ps.pushPose();
        ps.translate(0.5, 0.0, 0.5);

        // Motor-Block richtet sich nach der Wellenachse, sonst nach der Schienenspur.
        if (state.is(ModBlocks.SOMMERRODELBAHN_KETTENLIFT_MOTOR.get())) {
            // For the motor block only the shaft axis decides the yaw, and the track direction is
            // ignored: Z turns the housing a quarter turn, and any other axis leaves it unrotated.
            Direction.Axis axis = state.getValue(TobogganChainLiftMotorBlock.SHAFT_FACING).getAxis();
            if (axis == Direction.Axis.Z) {
                ps.mulPose(Axis.YP.rotation((float) (Math.PI / 2)));
            }
        } else if (trackDir.lengthSqr() > 1e-8) {
            float angle = (float) Math.atan2(trackDir.x, trackDir.z);
            ps.mulPose(Axis.YP.rotation(angle));
        } else {
            int rotation = state.getValue(TobogganTrackAnchorBlock.ROTATION);
            float angle = (float) (rotation * Math.PI * 2 / ROTATION_STEPS);
            ps.mulPose(Axis.YP.rotation(angle));
        }

        // Motor-Gehäuse-Mesh
        CachedBuffers.partial(ModPartials.TOBOGGAN_TRACK_MOTOR, state)
            .light(light).renderInto(ps, buffers.getBuffer(RenderType.solid()));

        // The pose is restored before the shaft is drawn, so the housing's yaw and centre offset
        // do not carry over to the shaft.
        ps.popPose();

        // Rotierende Welle entlang der SHAFT_FACING-Achse
        KineticBlockEntityRenderer.renderRotatingKineticBlock(
                be,
                KineticBlockEntityRenderer.shaft(state.getValue(TobogganTrackAnchorBlock.SHAFT_FACING).getAxis()),
                ps,
                buffers.getBuffer(RenderType.solid()),
                light);
    }

    // ── Track-Richtung am Anker berechnen ─────────────────────────────────

    private static Vec3 findTrackDirection(TobogganTrackAnchorBlockEntity be) {
        Level level = be.getLevel();
        // Without a level there is no dimension to look chains up in, and the zero vector makes
        // the caller fall back to the block property.
        if (level == null) return Vec3.ZERO;

        BlockPos anchorPos = be.getBlockPos();
        ResourceLocation dimension = level.dimension().location();

        for (TobogganTrackClientData.ChainGeometry chain : TobogganTrackClientData.getChains(dimension)) {
            List<BlockPos> anchors = chain.anchors();
            // indexOf matches only the first occurrence of this anchor. Chains that lack it, or
            // have fewer than two anchors, cannot give a direction and are skipped.
            int idx = anchors.indexOf(anchorPos);
            if (idx < 0 || anchors.size() < 2) continue;

            BlockPos prev, next;
            if (chain.closed()) {
                // On a closed chain the neighbours wrap around: with 4 anchors and idx 0,
                // floorMod(-1, 4) gives prev index 3, and next is index 1.
                prev = anchors.get(Math.floorMod(idx - 1, anchors.size()));
                next = anchors.get((idx + 1) % anchors.size());
            } else if (idx == 0) {
                // An open chain's end anchor uses itself as one side, so the direction follows its
                // single segment.
                prev = anchors.get(idx);
                next = anchors.get(idx + 1);
            } else if (idx == anchors.size() - 1) {
                prev = anchors.get(idx - 1);
                next = anchors.get(idx);
            } else {
                prev = anchors.get(idx - 1);
                next = anchors.get(idx + 1);
            }
            // Only X and Z differences are used, so height changes never tilt the yaw.
            Vec3 d = new Vec3(next.getX() - prev.getX(), 0,
                              next.getZ() - prev.getZ());
            // When the horizontal difference has zero length, as with neighbours stacked straight
            // above each other, the loop moves on to the next chain instead of returning.
            if (d.lengthSqr() > 1e-8) return d.normalize();
        }
        return Vec3.ZERO;
    }
}
