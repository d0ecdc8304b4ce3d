package net.landeno.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.landeno.ModPartials;
import net.landeno.block.PistenraupeBladeGeometry;
import net.landeno.block.PistenraupeBladeProfile;
import net.landeno.block.PistenraupeBlock;
import net.landeno.block.PistenraupeBlockEntity;
import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Renders the Pistenraupe: the vehicle base, the movable blade assembly and
 * the snow pile pushed ahead of the blade.
 */
public class PistenraupeRenderer implements BlockEntityRenderer<PistenraupeBlockEntity> {

    public PistenraupeRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(PistenraupeBlockEntity blockEntity, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int light, int overlay) {
        BlockState state = blockEntity.getBlockState();
        // Block states without FACING draw nothing, since every later transform depends on that
        // direction.
        if (!state.hasProperty(PistenraupeBlock.FACING))
            return;
        PistenraupeBladeProfile profile = blockEntity.profile();
        ModPartials.PistenraupeModels models = ModPartials.pistenraupe(blockEntity.variant(), blockEntity.getStyle());
        float angle = blockEntity.smoothedAngle(partialTicks);
        float pitch = blockEntity.smoothedPitch(partialTicks);
        float snowLayers = blockEntity.smoothedSnow(partialTicks);

        poseStack.pushPose();
        // All parts are drawn about the block centre, so the facing rotation turns them in place
        // rather than about a corner.
        poseStack.translate(0.5, 0, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(-state.getValue(PistenraupeBlock.FACING).toYRot()));

        // The vehicle body is not rotated: only the blade assembly moves, as on
        // a dozer. The pitch and the slew are applied about the same pivot.
        CachedBuffers.partial(models.base(), state)
                .light(light)
                .renderInto(poseStack, buffer.getBuffer(RenderType.solid()));

        poseStack.pushPose();
        // Move to the pivot (lift plus pivot height, 0.1875 forward), pitch and slew there, then
        // step back, so both rotations act about that point and not the block origin.
        poseStack.translate(0, blockEntity.smoothedLift() + profile.pivotY(), PistenraupeBladeGeometry.PIVOT_Z);
        // Pitch is applied before slew on the stack, so the blade yaws first and then tilts in its
        // own turned frame.
        poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
        poseStack.mulPose(Axis.YP.rotationDegrees(-angle));
        poseStack.translate(0, -profile.pivotY(), -PistenraupeBladeGeometry.PIVOT_Z);
        CachedBuffers.partial(models.shaft(), state)
                .light(light)
                .renderInto(poseStack, buffer.getBuffer(RenderType.solid()));
        // Connecting parts follow the same lift, pitch and slew as the blade.
        CachedBuffers.partial(models.extra(), state)
                .light(light)
                .renderInto(poseStack, buffer.getBuffer(RenderType.solid()));
        // Restores the frame without lift, pitch and slew before the pile is drawn.
        poseStack.popPose();

        // Very small smoothed snow values draw nothing, which avoids a flickering sliver while the
        // pile fades out.
        if (snowLayers > 0.05F) {
            // The pile turns with the slew only; it stays on the ground instead
            // of following the blade's lift and pitch.
            poseStack.pushPose();
            poseStack.translate(0, 0, PistenraupeBladeGeometry.PIVOT_Z);
            poseStack.mulPose(Axis.YP.rotationDegrees(-angle));
            poseStack.translate(0, 0, -PistenraupeBladeGeometry.PIVOT_Z);
            renderSnowPile(poseStack, buffer.getBuffer(RenderType.solid()), light, profile, snowLayers, angle);
            poseStack.popPose();
        }

        // Matches the first push; every push in this method has a pop on every path past the
        // FACING check.
        poseStack.popPose();
    }

    /**
     * Falloff of the pile from the blade front ({@code t = 0}, full height) to
     * the foot of the taper ({@code t = 1}, zero).
     */
    private static float profile(float t) {
        // Past the foot of the taper the pile is flat, which also keeps pow away from a negative
        // base.
        if (t >= 1.0F)
            return 0.0F;
        // Equals 1 at t = 0 and 0 at t = 1; at t = 0.5 it gives 0.5^1.2 * 1.6, about 0.70, so the
        // shoulder bulges above a straight ramp.
        return (float) (Math.pow(1.0F - t, 1.2F) * (1.0F + 0.2F * 6F * t));
    }

