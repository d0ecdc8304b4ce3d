// Stand-in for Minecraft's ItemStack (net.minecraft.world.item): an item, a count and data components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * Saving and parsing carry only the id, the count and custom data, unlike the game, which writes
 * every component that differs from the item's defaults, so other components are lost on a round
 * trip. With no max-stack-size component on the stack, the limit falls back to the item's own
 * field.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);
    @Nullable private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    private ItemStack(Void empty) { item = null; }
    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem(); this.count = count;
        if (this.item != null) this.item.properties.components.forEach(components::put);
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int c) { if (this != EMPTY) count = c; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    // Spends n unless the entity is a creative player.
    public void consume(int n, @Nullable LivingEntity entity) { if (!(entity instanceof Player p) || !p.hasInfiniteMaterials()) shrink(n); }
    public ItemStack split(int n) { int k = Math.min(n, getCount()); ItemStack out = copyWithCount(k); shrink(k); return out; }
    public ItemStack copy() { return copyWithCount(getCount()); }
    public ItemStack copyWithCount(int c) {
        if (isEmpty()) return EMPTY;
        ItemStack s = new ItemStack(item, c);
        s.components.clear();
        s.components.putAll(components);
        return s;
    }
    public int getMaxStackSize() { Integer m = get(DataComponents.MAX_STACK_SIZE); return m != null ? m : getItem().getDefaultMaxStackSize(); }

    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return BuiltInRegistries.ITEM.isInTag(getItem(), tag); }

    @Nullable @SuppressWarnings("unchecked") public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }
    @SuppressWarnings("unchecked") public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { Object v = components.get(type); return v != null ? (T) v : fallback; }
    @Nullable @SuppressWarnings("unchecked") public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }
    public static boolean matches(ItemStack a, ItemStack b) { return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b); }

    public InteractionResult useOn(UseOnContext context) { return getItem().useOn(context); }
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }
    public InteractionResult onItemUseFirst(UseOnContext context) { return getItem().onItemUseFirst(this, context); }
    public Component getHoverName() { Component c = get(DataComponents.CUSTOM_NAME); return c != null ? c : getItem().getName(this); }

    // NBT form as in the game: {id, count, components: {"minecraft:custom_data": {...}}}.
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", String.valueOf(BuiltInRegistries.ITEM.getKey(getItem())));
        tag.putInt("count", count);
        CustomData data = get(DataComponents.CUSTOM_DATA);
        if (data != null) { CompoundTag comps = new CompoundTag(); comps.put("minecraft:custom_data", data.copyTag()); tag.put("components", comps); }
        return tag;
    }
    public Tag saveOptional(HolderLookup.Provider registries) { return isEmpty() ? new CompoundTag() : save(registries); }
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag c)) return Optional.empty();
        Item it = BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(c.getString("id")));
        if (it == null || it == Items.AIR) return Optional.empty();
        ItemStack s = new ItemStack(it, c.contains("count") ? c.getInt("count") : 1);
        CompoundTag comps = c.getCompound("components");
        if (comps.contains("minecraft:custom_data")) s.set(DataComponents.CUSTOM_DATA, CustomData.of(comps.getCompound("minecraft:custom_data")));
        return Optional.of(s);
    }
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) { return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY); }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
