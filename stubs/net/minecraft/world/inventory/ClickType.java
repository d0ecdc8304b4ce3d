// Stand-in for Minecraft's ClickType (net.minecraft.world.inventory).
package net.minecraft.world.inventory;

/**
 * The game also has SWAP, CLONE, THROW and more.
 */
public enum ClickType { PICKUP, QUICK_MOVE }
