// Stand-in for Minecraft's TooltipFlag (net.minecraft.world.item): normal or advanced tooltips.
package net.minecraft.world.item;

public interface TooltipFlag {
    boolean isAdvanced();
}
