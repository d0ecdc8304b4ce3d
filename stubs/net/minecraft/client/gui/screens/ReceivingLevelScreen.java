// Stand-in for Minecraft's ReceivingLevelScreen (net.minecraft.client.gui.screens): the join loading screen, closed on tick once the level is there.
package net.minecraft.client.gui.screens;

import java.util.function.BooleanSupplier;

import net.minecraft.network.chat.Component;

public class ReceivingLevelScreen extends Screen {
    private static final long TIMEOUT_MS = 30_000L;
    private final BooleanSupplier levelReceived;
    private final long createdAt = System.currentTimeMillis();

    public ReceivingLevelScreen(BooleanSupplier levelReceived) {
        super(Component.translatable("connect.joining"));
        this.levelReceived = levelReceived;
    }

    @Override
    public void tick() {
        if (levelReceived.getAsBoolean() || System.currentTimeMillis() > createdAt + TIMEOUT_MS) onClose();
    }

    @Override public boolean shouldCloseOnEsc() { return false; }
}
