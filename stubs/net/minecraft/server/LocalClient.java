// Stand-in wiring (not in the game): how the integrated server reaches the one local client in this JVM.
// Written here, implemented by the client stand-in; MinecraftServer.localClient holds it (null = no client).
package net.minecraft.server;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public interface LocalClient {
    // The client's own player.
    Player player();
    // The client's level.
    Level level();
    // A block changed on the server: set the state in the client level, create the block entity if missing and load
    // the update tag into it (handleUpdateTag).
    void blockChanged(BlockPos pos, BlockState state, @Nullable CompoundTag blockEntityUpdateTag);
    // A menu was opened on the server for the client's player: show its screen.
    void openScreen(MenuType<?> type, AbstractContainerMenu clientMenu, Component title);
    void closeScreen();
}
