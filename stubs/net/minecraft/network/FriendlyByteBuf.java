// Stand-in for Minecraft's FriendlyByteBuf (net.minecraft.network): a netty ByteBuf with the game's value encodings.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public class FriendlyByteBuf extends WrappedByteBuf {
    public FriendlyByteBuf(ByteBuf source) { super(source); }

    public FriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) { writeByte((v & 0x7F) | 0x80); v >>>= 7; }
        writeByte(v);
        return this;
    }
    public int readVarInt() {
        int v = 0, shift = 0; byte b;
        do { b = readByte(); v |= (b & 0x7F) << shift; shift += 7; if (shift > 35) throw new RuntimeException("VarInt too big"); } while ((b & 0x80) != 0);
        return v;
    }
    public FriendlyByteBuf writeVarLong(long v) {
        while ((v & ~0x7FL) != 0) { writeByte((int) (v & 0x7F) | 0x80); v >>>= 7; }
        writeByte((int) v);
        return this;
    }
    public long readVarLong() {
        long v = 0; int shift = 0; byte b;
        do { b = readByte(); v |= (long) (b & 0x7F) << shift; shift += 7; if (shift > 70) throw new RuntimeException("VarLong too big"); } while ((b & 0x80) != 0);
        return v;
    }
    public FriendlyByteBuf writeUUID(UUID id) { writeLong(id.getMostSignificantBits()); writeLong(id.getLeastSignificantBits()); return this; }
    public UUID readUUID() { return new UUID(readLong(), readLong()); }
    public FriendlyByteBuf writeBlockPos(BlockPos pos) { writeLong(pos.asLong()); return this; }
    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }
    public FriendlyByteBuf writeVec3(Vec3 v) { writeDouble(v.x); writeDouble(v.y); writeDouble(v.z); return this; }
    public Vec3 readVec3() { return new Vec3(readDouble(), readDouble(), readDouble()); }
    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, 32767); }
    public FriendlyByteBuf writeUtf(String s, int max) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        if (s.length() > max) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + max + ")");
        writeVarInt(b.length); writeBytes(b);
        return this;
    }
    public String readUtf() { return readUtf(32767); }
    public String readUtf(int max) { int n = readVarInt(); byte[] b = new byte[n]; readBytes(b); return new String(b, StandardCharsets.UTF_8); }
    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }
    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf()); }
    public <T extends Enum<T>> FriendlyByteBuf writeEnum(T v) { return writeVarInt(v.ordinal()); }
    public <T extends Enum<T>> T readEnum(Class<T> c) { return c.getEnumConstants()[readVarInt()]; }
    public FriendlyByteBuf writeNbt(@Nullable Tag tag) {
        if (tag == null) { writeByte(0); return this; }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(tag.getId());
            tag.write(out);
            writeBytes(bytes.toByteArray());
        } catch (IOException e) { throw new RuntimeException(e); }
        return this;
    }
    @Nullable public CompoundTag readNbt() {
        int start = readerIndex();
        if (readByte() == 0) return null;
        readerIndex(start);
        byte[] rest = new byte[readableBytes()];
        getBytes(readerIndex(), rest);
        try {
            CountingInput in = new CountingInput(rest);
            byte id = in.data.readByte();
            CompoundTag tag = (CompoundTag) NbtIo.readAnyTag(id, in.data);
            readerIndex(start + in.consumed());
            return tag;
        } catch (IOException e) { throw new RuntimeException(e); }
    }
    public <T> void writeCollection(Collection<T> c, BiConsumer<? super FriendlyByteBuf, T> writer) { writeVarInt(c.size()); for (T t : c) writer.accept(this, t); }
    public <T> List<T> readList(Function<? super FriendlyByteBuf, T> reader) { int n = readVarInt(); List<T> out = new ArrayList<>(n); for (int i = 0; i < n; i++) out.add(reader.apply(this)); return out; }
    public <T> void writeNullable(@Nullable T v, BiConsumer<? super FriendlyByteBuf, T> writer) { writeBoolean(v != null); if (v != null) writer.accept(this, v); }
    @Nullable public <T> T readNullable(Function<? super FriendlyByteBuf, T> reader) { return readBoolean() ? reader.apply(this) : null; }
    public FriendlyByteBuf writeByteArray(byte[] b) { writeVarInt(b.length); writeBytes(b); return this; }
    public byte[] readByteArray() { byte[] b = new byte[readVarInt()]; readBytes(b); return b; }
    public FriendlyByteBuf writeLongArray(long[] a) { writeVarInt(a.length); for (long l : a) writeLong(l); return this; }
    public long[] readLongArray() { long[] a = new long[readVarInt()]; for (int i = 0; i < a.length; i++) a[i] = readLong(); return a; }

    private static final class CountingInput {
        final ByteArrayInputStream bytes; final DataInputStream data; final int total;
        CountingInput(byte[] b) { bytes = new ByteArrayInputStream(b); data = new DataInputStream(bytes); total = b.length; }
        int consumed() { return total - bytes.available(); }
    }
}
