// Stand-in for Minecraft's NbtAccounter (net.minecraft.nbt): a size limit for reads (not enforced here).
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    public NbtAccounter(long quota) { this.quota = quota; }
    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }
}