    /**
     * Falloff across the blade: skewed toward one side by the slew angle and
     * tapered to zero at the blade edges.
     */
    private static float lateral(float x, float sinAngle) {
        // u runs from -1 to 1 across the blade half-width of 2.355.
        float u = x / PistenraupeBladeGeometry.HALF_WIDTH;
        // With slew, one side piles higher and the other lower; the floor of 0.15 keeps the low
        // side from vanishing or going negative.
        float crest = Math.max(0.15F, 1.0F - 1.6F * sinAngle * u);
        // Edge ramps from 0 at the blade tip to 1 at 0.45 inward; negative past the tip and
        // clamped before the square root.
        float edge = Math.min(1.0F, (PistenraupeBladeGeometry.HALF_WIDTH - Math.abs(x)) / 0.45F);
        return crest * (float) Math.sqrt(Math.max(0, edge));
    }

    private static float height(PistenraupeBladeProfile profile, float x, float z,
            float crest, float throwRange, float sinAngle) {
        // t is the distance behind the blade front as a fraction of the throw range, so the pile
        // ends exactly at throwRange.
        float t = PistenraupeBladeGeometry.distanceToFront(x, z) / throwRange;
        if (t >= 1.0F)
            return 0.0F;
        // Small surface noise so the pile does not look perfectly smooth.
        float detail = 1.0F + 0.07F * (float) (Math.sin(x * 6.1 + z * 2.7) * Math.cos(z * 5.3 - x * 1.9));
        float h = crest * profile(t) * lateral(x, sinAngle) * detail;
        // The pile never rises above the blade itself.
        return Math.min(h, profile.height());
    }

    private static void renderSnowPile(PoseStack poseStack, VertexConsumer consumer, int light,
                                       PistenraupeBladeProfile profile, float snowLayers, float angle) {
        // crest is the peak height; under 0.02 the pile would be invisible, so no geometry is
        // emitted.
        float crest = PistenraupeBladeGeometry.pileHeight(profile, snowLayers);
        if (crest < 0.02F)
            return;
        // How far behind the blade front the pile reaches; grows with the crest.
        float throwRange = crest * PistenraupeBladeGeometry.SLOPE_DEPTH_PER_HEIGHT + 0.35F;
        // Sine of the slew angle drives the lateral skew: zero when straight, sign follows the
        // turn direction.
        float sinAngle = (float) Math.sin(Math.toRadians(angle));
        // Lifted 0.002 above the blade bottom so flat cells do not z-fight with the ground.
        float ground = profile.bottomY() + 0.002F;

        int nx = 44;
        int nz = 18;
        // Same half-width as in lateral(), so the grid spans exactly the blade width.
        float half = PistenraupeBladeGeometry.HALF_WIDTH;
        // Grid of sample points: columns across the blade, rows running back
        // from the blade front, spaced more densely near the blade.
        float[][] px = new float[nx + 1][nz + 1];
        float[][] pz = new float[nx + 1][nz + 1];
        float[][] py = new float[nx + 1][nz + 1];
        for (int a = 0; a <= nx; a++) {
            float x = -half + 2.0F * half * a / nx;
            // Each column starts just in front of the curved blade face at that x, not on a
            // straight line.
            float zFront = PistenraupeBladeGeometry.frontZ(x) + 0.01F;
            for (int b = 0; b <= nz; b++) {
                float tb = b / (float) nz;
                // Offset is throwRange * (0.4 tb^2 + 0.6 tb): 0 at the front, throwRange at the
                // last row; at tb = 0.5 it is 0.4 of the range, denser near the blade.
                float z = zFront + throwRange * tb * tb * 0.4F + throwRange * tb * 0.6F;
                px[a][b] = x;
                pz[a][b] = z;
                py[a][b] = ground + height(profile, x, z, crest, throwRange, sinAngle);
            }
        }

        TextureAtlasSprite sprite = Minecraft.getInstance().getModelManager().getBlockModelShaper()
                .getParticleIcon(Blocks.SNOW_BLOCK.defaultBlockState());
        float uMin = sprite.getU0();
        float vMin = sprite.getV0();
        // Each cell takes a quarter of the sprite, so the texture repeats every
        // four cells.
        float du = (sprite.getU1() - uMin) / 4.0F;
        float dv = (sprite.getV1() - vMin) / 4.0F;

        PoseStack.Pose pose = poseStack.last();
        // Top surface, drawn from both sides; cells lying entirely on the
        // ground are skipped.
        for (int a = 0; a < nx; a++) {
            for (int b = 0; b < nz; b++) {
                // A cell is drawn if any of its four corners is above ground; the negated <= also
                // lets NaN heights through.
                if (!(py[a][b] <= ground) || !(py[a + 1][b] <= ground) || !(py[a][b + 1] <= ground)
                        || !(py[a + 1][b + 1] <= ground)) {
                    float qu = uMin + du * (a % 4);
                    float qv = vMin + dv * (b % 4);
                    for (int pass = 0; pass < 2; pass++) {
                        boolean back = pass == 1;
                        // The back pass reverses the winding so the surface shows from below under
                        // back-face culling.
                        int[][] order = back ? new int[][]{{0, 0}, {1, 0}, {1, 1}, {0, 1}}
                                : new int[][]{{0, 0}, {0, 1}, {1, 1}, {1, 0}};
                        for (int[] corner : order) {
                            vertex(consumer, pose, px, py, pz, a + corner[0], b + corner[1],
                                    qu + du * corner[0], qv + dv * corner[1], light, back);
                        }
                    }
                }
            }
        }

        // Vertical face closing the pile along the blade front.
        for (int a = 0; a < nx; a++) {
            float topA = py[a][0];
            float topB = py[a + 1][0];
            // Only front-edge segments with some height get a closing wall.
            if (!(topA <= ground) || !(topB <= ground)) {
                float qu = uMin + du * (a % 4);
                for (int pass = 0; pass < 2; pass++) {
                    boolean back = pass == 1;
                    float[][] corners = back ? new float[][]{{a, ground}, {a + 1, ground}, {a + 1, topB}, {a, topA}}
                            : new float[][]{{a, ground}, {a, topA}, {a + 1, topB}, {a + 1, ground}};
                    for (float[] corner : corners) {
                        // corner[0] holds a whole column index stored as float, so the cast is
                        // exact.
                        int column = (int) corner[0];
                        consumer.addVertex(pose, px[column][0], corner[1], pz[column][0])
                                .setColor(200, 200, 200, 255)
                                .setUv(qu + du * (column - a), vMin + dv * (corner[1] > ground ? 0.0F : 1.0F))
                                .setLight(light)
                                .setNormal(pose, 0.0F, 0.0F, back ? 1.0F : -1.0F);
                    }
                }
            }
        }
    }

