// Stand-in for Minecraft's LocalPlayer (net.minecraft.client.player): the client's own player; reads its movement
// input each tick (MovementInputUpdateEvent), plays its sounds locally and closes menus on both sides.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft minecraft;
    public Input input;
    private final ServerPlayer serverPlayer;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile, ServerPlayer serverPlayer) {
        super(level, profile);
        this.minecraft = minecraft;
        this.serverPlayer = serverPlayer;
        this.input = new KeyboardInput(minecraft.options);
    }

    @Override
    public void tick() {
        super.tick();
        aiStep();
    }

    @Override
    public void aiStep() {
        // Unlike the game, the sneak multiplier is a fixed 0.3, and using an item does not slow
        // the input.
        input.tick(isShiftKeyDown(), 0.3F);
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        super.aiStep();
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        minecraft.getSoundManager().play(new SimpleSoundInstance(sound, SoundSource.PLAYERS, volume, pitch, random, getX(), getY(), getZ()));
    }

    /** Closes the open menu here and on the server, as the close packet does. */
    @Override
    public void closeContainer() {
        serverPlayer.doCloseContainer();
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        minecraft.setScreen(null);
    }
}
