// Stand-in for Minecraft's ModelManager (net.minecraft.client.resources.model).
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.BlockModelShaper;

public class ModelManager {
    private final BlockModelShaper shaper = new BlockModelShaper();

    public BlockModelShaper getBlockModelShaper() { return shaper; }
}
