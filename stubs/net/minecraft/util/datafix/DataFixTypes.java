// Stand-in for Minecraft's DataFixTypes (net.minecraft.util.datafix): data kinds (no data fixing here).
package net.minecraft.util.datafix;

public enum DataFixTypes { SAVED_DATA_MAP_DATA }
