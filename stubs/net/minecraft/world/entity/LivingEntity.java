// Stand-in for Minecraft's LivingEntity (net.minecraft.world.entity): an entity with hands, health and a head rotation.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    public float yHeadRot, yHeadRotO, yBodyRot, yBodyRotO;
    public float xxa, yya, zza;
    protected boolean jumping;
    private float health = 20F;
    public int hurtTime, deathTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); blocksBuilding = true; }

    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float r) { yHeadRot = r; }
    public void setYBodyRot(float r) { yBodyRot = r; }
    @Override public void setOldPosAndRot() { super.setOldPosAndRot(); yHeadRotO = yHeadRot; yBodyRotO = yBodyRot; }
    public float getHealth() { return health; }
    public void setHealth(float h) { health = h; }
    public float getMaxHealth() { return 20F; }
    public boolean isDeadOrDying() { return health <= 0F; }
    public void setJumping(boolean j) { jumping = j; }
    public abstract ItemStack getItemInHand(InteractionHand hand);
    public abstract void setItemInHand(InteractionHand hand, ItemStack stack);
    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }
    public boolean isHolding(net.minecraft.world.item.Item item) { return getMainHandItem().is(item) || getOffhandItem().is(item); }
    public void swing(InteractionHand hand) {}
    public void swing(InteractionHand hand, boolean updateSelf) {}
    public boolean isUsingItem() { return false; }
    public boolean isFallFlying() { return false; }
    public boolean isBaby() { return false; }
    public float getScale() { return 1F; }
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean isPushable() { return isAlive() && !isSpectator(); }
    public void aiStep() {}
}
