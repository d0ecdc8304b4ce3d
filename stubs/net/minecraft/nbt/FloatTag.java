// Stand-in for Minecraft's FloatTag (net.minecraft.nbt): one float value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * NaN equals NaN here; Minecraft compares with ==.
 */
public class FloatTag extends NumericTag {
    private final float data;
    private FloatTag(float data) { this.data = data; }
    public static FloatTag valueOf(float v) { return new FloatTag(v); }
    @Override public Number getAsNumber() { return data; }
    @Override public byte getId() { return TAG_FLOAT; }
    @Override public void write(DataOutput out) throws IOException { out.writeFloat(data); }
}
