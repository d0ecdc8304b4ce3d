package net.landeno.start;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;

import net.createmod.ponder.foundation.PonderIndex;
import net.landeno.LandenoMod;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The loader's part of starting landeno, done once per JVM, which is a client with its integrated
 * server: the mod bus, the container, the mod's constructor, the {@code @EventBusSubscriber}
 * classes and the loading events. Then servers over folders, joined by the local client. Runs and
 * tests call this rather than repeat it.
 */
public final class LandenoBoot {
    /**
     * Set only by boot(), before the mod's constructor runs.
     */
    private static IEventBus modBus;
    /**
     * Assigned on the last line of boot(), so a non-null value means every step there has run
     * once.
     */
    private static ModContainer container;

    private LandenoBoot() {
    }

    /** Loads the mod the first time; later calls return the same container. */
    public static synchronized ModContainer boot() {
        // The method is synchronized, so a second caller waits and then takes this early return
        // instead of loading twice.
        if (container != null) return container;
        // Set before registerSubscribers, which keeps only subscribers whose annotation lists this
        // dist.
        FMLEnvironment.dist = Dist.CLIENT;
        // The marker type limits this bus to events implementing IModBusEvent. Game events go to
        // NeoForge.EVENT_BUS.
        modBus = BusBuilder.builder().markerType(IModBusEvent.class).allowPerPhasePost().build();
        ModContainer mod = new ModContainer(LandenoMod.MOD_ID, modBus);
        ModList.get().add(mod);
        if (Minecraft.getInstance() == null) new Minecraft();
        // The constructor runs before any registry event is posted, so handlers it adds to modBus
        // receive them.
        new LandenoMod(modBus, mod);
        // Also before the first post, so annotated classes receive every loading event below.
        registerSubscribers();

        for (Registry<?> registry : BuiltInRegistries.REGISTRY) modBus.post(new RegisterEvent(registry.key(), registry));
        modBus.post(new RegisterPayloadHandlersEvent());
        // Client and common configs load at launch; server configs load with each server.
        for (ModConfig config : mod.getConfigs()) if (config.getType() != ModConfig.Type.SERVER) load(config, null);
        // runEnqueuedWork runs what handlers queued during common setup, so it is done before
        // client setup starts.
        modBus.post(new FMLCommonSetupEvent(mod)).runEnqueuedWork();
        modBus.post(new FMLClientSetupEvent(mod)).runEnqueuedWork();
        // Ponder, which comes with Create, gathers its plugins' scenes once client setup is done.
        PonderIndex.registerAll();
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        // Last, so tabs see every registered item and every build-event handler.
        buildCreativeTabs();
        return container = mod;
    }

    public static IEventBus modBus() {
        // Boots first, so the bus returned is never null.
        boot();
        return modBus;
    }

    /** The ids the mod registered in a registry, in registration order. */
    public static List<ResourceLocation> modEntries(Registry<?> registry) {
        boot();
        // Filters on the namespace, so entries of the game and of other mods are left out.
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(LandenoMod.MOD_ID)).toList();
    }

    /**
     * Starts a server whose overworld lives in the folder; the server configs are read from its
     * serverconfig folder (defaults where there is no file).
     */
    public static MinecraftServer startServer(Path folder) {
        ModContainer mod = boot();
        // Server configs are loaded again for each server, from that server's own folder.
        for (ModConfig config : mod.getConfigs())
            if (config.getType() == ModConfig.Type.SERVER) load(config, folder.resolve("serverconfig"));
        MinecraftServer server = new MinecraftServer(folder);
        server.start();
        return server;
    }

    /** The local client logs in under the name, as an offline player: returns its ServerPlayer. */
    public static ServerPlayer joinClient(MinecraftServer server, String name) {
        // Vanilla offline mode uses this scheme: a name-based UUID of "OfflinePlayer:" plus the
        // name. The same name therefore gets the same id every run.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(id, name));
        Minecraft.getInstance().joinServer(server, player);
        return player;
    }

    /** Runs the server tick and then the client tick, the given number of times. */
    public static void tick(MinecraftServer server, int ticks) {
        // A count of zero or less ticks nothing. The server goes first, so the client's tick sees
        // what that server tick changed.
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            Minecraft.getInstance().tick();
        }
    }

    /** Saves the world, lets the client leave and stops the server. */
    public static void stopServer(MinecraftServer server) {
        // The world is saved while the client is still in it, before the client leaves and the
        // server stops.
        server.saveAll();
        Minecraft.getInstance().leaveServer();
        server.stop();
    }

    private static void load(ModConfig config, Path folder) {
        try {
            // folder is null for client and common configs (see boot).
            config.load(folder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** As FML does: each class of the mod whose annotation names this mod and side joins its bus. */
    private static void registerSubscribers() {
        for (Class<?> type : modClasses()) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            // Skips classes without the annotation, classes naming another mod id, and classes not
            // listing the current dist.
            if (subscriber == null || !subscriber.modid().equals(LandenoMod.MOD_ID)
                    || !Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) continue;
            (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
        }
    }

    /** The classes under net/landeno in the folder or jar LandenoMod was loaded from, not initialised. */
    private static List<Class<?>> modClasses() {
        try {
            // The location is a directory when running from compiled classes, and a jar file
            // otherwise.
            Path root = Path.of(LandenoMod.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // A null resource is allowed in try-with-resources and is not closed, so only an
            // opened jar file system gets closed.
            try (FileSystem jar = Files.isDirectory(root) ? null : FileSystems.newFileSystem(root)) {
                Path base = jar == null ? root : jar.getPath("/");
                List<Class<?>> classes = new ArrayList<>();
                try (Stream<Path> files = Files.walk(base.resolve("net/landeno"))) {
                    for (Path file : files.toList()) {
                        // Both separators become dots, so the name is built the same from Windows
                        // and jar paths. For example, net/landeno/LandenoMod.class gives
                        // net.landeno.LandenoMod.class.
                        String name = base.relativize(file).toString().replace('/', '.').replace('\\', '.');
                        // Drops non-class files and hyphenated names such as package-info.class,
                        // which are not loadable classes. Nested classes ($) are kept.
                        if (!name.endsWith(".class") || name.contains("-")) continue;
                        // The six characters removed are ".class". initialize=false keeps static
                        // initialisers from running while annotations are read.
                        classes.add(Class.forName(name.substring(0, name.length() - 6), false, LandenoMod.class.getClassLoader()));
                    }
                }
                return classes;
            }
        } catch (IOException | URISyntaxException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot list the mod's classes", e);
        }
    }

    /** Each tab's contents as the creative screen builds them: its generator, then the build event. */
    private static void buildCreativeTabs() {
        // The true flag is hasPermissions, so permission-gated entries are built too.
        CreativeModeTab.ItemDisplayParameters parameters =
                new CreativeModeTab.ItemDisplayParameters(FeatureFlagSet.of(), true, RegistryAccess.BUILT_IN);
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            List<ItemStack> parent = new ArrayList<>();
            List<ItemStack> search = new ArrayList<>();
            BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(tab,
                    BuiltInRegistries.CREATIVE_MODE_TAB.getResourceKey(tab).orElseThrow(), parameters, parent, search);
            // The event is the generator's output, so the tab's own entries come before those
            // added by handlers into the same two lists.
            tab.getDisplayItemsGenerator().accept(parameters, event);
            modBus.post(event);
            tab.setDisplayItems(parent, search);
        }
    }
}
