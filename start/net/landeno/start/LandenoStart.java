/*
 * Runs one end-to-end pass through LandenoBoot and reports each stage on standard output. The
 * registry listings only read what boot() left behind, so they must come after it. Then
 * startServer, joinClient, tick and stopServer must run in that order, because each works on the
 * server or client that the call before it set up. Nothing is checked or returned; a failure
 * surfaces as an exception out of main.
 */
package net.landeno.start;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.landeno.AllCreativeModeTabs;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Starts landeno on the stand-in host: loads the mod, opens a world in a temporary folder, lets
 * the local client's player join, ticks, saves, stops, and prints what it did.
 */
public final class LandenoStart {
    private LandenoStart() {
    }

    /**
     * IOException comes only from creating and walking the temporary folder; config load errors
     * arrive as UncheckedIOException from LandenoBoot.
     */
    public static void main(String[] args) throws IOException {
        LandenoBoot.boot();
        System.out.println("landeno loaded:");
        print("blocks", LandenoBoot.modEntries(BuiltInRegistries.BLOCK));
        print("items", LandenoBoot.modEntries(BuiltInRegistries.ITEM));
        print("block entity types", LandenoBoot.modEntries(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        print("entity types", LandenoBoot.modEntries(BuiltInRegistries.ENTITY_TYPE));
        print("menus", LandenoBoot.modEntries(BuiltInRegistries.MENU));
        print("sounds", LandenoBoot.modEntries(BuiltInRegistries.SOUND_EVENT));
        print("creative tabs", LandenoBoot.modEntries(BuiltInRegistries.CREATIVE_MODE_TAB));
        // Payloads sit in PayloadRegistrar rather than a registry, so modEntries cannot list them;
        // the namespace filter and sort are done here.
        print("payloads", PayloadRegistrar.registrations().keySet().stream()
                .filter(id -> id.getNamespace().equals("landeno")).sorted().toList());
        // A second boot() returns the container it already built, without loading anything again.
        print("configs", LandenoBoot.boot().getConfigs().stream().map(c -> c.getFileName()).toList());
        CreativeModeTab tab = AllCreativeModeTabs.LANDENO_TAB.get();
        // The tab's display items were filled by boot() when it built the creative tabs, so this
        // only maps them to item paths.
        print("tab \"" + tab.getDisplayName().getString() + "\"", tab.getDisplayItems().stream()
                .map(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath()).toList());

        Path folder = Files.createTempDirectory("landeno-world");
        MinecraftServer server = LandenoBoot.startServer(folder);
        ServerPlayer player = LandenoBoot.joinClient(server, "Dev");
        // Each of the 40 rounds ticks the server first and then the client.
        LandenoBoot.tick(server, 40);
        Minecraft minecraft = Minecraft.getInstance();
        System.out.println("server started over " + folder + "; " + player.getGameProfile().getName() + " joined "
                + player.level().dimension().location() + " at " + player.blockPosition().toShortString()
                + "; ticked " + server.getTickCount() + " ticks; client screen: "
                + (minecraft.screen == null ? "none (in game)" : minecraft.screen.getClass().getSimpleName()));
        // The world is saved and stopped before the folder is walked, so the listing shows the
        // files the save wrote.
        LandenoBoot.stopServer(server);
        try (Stream<Path> files = Files.walk(folder)) {
            System.out.println("saved and stopped; world files: "
                    + files.filter(Files::isRegularFile).map(p -> folder.relativize(p).toString()).sorted().toList());
        }
    }

    /**
     * For example, print("menus", [a, b]) writes "  menus (2): [a, b]".
     */
    private static void print(String what, List<?> entries) {
        System.out.println("  " + what + " (" + entries.size() + "): " + entries);
    }
}