    /**
     * Emits one grid vertex, with its normal taken from the neighbouring grid
     * points and its brightness from how steeply the surface faces upward.
     */
    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float[][] px, float[][] py,
            float[][] pz, int a, int b, float u, float v, int light, boolean back) {
        // Indices clamp at the borders, so edge vertices use one-sided differences instead of
        // reading outside the grid.
        int left = Math.max(a - 1, 0);
        int right = Math.min(a + 1, px.length - 1);
        int rear = Math.max(b - 1, 0);
        int front = Math.min(b + 1, px[0].length - 1);
        float ax = px[right][b] - px[left][b];
        float ay = py[right][b] - py[left][b];
        float az = pz[right][b] - pz[left][b];
        float bx = px[a][front] - px[a][rear];
        float by = py[a][front] - py[a][rear];
        float bz = pz[a][front] - pz[a][rear];
        // Cross product of the across-blade and back-from-blade tangents gives the surface normal.
        float nx = by * az - bz * ay;
        float ny = bz * ax - bx * az;
        float nz = bx * ay - by * ax;
        // The normal is turned to point upward, whatever the sign from the cross product.
        if (ny < 0.0F) {
            nx = -nx;
            ny = -ny;
            nz = -nz;
        }
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Degenerate tangents on a flat, collapsed patch fall back to straight up instead of
        // dividing by near zero.
        if (length < 1e-05F) {
            nx = 0.0F;
            ny = 1.0F;
            nz = 0.0F;
        } else {
            nx /= length;
            ny /= length;
            nz /= length;
        }
        // Upward-facing points get full 255 and vertical ones about 184; the underside uses a flat
        // 120.
        int shade = back ? 120 : Math.round(255.0F * (0.72F + 0.28F * ny));
        consumer.addVertex(pose, px[a][b], py[a][b], pz[a][b])
                .setColor(shade, shade, shade, 255)
                .setUv(u, v)
                .setLight(light)
                .setNormal(pose, back ? -nx : nx, back ? -ny : ny, back ? -nz : nz);
    }
}
