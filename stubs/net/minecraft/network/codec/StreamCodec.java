// Stand-in for Minecraft's StreamCodec (net.minecraft.network.codec): writes a value to a buffer and reads it back.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> extends StreamDecoder<B, V>, StreamEncoder<B, V> {
    static <B, V> StreamCodec<B, V> of(StreamEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override public V decode(B b) { return decoder.decode(b); }
            @Override public void encode(B b, V v) { encoder.encode(b, v); }
        };
    }
    static <B, V> StreamCodec<B, V> unit(V value) { return of((b, v) -> { if (!v.equals(value)) throw new IllegalStateException("Can't encode '" + v + "', expected '" + value + "'"); }, b -> value); }
}
