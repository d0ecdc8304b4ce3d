// Stand-in for Minecraft's DoubleTag (net.minecraft.nbt): one double value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * NaN equals NaN here; Minecraft compares with ==.
 */
public class DoubleTag extends NumericTag {
    private final double data;
    private DoubleTag(double data) { this.data = data; }
    public static DoubleTag valueOf(double v) { return new DoubleTag(v); }
    @Override public Number getAsNumber() { return data; }
    @Override public byte getId() { return TAG_DOUBLE; }
    @Override public void write(DataOutput out) throws IOException { out.writeDouble(data); }
}
