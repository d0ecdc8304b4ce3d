// Stand-in for Minecraft's ServerEntity (net.minecraft.server.level): the server's tracker of one entity.
package net.minecraft.server.level;

public class ServerEntity {}
