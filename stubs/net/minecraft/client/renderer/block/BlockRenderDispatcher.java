// Stand-in for Minecraft's BlockRenderDispatcher (net.minecraft.client.renderer.block): a block is drawn as a unit cube.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private static final float[][][] FACES = {
        {{0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {0, 0, 1}, {0, -1, 0}}, {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}, {0, 1, 0}},
        {{0, 0, 0}, {0, 1, 0}, {1, 1, 0}, {1, 0, 0}, {0, 0, -1}}, {{0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 1, 1}, {0, 0, 1}},
        {{0, 0, 0}, {0, 0, 1}, {0, 1, 1}, {0, 1, 0}, {-1, 0, 0}}, {{1, 0, 0}, {1, 1, 0}, {1, 1, 1}, {1, 0, 1}, {1, 0, 0}}};

    /**
     * Unlike the game's, which draws the state's baked model in that model's render type, every
     * non-air state here becomes the same white unit cube in the solid buffer.
     */
    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
        if (state.isAir()) return;
        VertexConsumer consumer = buffers.getBuffer(RenderType.solid());
        PoseStack.Pose pose = poseStack.last();
        for (float[][] face : FACES) {
            for (int i = 0; i < 4; i++) {
                consumer.addVertex(pose, face[i][0], face[i][1], face[i][2]).setColor(-1).setUv(i == 1 || i == 2 ? 1 : 0, i >= 2 ? 1 : 0)
                        .setOverlay(overlay).setLight(light).setNormal(pose, face[4][0], face[4][1], face[4][2]);
            }
        }
    }
}
