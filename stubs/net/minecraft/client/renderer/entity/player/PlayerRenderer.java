// Stand-in for Minecraft's PlayerRenderer (net.minecraft.client.renderer.entity.player): poses a HumanoidModel, fires RenderPlayerEvent.Pre/Post.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;

public class PlayerRenderer extends EntityRenderer<AbstractClientPlayer> {
    private static final ResourceLocation SKIN = ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");
    private final HumanoidModel<AbstractClientPlayer> model = new HumanoidModel<>();

    public PlayerRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override public ResourceLocation getTextureLocation(AbstractClientPlayer player) { return SKIN; }

    @Override
    public void render(AbstractClientPlayer player, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight) {
        if (NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, this, partialTick, poseStack, buffers, packedLight)).isCanceled()) return;
        poseStack.pushPose();
        float bodyYaw = player.yBodyRotO + (player.yBodyRot - player.yBodyRotO) * partialTick;
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
        // limbSwing and its amount are passed as 0, so walking never swings the limbs; the game's
        // renderer also uses the player's own skin and draws layers and name tags, which this one
        // does not.
        model.setupAnim(player, 0, 0, player.tickCount + partialTick, player.getYHeadRot() - bodyYaw, player.getXRot());
        model.renderToBuffer(poseStack, buffers.getBuffer(RenderType.entitySolid(SKIN)), packedLight, 0);
        poseStack.popPose();
        NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Post(player, this, partialTick, poseStack, buffers, packedLight));
    }
}
