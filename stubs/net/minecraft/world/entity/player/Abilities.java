// Stand-in for Minecraft's Abilities (net.minecraft.world.entity.player).
package net.minecraft.world.entity.player;

public class Abilities {
    /**
     * Minecraft also keeps fly and walk speeds.
     */
    public boolean invulnerable, flying, mayfly, instabuild, mayBuild = true;
}
