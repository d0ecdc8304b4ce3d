// Stand-in for Minecraft's GameType (net.minecraft.world.level): game modes.
package net.minecraft.world.level;

import net.minecraft.world.entity.player.Abilities;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public boolean isBlockPlacingRestricted() { return this == ADVENTURE || this == SPECTATOR; }
    public void updatePlayerAbilities(Abilities a) {
        a.mayfly = a.instabuild = a.invulnerable = this == CREATIVE || this == SPECTATOR;
        // Spectators aren't set flying here, unlike in the game.
        if (this == SPECTATOR) a.instabuild = false;
        if (!a.mayfly) a.flying = false;
        a.mayBuild = !isBlockPlacingRestricted();
    }
}
