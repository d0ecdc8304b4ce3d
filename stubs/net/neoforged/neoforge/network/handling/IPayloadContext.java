// Stand-in for NeoForge's IPayloadContext (net.neoforged.neoforge.network.handling): who a payload came from or goes to.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    // On the server: the sending player; on the client: the client's player.
    Player player();
    // Work runs at once: the single thread here is both the network and the main thread.
    default CompletableFuture<Void> enqueueWork(Runnable task) { task.run(); return CompletableFuture.completedFuture(null); }
}
