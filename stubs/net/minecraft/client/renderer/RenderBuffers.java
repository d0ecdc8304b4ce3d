// Stand-in for Minecraft's RenderBuffers (net.minecraft.client.renderer).
package net.minecraft.client.renderer;

/**
 * Holds only the main buffer source, unlike the game's RenderBuffers, which also keeps crumbling
 * and outline buffer sources.
 */
public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
}
