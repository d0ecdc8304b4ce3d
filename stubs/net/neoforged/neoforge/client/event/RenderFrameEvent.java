// Stand-in for NeoForge's RenderFrameEvent (net.neoforged.neoforge.client.event): fired before and after each frame.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class RenderFrameEvent extends Event {
    private final float partialTick;

    protected RenderFrameEvent(float partialTick) { this.partialTick = partialTick; }

    public static class Pre extends RenderFrameEvent { public Pre(float partialTick) { super(partialTick); } }
    public static class Post extends RenderFrameEvent { public Post(float partialTick) { super(partialTick); } }
}
