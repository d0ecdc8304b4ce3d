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
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * Encodes game values over a wrapped netty buffer, with some of the game's checks absent as noted
 * below.
 */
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
    public FriendlyByteBuf writeUUID(UUID id) { writeLong(id.getMostSignificantBits()); writeLong(id.getLeastSignificantBits()); return this; }
    public UUID readUUID() { return new UUID(readLong(), readLong()); }
    public FriendlyByteBuf writeBlockPos(BlockPos pos) { writeLong(pos.asLong()); return this; }
    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }
    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, 32767); }
    public FriendlyByteBuf writeUtf(String s, int max) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        if (s.length() > max) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + max + ")");
        writeVarInt(b.length); writeBytes(b);
        return this;
    }
    public String readUtf() { return readUtf(32767); }
    /**
     * max is ignored in this stub, unlike the game, which throws when the string read is longer
     * than max characters.
     */
    public String readUtf(int max) { int n = readVarInt(); byte[] b = new byte[n]; readBytes(b); return new String(b, StandardCharsets.UTF_8); }
    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }
    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf()); }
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
            // This stub has no size quota and no check that the tag is a compound, so a
            // non-compound tag fails this cast with ClassCastException. The game reads under a
            // size quota and throws a DecoderException for such a tag.
            CompoundTag tag = (CompoundTag) NbtIo.readAnyTag(id, in.data);
            readerIndex(start + in.consumed());
            return tag;
        } catch (IOException e) { throw new RuntimeException(e); }
    }

    private static final class CountingInput {
        final ByteArrayInputStream bytes; final DataInputStream data; final int total;
        CountingInput(byte[] b) { bytes = new ByteArrayInputStream(b); data = new DataInputStream(bytes); total = b.length; }
        int consumed() { return total - bytes.available(); }
    }
}
