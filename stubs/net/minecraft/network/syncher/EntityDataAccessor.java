// Stand-in for Minecraft's EntityDataAccessor (net.minecraft.network.syncher): a key of an entity's synced data.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {}
