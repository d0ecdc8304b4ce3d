// Stand-in for Minecraft's ContainerData (net.minecraft.world.inventory): a block of ints for a menu.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);
    void set(int index, int value);
    int getCount();
}
