/*
 * Boots the mod through LandenoBoot and checks one start job per test. A1 checks the exact ordered
 * contents of each registry the mod fills, the mod's network payloads and the order of its
 * configs. A2 checks the creative tab. A3 opens the config screen, then starts a server twice,
 * once on a folder with a written server config and once on an empty folder, and compares the
 * cable rules each run gives. A4 drives client ticks and clicks to check when the demo notice
 * shows, and A5 checks the ponder plugin's storyboards and the scene it compiles.
 */
package net.landeno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.createmod.ponder.foundation.PonderIndex;
import net.createmod.ponder.foundation.PonderScene;
import net.landeno.block.ModBlocks;
import net.landeno.block.SeilbahnRadBlockEntity;
import net.landeno.client.DemoNoticeScreen;
import net.landeno.item.CablewayCableItem;
import net.landeno.item.ModItems;
import net.landeno.start.LandenoBoot;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start jobs (A1 to A5), each through the start's boot. */
class StartJobsTest {

    /**
     * Drops the namespace and keeps the order modEntries gives, so assertions compare plain ids
     * and also fail on a change in registration order.
     */
    private static List<String> paths(Registry<?> registry) {
        return LandenoBoot.modEntries(registry).stream().map(ResourceLocation::getPath).toList();
    }

    /**
     * Maps each stack to its item's registry path. The stack count is ignored, so two stacks of
     * one item would show the same path twice.
     */
    private static List<String> paths(java.util.Collection<ItemStack> stacks) {
        return stacks.stream().map(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath()).toList();
    }

    @Test
    void a1EverythingRegisters() {
        ModContainer container = LandenoBoot.boot();
        List<String> blockItems = List.of("seilbahn_rad", "cableway_support", "sommerrodelbahnstreckenpfeiler",
                "gondelrodelbahnsensor", "pistenraupe", "pistenraupe_v2", "heckfraese", "rodelbahn");

        // Thirteen blocks, compared in order, so registering a block earlier or later fails this
        // assertion as surely as leaving one out.
        assertEquals(List.of("gondola", "seilbahn_rad", "cableway_support", "sommerrodelbahnstreckenpfeiler",
                "sommerrodelbahnkettenliftmotor", "gondelrodelbahnsensor", "pistenraupe", "pistenraupe_v2", "heckfraese",
                "groomed_snow", "groomed_snow_block", "ponder_seilbahn_rad", "rodelbahn"), paths(BuiltInRegistries.BLOCK));
        List<String> items = paths(BuiltInRegistries.ITEM);
        // Of the 13 items, the first 8 are the block items in blockItems' order and the last 5 are
        // the rest. The gondola item sits among the last 5, so its type is not checked as a
        // BlockItem below.
        assertEquals(13, items.size());
        assertEquals(blockItems, items.subList(0, 8));
        assertEquals(List.of("gondola", "cableway_cable", "ski", "track_connector", "rodelbahn_classic"), items.subList(8, 13));
        // Each block item must place the block whose path matches its own id, for example
        // seilbahn_rad to seilbahn_rad.
        for (String id : blockItems) {
            BlockItem item = assertInstanceOf(BlockItem.class, BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("landeno", id)));
            assertEquals(id, BuiltInRegistries.BLOCK.getKey(item.getBlock()).getPath());
        }
        assertEquals(List.of("gondola", "gondola_sensor", "seilbahn_rad", "cableway_support", "toboggan_track_anchor",
                "pistenraupe", "heckfraese"), paths(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        assertEquals(List.of("sled_seat"), paths(BuiltInRegistries.ENTITY_TYPE));
        assertEquals(List.of("station_length", "pistenraupe", "heckfraese"), paths(BuiltInRegistries.MENU));
        assertEquals(List.of("toboggan_chain_lift", "gondola_cable_travel", "gondola_support_pass"), paths(BuiltInRegistries.SOUND_EVENT));
        assertEquals(List.of("create_landeno"), paths(BuiltInRegistries.CREATIVE_MODE_TAB));
        // Payload ids are filtered to the landeno namespace and sorted before comparing, so unlike
        // the registries above, their registration order does not matter.
        assertEquals(List.of("cableway_wheel_sound", "gondola_chunk_refresh", "gondola_sound", "join_hold", "sled_brake",
                "toboggan_track_curve_edit", "toboggan_track_data"), PayloadRegistrar.registrations().keySet().stream()
                .filter(id -> id.getNamespace().equals("landeno")).map(ResourceLocation::getPath).sorted().toList());
        // The server config must come before the client config.
        assertEquals(List.of(ModConfig.Type.SERVER, ModConfig.Type.CLIENT),
                container.getConfigs().stream().map(ModConfig::getType).toList());
    }

    @Test
    void a2TabListsItsItemsInTheFixedOrderWithoutGroomers() {
        LandenoBoot.boot();
        // The tab order differs from registry order. Because the comparison is exact, the groomers
        // pistenraupe, pistenraupe_v2 and heckfraese must be absent, along with any other
        // registered item not listed here.
        List<String> order = List.of("seilbahn_rad", "cableway_support", "gondola", "cableway_cable", "gondelrodelbahnsensor",
                "rodelbahn", "rodelbahn_classic", "sommerrodelbahnstreckenpfeiler", "track_connector", "ski");

        assertEquals("Landeno", AllCreativeModeTabs.LANDENO_TAB.get().getDisplayName().getString());
        assertEquals(order, paths(AllCreativeModeTabs.LANDENO_TAB.get().getDisplayItems()));
        // The search tab must hold the same list in the same order as the display tab.
        assertEquals(order, paths(AllCreativeModeTabs.LANDENO_TAB.get().getSearchTabDisplayItems()));
    }

    @Test
    void a3ConfigScreenIsRegisteredAndServerConfigReachesTheCode(@TempDir Path dir) throws Exception {
        ModContainer container = LandenoBoot.boot();
        // Any screen serves as the parent; only the type of the created screen is checked.
        Screen parent = new TitleScreen();
        assertInstanceOf(ConfigurationScreen.class,
                container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, parent));

        BlockPos start = new BlockPos(0, 64, 0);
        // Lies 100 blocks from start along x. That exceeds the configured 64 and so is TOO_LONG,
        // but the defaults accept it.
        BlockPos hundredAway = new BlockPos(100, 64, 0);
        List<BlockPos> support = List.of(new BlockPos(10, 64, 0));
        // Lies back toward start from the support, so start, support, reversed turns a full 180
        // degrees at the support.
        BlockPos reversed = new BlockPos(5, 64, 0);
        Path configured = dir.resolve("configured");
        // startServer reads the server config from the serverconfig folder inside the folder it is
        // given.
        Files.createDirectories(configured.resolve("serverconfig"));
        Files.writeString(configured.resolve("serverconfig/landeno-server.toml"), """
                [cableway.connections]
                maximum_wheel_distance = 64
                maximum_support_turn_angle = 500
                [cableway.experimental]
                enable_physical_cable_sag = true
                """);
        MinecraftServer server = LandenoBoot.startServer(configured);
        assertEquals(CablewayCableItem.DistanceViolation.TOO_LONG, CablewayCableItem.getDistanceViolation(start, hundredAway));
        assertTrue(SeilbahnRadBlockEntity.isExperimentalCableSagEnabled());
        // 500 is above the turn limit's range: it reads as the top bound, 180, which even a full reversal keeps to.
        assertFalse(CablewayCableItem.hasSupportTurnViolation(start, support, reversed));
        LandenoBoot.stopServer(server);

        // No config file is written in this folder, so the defaults apply and each check flips:
        // 100 blocks is allowed, sag is off, and the reversal breaks the turn limit.
        server = LandenoBoot.startServer(dir.resolve("plain"));
        assertEquals(CablewayCableItem.DistanceViolation.NONE, CablewayCableItem.getDistanceViolation(start, hundredAway));
        assertEquals(false, SeilbahnRadBlockEntity.isExperimentalCableSagEnabled());
        assertTrue(CablewayCableItem.hasSupportTurnViolation(start, support, reversed));
        LandenoBoot.stopServer(server);
    }

