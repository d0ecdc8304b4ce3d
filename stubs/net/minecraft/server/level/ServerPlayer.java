// Stand-in for Minecraft's ServerPlayer (net.minecraft.server.level): a player on the integrated server; knows whether
// it is the local client's player, opens menus for it and changes dimension.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.OptionalInt;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.LocalClient;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    private boolean localClient;
    private int requestedViewDistance = 10;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0F, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    @Override public MinecraftServer getServer() { return server; }
    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    // Stand-in wiring: whether this is the player of the local client (set when the client logs in).
    public boolean isLocalClient() { return localClient; }
    public void setLocalClient(boolean local) { localClient = local; }
    public int requestedViewDistance() { return requestedViewDistance; }
    @Override public boolean setGameMode(GameType mode) { return super.setGameMode(mode); }
    @Nullable private LocalClient client() { return localClient ? server.localClient : null; }

    // Builds the server menu, writes the extra data, builds the client menu from it through the menu type's factory
    // with the client player's inventory and hands it to the client to show.
    @Override public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        extraData.accept(buf);
        containerMenu = menu;
        LocalClient client = client();
        if (client != null && client.player() != null) {
            AbstractContainerMenu clientMenu = menu.getType().create(menu.containerId, client.player().getInventory(),
                new RegistryFriendlyByteBuf(buf.copy(), server.registryAccess()));
            menu.clientCopy = clientMenu;
            client.player().containerMenu = clientMenu;
            client.openScreen(menu.getType(), clientMenu, provider.getDisplayName());
            menu.sendAllDataToRemote();
        }
        return OptionalInt.of(containerCounter);
    }
    @Override public void closeContainer() {
        LocalClient client = client();
        doCloseContainer();
        if (client != null) { if (client.player() != null) client.player().containerMenu = client.player().inventoryMenu; client.closeScreen(); }
    }
    // What the server does on the client's menu button and slot click packets.
    public void handleContainerButtonClick(int containerId, int buttonId) {
        if (containerMenu.containerId == containerId && containerMenu.stillValid(this) && containerMenu.clickMenuButton(this, buttonId)) containerMenu.broadcastChanges();
    }
    public void handleContainerClick(int containerId, int slot, int button, ClickType type) {
        // Unlike the game's own handler of this packet, nothing here refuses a spectator or checks
        // that the slot index is valid for the menu.
        if (containerMenu.containerId != containerId || !containerMenu.stillValid(this)) return;
        containerMenu.clicked(slot, button, type, this);
        containerMenu.broadcastChanges();
    }

    // Moves this player to another level of the server; fires PlayerChangedDimensionEvent when the level changes.
    public void teleportTo(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = serverLevel();
        stopRiding();
        if (target != from) {
            from.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
            target.addNewPlayer(this);
        }
        moveTo(x, y, z, yRot, xRot);
        if (target != from) NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), target.dimension()));
    }
    public void changeDimension(ResourceKey<Level> key) {
        ServerLevel target = server.getLevel(key);
        if (target != null) teleportTo(target, getX(), getY(), getZ(), getYRot(), getXRot());
    }

    @Override public void tick() { super.tick(); }
}
