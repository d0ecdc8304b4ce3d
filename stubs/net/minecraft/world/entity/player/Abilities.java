// Stand-in for Minecraft's Abilities (net.minecraft.world.entity.player).
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable, flying, mayfly, instabuild, mayBuild = true;
    private float flyingSpeed = 0.05F, walkingSpeed = 0.1F;
    public float getFlyingSpeed() { return flyingSpeed; }
    public void setFlyingSpeed(float s) { flyingSpeed = s; }
    public float getWalkingSpeed() { return walkingSpeed; }
    public void setWalkingSpeed(float s) { walkingSpeed = s; }
}
