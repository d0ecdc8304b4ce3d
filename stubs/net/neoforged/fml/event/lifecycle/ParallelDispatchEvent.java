// Stand-in for FML's ParallelDispatchEvent (net.neoforged.fml.event.lifecycle): a setup event whose enqueued work
// runs on the main thread after the event (here: when the start calls runEnqueuedWork).
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    private final ModContainer container;
    private final List<Runnable> work = new ArrayList<>();

    protected ParallelDispatchEvent(ModContainer container) { this.container = container; }

    public CompletableFuture<Void> enqueueWork(Runnable r) { CompletableFuture<Void> f = new CompletableFuture<>(); work.add(() -> { r.run(); f.complete(null); }); return f; }
    // Stand-in wiring: runs what handlers enqueued, in order.
    public void runEnqueuedWork() { List<Runnable> todo = new ArrayList<>(work); work.clear(); todo.forEach(Runnable::run); }
}
