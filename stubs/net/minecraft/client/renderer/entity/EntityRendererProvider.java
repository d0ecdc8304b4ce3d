// Stand-in for Minecraft's EntityRendererProvider (net.minecraft.client.renderer.entity).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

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
