// Stand-in for Minecraft's DataSlot (net.minecraft.world.inventory): one int a menu keeps in step with its client copy.
package net.minecraft.world.inventory;

public abstract class DataSlot {
    private int prevValue;

    public abstract int get();
    public abstract void set(int value);

    public static DataSlot standalone() {
        return new DataSlot() {
            private int value;
            @Override public int get() { return value; }
            @Override public void set(int v) { value = v; }
        };
    }
    public boolean checkAndClearUpdateFlag() { int v = get(); boolean changed = v != prevValue; prevValue = v; return changed; }
}
