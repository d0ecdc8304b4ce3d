// Stand-in for Minecraft's MultiBufferSource (net.minecraft.client.renderer): one vertex buffer per render type, kept until reset.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** Keeps every vertex given to it, per render type; endBatch only counts the flushes. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> buffers = new LinkedHashMap<>();
        private final Map<RenderType, Integer> batches = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) { return buffers.computeIfAbsent(type, t -> new BufferBuilder()); }

        public void endBatch(RenderType type) { batches.merge(type, 1, Integer::sum); }
        public void endBatch() { buffers.keySet().forEach(this::endBatch); }

        public int vertexCount(RenderType type) { BufferBuilder b = buffers.get(type); return b == null ? 0 : b.vertexCount(); }
        public List<BufferBuilder.Vertex> vertices(RenderType type) {
            BufferBuilder b = buffers.get(type);
            return b == null ? List.of() : b.vertices();
        }
        /** Stand-in: forgets what was drawn (the client does this at the start of each frame). */
        public void reset() { buffers.clear(); batches.clear(); }
    }
}
