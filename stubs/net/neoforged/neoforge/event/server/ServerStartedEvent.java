// Stand-in for NeoForge's ServerStartedEvent (net.neoforged.neoforge.event.server): a server life-cycle point.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) { super(server); }
}
