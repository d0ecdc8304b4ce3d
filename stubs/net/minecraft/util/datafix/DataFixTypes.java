// Stand-in for Minecraft's DataFixTypes (net.minecraft.util.datafix): data kinds (no data fixing here).
package net.minecraft.util.datafix;

public enum DataFixTypes { LEVEL, PLAYER, CHUNK, ENTITY_CHUNK, SAVED_DATA_MAP_DATA, SAVED_DATA_COMMAND_STORAGE, SAVED_DATA_FORCED_CHUNKS, SAVED_DATA_RAIDS }
