// Stand-in for NeoForge's ServerStoppingEvent (net.neoforged.neoforge.event.server): a server life-cycle point.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) { super(server); }
}
