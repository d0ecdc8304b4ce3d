// Stand-in for NeoForge's FakePlayer (net.neoforged.neoforge.common.util): a server player no person controls.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile profile) { super(level.getServer(), level, profile); }
    @Override public boolean isLocalClient() { return false; }
}
