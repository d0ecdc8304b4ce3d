// Stand-in for Minecraft's CreativeModeTab (net.minecraft.world.item): a titled tab whose items come from its
// display generator plus what BuildCreativeModeTabContentsEvent adds.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final List<ResourceLocation> tabsBefore, tabsAfter;
    private final List<ItemStack> displayItems = new ArrayList<>();
    private final List<ItemStack> searchItems = new ArrayList<>();

    CreativeModeTab(Builder b) {
        displayName = b.displayName; iconGenerator = b.icon; displayItemsGenerator = b.generator; tabsBefore = b.before; tabsAfter = b.after;
    }

    public static Builder builder() { return new Builder(); }
    public Component getDisplayName() { return displayName; }
    public ItemStack getIconItem() { return iconGenerator.get(); }
    public DisplayItemsGenerator getDisplayItemsGenerator() { return displayItemsGenerator; }
    public List<ResourceLocation> tabsBefore() { return tabsBefore; }
    public List<ResourceLocation> tabsAfter() { return tabsAfter; }
    public Collection<ItemStack> getDisplayItems() { return displayItems; }
    public Collection<ItemStack> getSearchTabDisplayItems() { return searchItems; }
    public boolean contains(ItemStack stack) { return displayItems.stream().anyMatch(s -> ItemStack.isSameItemSameComponents(s, stack)); }
    // Stand-in wiring: the contents after the generator and the build event ran.
    public void setDisplayItems(Collection<ItemStack> parent, Collection<ItemStack> search) {
        displayItems.clear(); displayItems.addAll(parent); searchItems.clear(); searchItems.addAll(search);
    }

    public enum TabVisibility { PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY }

    public record ItemDisplayParameters(net.minecraft.world.flag.FeatureFlagSet enabledFeatures, boolean hasPermissions, net.minecraft.core.HolderLookup.Provider holders) {}

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);
        default void accept(ItemStack stack) { accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }
        default void accept(ItemLike item, TabVisibility visibility) { accept(new ItemStack(item), visibility); }
        default void accept(ItemLike item) { accept(new ItemStack(item), TabVisibility.PARENT_AND_SEARCH_TABS); }
        default void acceptAll(Collection<ItemStack> stacks, TabVisibility visibility) { stacks.forEach(s -> accept(s, visibility)); }
        default void acceptAll(Collection<ItemStack> stacks) { acceptAll(stacks, TabVisibility.PARENT_AND_SEARCH_TABS); }
    }

    public static class Builder {
        private Component displayName = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator generator = (p, o) -> {};
        private final List<ResourceLocation> before = new ArrayList<>(), after = new ArrayList<>();

        public Builder title(Component c) { displayName = c; return this; }
        public Builder icon(Supplier<ItemStack> s) { icon = s; return this; }
        public Builder displayItems(DisplayItemsGenerator g) { generator = g; return this; }
        public Builder withTabsBefore(ResourceLocation... ids) { before.addAll(List.of(ids)); return this; }
        @SafeVarargs public final Builder withTabsBefore(net.minecraft.resources.ResourceKey<CreativeModeTab>... keys) { for (var k : keys) before.add(k.location()); return this; }
        public Builder withTabsAfter(ResourceLocation... ids) { after.addAll(List.of(ids)); return this; }
        @SafeVarargs public final Builder withTabsAfter(net.minecraft.resources.ResourceKey<CreativeModeTab>... keys) { for (var k : keys) after.add(k.location()); return this; }
        public Builder withSearchBar() { return this; }
        public Builder hideTitle() { return this; }
        public Builder noScrollBar() { return this; }
        public CreativeModeTab build() { return new CreativeModeTab(this); }
    }
}
