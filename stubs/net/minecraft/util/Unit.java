// Stand-in for Minecraft's Unit (net.minecraft.util): the single value type.
package net.minecraft.util;

public enum Unit { INSTANCE }
