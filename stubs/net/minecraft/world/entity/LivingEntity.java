// Stand-in for Minecraft's LivingEntity (net.minecraft.world.entity): an entity with hands, health and a head rotation.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    public float yHeadRot, yHeadRotO, yBodyRot, yBodyRotO;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); blocksBuilding = true; }

    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float r) { yHeadRot = r; }
    @Override public void setOldPosAndRot() { super.setOldPosAndRot(); yHeadRotO = yHeadRot; yBodyRotO = yBodyRot; }
    public abstract ItemStack getItemInHand(InteractionHand hand);
    public abstract void setItemInHand(InteractionHand hand, ItemStack stack);
    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }
    public void swing(InteractionHand hand) {}
    @Override public boolean isPickable() { return !isRemoved(); }
    /**
     * Minecraft's version also returns false while the entity is on a ladder or other climbable
     * block.
     */
    @Override public boolean isPushable() { return isAlive() && !isSpectator(); }
    public void aiStep() {}
}
