// Stand-in for Minecraft's DataComponentType (net.minecraft.core.component): a typed key of item data.
package net.minecraft.core.component;

import javax.annotation.Nullable;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class DataComponentType<T> {
    @Nullable private final StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;
    private DataComponentType(@Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) { this.streamCodec = streamCodec; }
    public static <T> Builder<T> builder() { return new Builder<>(); }
    @Override public String toString() { return "DataComponentType{" + net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this) + "}"; }

    public static final class Builder<T> {
        @Nullable private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;
        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> codec) { streamCodec = codec; return this; }
        /**
         * Builds even with no codec, leaving streamCodec null; the game's builder needs a codec to
         * build.
         */
        public DataComponentType<T> build() { return new DataComponentType<>(streamCodec); }
    }
}