    @Test
    void a4DemoNoticeReplacesTheTitleScreenOnceAndItsButtonsWork() {
        LandenoBoot.boot();
        Minecraft minecraft = Minecraft.getInstance();
        // Leaving the server puts the client back on the title screen, whose instance is kept to
        // compare against later.
        minecraft.leaveServer();
        Screen title = minecraft.screen;
        assertInstanceOf(TitleScreen.class, title);

        // Seven ticks leave the title screen in place and the eighth replaces it with the notice,
        // so the notice waits exactly eight ticks.
        for (int tick = 0; tick < 7; tick++) minecraft.tick();
        assertSame(title, minecraft.screen);
        minecraft.tick();
        assertInstanceOf(DemoNoticeScreen.class, minecraft.screen);

        // The changelog button opens the mod page and leaves the notice open.
        clickText(minecraft, "Open changelog");
        assertTrue(Util.OPENED_URIS.contains("https://www.curseforge.com/minecraft/mc-mods/create-landeno"));
        assertInstanceOf(DemoNoticeScreen.class, minecraft.screen);
        // Close must return to the very same title screen instance, not a new one.
        clickText(minecraft, "Close");
        assertSame(title, minecraft.screen);

        // Twenty more ticks do not bring the notice back, so it shows only once.
        for (int tick = 0; tick < 20; tick++) minecraft.tick();
        assertSame(title, minecraft.screen);
    }

    /**
     * Renders a frame first because lastGui.texts is filled while rendering. It then clicks one
     * pixel inside the top-left of the first text drawn with this label, using button 0. It throws
     * if no such text was drawn.
     */
    private static void clickText(Minecraft minecraft, String label) {
        minecraft.renderFrame(0);
        GuiGraphics.Text text = minecraft.lastGui.texts.stream().filter(t -> t.text().equals(label)).findFirst().orElseThrow();
        minecraft.click(text.x() + 1, text.y() + 1, 0);
    }

    @Test
    void a5PonderPluginBuildsTheCablewayScene() {
        LandenoBoot.boot();
        assertTrue(PonderIndex.getPlugins().stream().anyMatch(LandenoPonderPlugin.class::isInstance));

        // The wheel block, the cable item and the gondola item each map to exactly one storyboard,
        // cableway_basics.
        for (ResourceLocation component : List.of(ModBlocks.SEILBAHN_RAD.getId(), ModItems.CABLE_ITEM.getId(), ModItems.GONDOLA_ITEM.getId())) {
            assertEquals(List.of("cableway_basics"), PonderIndex.getStoryBoards(component).stream().map(e -> e.schematicPath()).toList());
        }
        // Compiling for the wheel yields one scene. The scene has run to its end and holds the
        // wheel at (15, 4, 4) and the gondola block at (8, 4, 6).
        List<PonderScene> scenes = PonderIndex.compile(ModBlocks.SEILBAHN_RAD.getId());
        assertEquals(1, scenes.size());
        PonderScene scene = scenes.get(0);
        assertTrue(scene.finished);
        assertEquals(ModBlocks.SEILBAHN_RAD.get(), scene.getBlockState(new BlockPos(15, 4, 4)).getBlock());
        assertEquals(ModBlocks.GONDOLA.get(), scene.getBlockState(new BlockPos(8, 4, 6)).getBlock());
    }
}
