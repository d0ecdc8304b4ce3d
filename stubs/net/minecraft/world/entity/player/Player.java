// Stand-in for Minecraft's Player (net.minecraft.world.entity.player): a player with inventory, abilities, game mode,
// open menu and the messages shown to it (kept for a run to read).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    protected final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    protected GameType gameType = GameType.SURVIVAL;
    private final List<ShownMessage> shownMessages = new ArrayList<>();

    // One message shown to the player: in chat, or on the action bar (overlay).
    public record ShownMessage(Component message, boolean overlay) {}

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        setUUID(profile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0F);
        inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        containerMenu = inventoryMenu;
    }
    public Player(Level level, GameProfile profile) { this(level, BlockPos.ZERO, 0F, profile); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) { selectSlot(tag.getInt("SelectedItemSlot")); }
    /**
     * Only the selected slot is stored; Minecraft's also saves the inventory, experience,
     * abilities, food, score and more.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putInt("SelectedItemSlot", inventory.selected); }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public void onUpdateAbilities() {}
    public GameType getGameType() { return gameType; }
    public boolean setGameMode(GameType mode) { if (gameType == mode) return false; gameType = mode; mode.updatePlayerAbilities(abilities); onUpdateAbilities(); return true; }
    public boolean isCreative() { return gameType == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameType == GameType.SPECTATOR; }
    public boolean hasInfiniteMaterials() { return isCreative(); }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    /**
     * Fixed values here; Minecraft reads both from attributes, so creative mode and modifiers
     * change them.
     */
    public double blockInteractionRange() { return 4.5; }
    public double entityInteractionRange() { return 3.0; }
    public void selectSlot(int slot) { if (Inventory.isHotbarSlot(slot)) inventory.selected = slot; }

    @Override public ItemStack getItemInHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0); }
    @Override public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.items.set(inventory.selected, stack); else inventory.offhand.set(0, stack);
    }

    // Messages: chat lines and action-bar lines shown to this player.
    public void displayClientMessage(Component message, boolean overlay) { shownMessages.add(new ShownMessage(message, overlay)); }
    public List<ShownMessage> getShownMessages() { return shownMessages; }
    public List<String> getShownTexts() { return shownMessages.stream().map(m -> m.message().getString()).toList(); }

    // Menus: a server player builds and syncs them (see ServerPlayer).
    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) { return OptionalInt.empty(); }
    public void closeContainer() { containerMenu = inventoryMenu; }
    public void doCloseContainer() { containerMenu.removed(this); containerMenu = inventoryMenu; }

    // Using a hand on an entity, as the game does: the event first (cancelling ends it), then the entity's own interact.
    public InteractionResult interactOn(net.minecraft.world.entity.Entity target, InteractionHand hand) {
        // Unlike Minecraft's interactOn, spectators get no separate handling, and when the target
        // does not consume the action the held item is never tried against a living target.
        net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract event =
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract(this, hand, target));
        if (event.isCanceled()) return event.getCancellationResult();
        ItemStack stack = getItemInHand(hand);
        int count = stack.getCount();
        InteractionResult result = target.interact(this, hand);
        if (result.consumesAction() && hasInfiniteMaterials() && stack == getItemInHand(hand) && stack.getCount() < count) stack.setCount(count);
        return result;
    }

    @Override public void tick() {
        // Minecraft's tick also updates sleep, item cooldowns, food and other player state; here
        // only the menu check runs after the base tick.
        super.tick();
        if (!level().isClientSide() && containerMenu != inventoryMenu && !containerMenu.stillValid(this)) { closeContainer(); }
    }
}
