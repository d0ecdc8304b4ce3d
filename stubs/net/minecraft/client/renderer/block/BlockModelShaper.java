// Stand-in for Minecraft's BlockModelShaper (net.minecraft.client.renderer.block): there are no models, so every particle icon is a whole-atlas sprite.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {
    private static final TextureAtlasSprite PARTICLE = new TextureAtlasSprite(InventoryMenu.BLOCK_ATLAS,
            ResourceLocation.withDefaultNamespace("missingno"), 0, 1, 0, 1);

    public TextureAtlasSprite getParticleIcon(BlockState state) { return PARTICLE; }
}
