// Stand-in for Registrate's AbstractRegistrate (com.tterrag.registrate): builder chains registered on RegisterEvent.
package com.tterrag.registrate;

import com.tterrag.registrate.builders.BlockBuilder;
import com.tterrag.registrate.builders.BlockEntityBuilder;
import com.tterrag.registrate.builders.ItemBuilder;
import com.tterrag.registrate.builders.NoConfigBuilder;
import com.tterrag.registrate.util.entry.RegistryEntry;
import com.tterrag.registrate.util.nullness.NonNullFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class AbstractRegistrate<S extends AbstractRegistrate<S>> {
    /** One pending registration: made and bound to its entry when the event for its registry fires. */
    private record Registration(ResourceKey registry, ResourceLocation id, Supplier<?> factory, RegistryEntry entry,
                                List<Consumer<Object>> callbacks) {}

    private record TabMember(RegistryEntry<CreativeModeTab, ?> tab, RegistryEntry<Item, ? extends Item> item) {}

    private record RendererEntry(RegistryEntry entry, Supplier<? extends Function> factory) {}

    private final String modid;
    private final List<Registration> registrations = new ArrayList<>();
    private final List<TabMember> tabMembers = new ArrayList<>();
    private final List<RendererEntry> renderers = new ArrayList<>();
    private final Set<IEventBus> buses = Collections.newSetFromMap(new WeakHashMap<>());
    private RegistryEntry<CreativeModeTab, ?> currentTab;

    protected AbstractRegistrate(String modid) {
        this.modid = modid;
    }

    protected S self() {
        return (S) this;
    }

    public String getModid() {
        return modid;
    }

    // Registrate also hooks its data generation on this bus; this stub adds only the registry,
    // creative tab and renderer listeners.
    public S registerEventListeners(IEventBus bus) {
        if (buses.add(bus)) {
            bus.addListener(RegisterEvent.class, this::onRegister);
            bus.addListener(BuildCreativeModeTabContentsEvent.class, this::onBuildTab);
            bus.addListener(EntityRenderersEvent.RegisterRenderers.class, this::onRegisterRenderers);
        }
        return self();
    }

    private void onRegister(RegisterEvent event) {
        for (Registration r : List.copyOf(registrations)) {
            if (!event.getRegistryKey().equals(r.registry()))
                continue;
            Object value = r.factory().get();
            event.register(r.registry(), r.id(), () -> value);
            r.entry().bind(value);
            r.callbacks().forEach(c -> c.accept(value));
        }
    }

    private void onBuildTab(BuildCreativeModeTabContentsEvent event) {
        for (TabMember m : tabMembers)
            if (m.tab().isPresent() && event.getTab() == m.tab().get() && m.item().isPresent())
                event.accept(new ItemStack(m.item().get()), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
    }

    private void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        for (RendererEntry r : renderers) {
            if (!r.entry().isPresent())
                continue;
            Function<BlockEntityRendererProvider.Context, ?> f = r.factory().get();
            BlockEntityRendererProvider provider = ctx -> (BlockEntityRenderer) f.apply(ctx);
            event.registerBlockEntityRenderer((BlockEntityType) r.entry().get(), provider);
        }
    }

    // Stand-in wiring for the builders below: queue one registration, returning its entry.
    public <R, T extends R, E extends RegistryEntry<R, T>> E enqueue(ResourceKey<? extends Registry<R>> registry, String name,
            Supplier<? extends T> factory, E entry, Consumer<? super T> onRegister) {
        List<Consumer<Object>> callbacks = new ArrayList<>();
        if (onRegister != null)
            callbacks.add(v -> ((Consumer) onRegister).accept(v));
        registrations.add(new Registration(registry, ResourceLocation.fromNamespaceAndPath(modid, name), factory, entry, callbacks));
        if (registry.equals(Registries.ITEM) && currentTab != null)
            tabMembers.add(new TabMember(currentTab, (RegistryEntry) entry));
        return entry;
    }

    // Stand-in wiring: keeps a block entity renderer factory until EntityRenderersEvent.RegisterRenderers.
    public void addRenderer(RegistryEntry<?, ?> entry, Supplier<? extends Function> factory) {
        renderers.add(new RendererEntry(entry, factory));
    }

    public <R, T extends R> RegistryEntry<R, T> simple(String name, ResourceKey<? extends Registry<R>> registry, Supplier<T> factory) {
        return enqueue(registry, name, factory, new RegistryEntry<>(registry, ResourceLocation.fromNamespaceAndPath(modid, name)), null);
    }

    public <T extends Block> BlockBuilder<T, S> block(String name, NonNullFunction<BlockBehaviour.Properties, T> factory) {
        return new BlockBuilder<>(this, self(), name, factory);
    }

    public <T extends Item> ItemBuilder<T, S> item(String name, NonNullFunction<Item.Properties, T> factory) {
        return new ItemBuilder<>(this, self(), name, factory);
    }

    public <T extends BlockEntity> BlockEntityBuilder<T, S> blockEntity(String name, BlockEntityBuilder.BlockEntityFactory<T> factory) {
        return new BlockEntityBuilder<>(this, self(), name, factory);
    }

    /** Makes the tab and sends every item registered afterwards into it. */
    public NoConfigBuilder<CreativeModeTab, CreativeModeTab, S> defaultCreativeTab(String name,
            Function<CreativeModeTab.Builder, CreativeModeTab> config) {
        return new NoConfigBuilder<>(this, self(), name, Registries.CREATIVE_MODE_TAB,
                () -> config.apply(CreativeModeTab.builder()), entry -> currentTab = entry);
    }

    public S setCreativeTab(RegistryEntry<CreativeModeTab, ?> tab) {
        currentTab = tab;
        return self();
    }
}
