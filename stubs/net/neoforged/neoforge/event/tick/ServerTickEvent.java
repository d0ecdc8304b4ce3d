// Stand-in for NeoForge's ServerTickEvent (net.neoforged.neoforge.event.tick): before and after each server tick.
package net.neoforged.neoforge.event.tick;

import java.util.function.BooleanSupplier;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

public abstract class ServerTickEvent extends Event {
    private final BooleanSupplier hasTime;
    private final MinecraftServer server;
    /**
     * Neither value has a getter here, while NeoForge offers haveTime and getServer.
     */
    protected ServerTickEvent(BooleanSupplier hasTime, MinecraftServer server) { this.hasTime = hasTime; this.server = server; }

    public static class Pre extends ServerTickEvent { public Pre(BooleanSupplier h, MinecraftServer s) { super(h, s); } }
    public static class Post extends ServerTickEvent { public Post(BooleanSupplier h, MinecraftServer s) { super(h, s); } }
}
