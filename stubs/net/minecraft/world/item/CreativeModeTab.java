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

/**
 * This builder has no way to set the items generator or the tab order, so each tab's generator
 * adds nothing and its before and after lists stay empty. Contents come only from setDisplayItems,
 * and the icon supplier runs on every call rather than once as in the game.
 */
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
    public Collection<ItemStack> getDisplayItems() { return displayItems; }
    public Collection<ItemStack> getSearchTabDisplayItems() { return searchItems; }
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
    }

    public static class Builder {
        private Component displayName = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator generator = (p, o) -> {};
        private final List<ResourceLocation> before = new ArrayList<>(), after = new ArrayList<>();

        public Builder title(Component c) { displayName = c; return this; }
        public Builder icon(Supplier<ItemStack> s) { icon = s; return this; }
        public CreativeModeTab build() { return new CreativeModeTab(this); }
    }
}
