// Stand-in for Minecraft's BlockEntityRendererProvider (net.minecraft.client.renderer.blockentity).
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    /**
     * Has no getters, so the stored dispatcher and font can't be read back, unlike the game's
     * Context, which exposes both.
     */
    class Context {
        private final BlockRenderDispatcher blockRenderDispatcher;
        private final Font font;

        public Context(BlockRenderDispatcher blockRenderDispatcher, Font font) {
            this.blockRenderDispatcher = blockRenderDispatcher;
            this.font = font;
        }
    }
}
