// Stand-in for Minecraft's LongTag (net.minecraft.nbt): one long value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long data;
    private LongTag(long data) { this.data = data; }
    /**
     * Allocates per call; Minecraft caches small values.
     */
    public static LongTag valueOf(long v) { return new LongTag(v); }
    @Override public Number getAsNumber() { return data; }
    @Override public byte getId() { return TAG_LONG; }
    @Override public void write(DataOutput out) throws IOException { out.writeLong(data); }
}
