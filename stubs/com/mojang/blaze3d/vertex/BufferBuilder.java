// Stand-in for Blaze3D's BufferBuilder (com.mojang.blaze3d.vertex): here it keeps every vertex it is given.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Minecraft's BufferBuilder, which packs vertices into bytes by a vertex format, this keeps
 * each vertex as an object with every element set on it.
 */
public class BufferBuilder implements VertexConsumer {
    /** One drawn vertex: position (already transformed), colour, uv, overlay, light, normal. */
    public static final class Vertex {
        public float x, y, z, u, v, nx, ny, nz;
        public int color = -1, overlay, light;
        Vertex(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
    }

    private final List<Vertex> vertices = new ArrayList<>();

    private Vertex last() {
        if (vertices.isEmpty()) throw new IllegalStateException("no vertex started");
        return vertices.get(vertices.size() - 1);
    }

    @Override public VertexConsumer addVertex(float x, float y, float z) { vertices.add(new Vertex(x, y, z)); return this; }
    @Override public VertexConsumer setColor(int r, int g, int b, int a) {
        last().color = (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | b & 255; return this;
    }
    @Override public VertexConsumer setUv(float u, float v) { Vertex t = last(); t.u = u; t.v = v; return this; }
    @Override public VertexConsumer setUv1(int u, int v) { last().overlay = u | v << 16; return this; }
    @Override public VertexConsumer setUv2(int u, int v) { last().light = u | v << 16; return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { Vertex t = last(); t.nx = x; t.ny = y; t.nz = z; return this; }

    public List<Vertex> vertices() { return vertices; }
    public int vertexCount() { return vertices.size(); }
}
