/*
 * Renders sled seats with no model of its own, leaving all drawing to what EntityRenderer does by
 * default.
 */
package net.landeno.client;

import net.landeno.entity.SledSeatEntity;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

public final class SledSeatRenderer extends EntityRenderer<SledSeatEntity>
{
    public SledSeatRenderer(EntityRendererProvider.Context context)
    {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(SledSeatEntity entity)
    {
        // The block atlas is returned only to satisfy the abstract method; this class draws
        // nothing with it.
        return InventoryMenu.BLOCK_ATLAS;
    }
}
