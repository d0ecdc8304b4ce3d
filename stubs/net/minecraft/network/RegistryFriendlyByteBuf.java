// Stand-in for Minecraft's RegistryFriendlyByteBuf (net.minecraft.network): a FriendlyByteBuf that knows the registries.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

/**
 * Unlike Minecraft's class, this stub has no registryAccess() getter.
 */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;
    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) { super(source); this.registryAccess = registryAccess; }
}
