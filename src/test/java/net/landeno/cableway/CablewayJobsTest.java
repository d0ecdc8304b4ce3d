/*
 * Runs the cableway features end to end on a real server started over a temporary folder, with the
 * local client joined as a survival player. Each test places blocks and clicks with items the way
 * a player would, then checks the message keys shown, the links stored in wheel and support block
 * entities, the client's synced copies, the render buffers and the delivered packets. The static
 * helpers are shared with CablewayRulesTest and all act on the player that join returns. join must
 * run first in every test: it fills the static server field, which stopServer stops and clears
 * after each test.
 */
package net.landeno.cableway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.kinetics.base.RotatingInstance;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;

import dev.engine_room.flywheel.api.visual.BlockEntityVisual;
import dev.engine_room.flywheel.api.visualization.VisualizerRegistry;
import dev.engine_room.flywheel.lib.model.Models;
import dev.engine_room.flywheel.lib.visualization.SimpleVisualizationContext;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.landeno.AllBlockEntityTypes;
import net.landeno.ModPartials;
import net.landeno.ModSounds;
import net.landeno.block.CablewaySupportBlockEntity;
import net.landeno.block.CablewayWheelColor;
import net.landeno.block.GondolaTrack;
import net.landeno.block.ModBlocks;
import net.landeno.block.SeilbahnRadBlockEntity;
import net.landeno.block.SeilbahnRadBlockEntity.StationDoorMode;
import net.landeno.client.StationLengthScreen;
import net.landeno.config.LandenoConfig;
import net.landeno.item.CablewayCableItem;
import net.landeno.item.ModItems;
import net.landeno.menu.StationLengthMenu;
import net.landeno.network.CablewayWheelSoundPayload;
import net.landeno.start.LandenoBoot;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The cableway jobs B1 to B6, each done as a player does it, through the start's boot. */
class CablewayJobsTest {
    /**
     * Static so that both test classes reach the same running server; join sets it, and tests that
     * restart the world replace it.
     */
    static MinecraftServer server;

    @AfterEach
    void stopServer() {
        // A test may fail before join runs, so the server is only stopped when one exists;
        // clearing it keeps the next test from stopping a server that is already stopped.
        if (server != null) LandenoBoot.stopServer(server);
        server = null;
    }

    // ---- helpers, shared with CablewayRulesTest

    /** Starts a server over the folder (with the server config lines, if any) and lets the local client join at. */
    static ServerPlayer join(Path dir, BlockPos at, String... serverConfig) {
        try {
            // Only a test that passes config lines gets a file, and it is written before
            // startServer so the server reads it when it starts; for example
            // "[cableway.experimental]" and "enable_physical_cable_sag = true" become a two-line
            // TOML file.
            if (serverConfig.length > 0) {
                Files.createDirectories(dir.resolve("serverconfig"));
                Files.writeString(dir.resolve("serverconfig/landeno-server.toml"), String.join("\n", serverConfig));
            }
        } catch (java.io.IOException e) {
            // Rethrown unchecked so the helper needs no throws clause in every caller.
            throw new java.io.UncheckedIOException(e);
        }
        server = LandenoBoot.startServer(dir);
        ServerPlayer player = LandenoBoot.joinClient(server, "Builder");
        // Survival mode makes placing and linking use up items, which the count checks in the
        // tests depend on.
        player.setGameMode(GameType.SURVIVAL);
        // Centres the player on the block column (x + 0.5, z + 0.5) with zero yaw and pitch.
        player.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        return player;
    }

    /**
     * Replaces whatever is in the main hand with a new stack of count items; tests read the
     * returned stack's count after their clicks.
     */
    static ItemStack hold(ServerPlayer player, ItemLike item, int count) {
        ItemStack stack = new ItemStack(item, count);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack;
    }

    /** A right click on the top face of the block at pos with what the player holds. */
    static InteractionResult use(ServerPlayer player, BlockPos pos) {
        // The hit sits at the centre of the top face (y + 1) with Direction.UP and is not marked
        // as inside the block.
        return player.gameMode.useItemOn(player, player.serverLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5), Direction.UP, pos, false));
    }

    /** Places the block item at each (empty) position, as clicking that spot does. */
    static void place(ServerPlayer player, ItemLike item, BlockPos... positions) {
        // Every position must be empty, so the block lands at pos itself and not on top of it; the
        // assertion fails as soon as a placement goes elsewhere or is refused.
        for (BlockPos pos : positions) {
            hold(player, item, 1);
            use(player, pos);
            assertEquals(item.asItem(), player.level().getBlockState(pos).getBlock().asItem());
        }
        // Leaves the hand empty so later clicks do not place more blocks.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    static void placeWheels(ServerPlayer player, BlockPos... positions) {
        place(player, ModBlocks.SEILBAHN_RAD.get(), positions);
    }

    /** Links the two wheels over the supports with a fresh cable. */
    static void link(ServerPlayer player, BlockPos first, BlockPos second, BlockPos... supports) {
        // A single cable is enough: a successful link uses up one cable, as b1 shows by the count
        // going from 3 to 2.
        hold(player, ModItems.CABLE_ITEM.get(), 1);
        use(player, first);
        // The supports are clicked in the given order between the two wheels, and that order
        // becomes the route order stored on the first wheel.
        for (BlockPos support : supports) use(player, support);
        use(player, second);
        assertEquals("message.landeno.connection_success", told(player));
    }

    /** Places and links the routes a-b and c-d, then links b to c with two more cables. */
    static void linkRoutes(ServerPlayer player, BlockPos a, BlockPos b, BlockPos c, BlockPos d) {
        placeWheels(player, a, b, c, d);
        link(player, a, b);
        link(player, c, d);
        // Joining two routes needs two cables; the clicks on b and then c create the transfer
        // link, and the result is not asserted here.
        hold(player, ModItems.CABLE_ITEM.get(), 2);
        use(player, b);
        use(player, c);
    }

    static SeilbahnRadBlockEntity wheel(Level level, BlockPos pos) {
        // assertInstanceOf fails the test when the block entity is missing or of another type, and
        // otherwise returns it already cast.
        return assertInstanceOf(SeilbahnRadBlockEntity.class, level.getBlockEntity(pos));
    }

    static CablewaySupportBlockEntity support(Level level, BlockPos pos) {
        return assertInstanceOf(CablewaySupportBlockEntity.class, level.getBlockEntity(pos));
    }

    /** The translation key of the last message the player was shown. */
    static String told(ServerPlayer player) {
        // Assumes that the last message shown is a MutableComponent, and returns its key so tests
        // can compare it with the message.landeno.* keys.
        return ((MutableComponent) player.getShownMessages().getLast().message()).getKey();
    }

    static Level clientLevel() {
        // The client's copy of the world, which only catches up with the server after ticks, so
        // tests tick before they read it.
        return Minecraft.getInstance().level;
    }

    // ---- the jobs

    @Test
    void b1CableLinksTwoWheelsAndRefusesMistakes(@TempDir Path dir) {
        ServerPlayer player = join(dir, new BlockPos(15, 80, -20));
        ServerLevel level = player.serverLevel();
        // a and b are 30 blocks apart; near is only 10 from a, below the 20-block minimum that
        // CablewayRulesTest checks; far is 300 away, past the 256 maximum.
        BlockPos a = new BlockPos(0, 64, 0), b = new BlockPos(30, 64, 0), near = new BlockPos(10, 64, 0);
        // From a, the path runs through the support turn at (15, 64, 8) and then goes straight
        // along z to corner; going from direction (15, 8) to (0, 17) is a turn of about 62
        // degrees, and it is refused.
        BlockPos far = new BlockPos(300, 64, 0), corner = new BlockPos(15, 64, 25), turn = new BlockPos(15, 64, 8);
        placeWheels(player, a, b, near, far, corner);
        place(player, ModBlocks.CABLEWAY_SUPPORT.get(), turn);
        // Three cables, so the count check further down shows that none of the refusals used one
        // up.
        ItemStack cable = hold(player, ModItems.CABLE_ITEM.get(), 3);

        use(player, a);
        assertEquals("message.landeno.connection_start", told(player));
        use(player, near);
        assertEquals("message.landeno.connection_too_short", told(player));
        use(player, far);
        assertEquals("message.landeno.connection_too_long", told(player));
        // The support is accepted while the connection is pending; the corner refusal that follows
        // therefore covers the whole path through it.
        use(player, turn);
        assertEquals("message.landeno.support_added", told(player));
        use(player, corner);
        assertEquals("message.landeno.connection_curve_too_sharp", told(player));
        // A second click on the starting wheel cancels, which clears the start and the supports
        // stored on the stack and leaves every block unlinked.
        use(player, a);
        assertEquals("message.landeno.connection_cancelled", told(player));
        assertNull(CablewayCableItem.getConnectionStart(cable));
        assertEquals(List.of(), CablewayCableItem.getConnectionSupports(cable));
        for (BlockPos pos : List.of(a, near, far, corner)) assertFalse(wheel(level, pos).hasConnection());
        assertNull(support(level, turn).getPreviousNode());
        assertEquals(3, cable.getCount());

        // The refusals did not end the pending connection state in a way that blocks a new one: a
        // fresh click on a starts again and b completes it.
        use(player, a);
        use(player, b);
        assertEquals("message.landeno.connection_success", told(player));
        assertEquals(2, cable.getCount());
        // After a success the held stack matches a fresh cable, so no pending start or support
        // data stays on it.
        assertTrue(ItemStack.isSameItemSameComponents(cable, new ItemStack(ModItems.CABLE_ITEM.get())));
        assertEquals(b, wheel(level, a).getConnectedRad());
        assertEquals(a, wheel(level, b).getConnectedRad());
        // One tick lets the server sync the link to the client's block entity.
        LandenoBoot.tick(server, 1);
        assertEquals(a, wheel(clientLevel(), b).getConnectedRad());
    }

    @Test
    void b2SupportsJoinTheRouteAndLeaveByWrenchOrBreaking(@TempDir Path dir) {
        ServerPlayer player = join(dir, new BlockPos(20, 80, 80));
        ServerLevel level = player.serverLevel();
        // a and b are 45 blocks apart in a straight line along x; s1 sits 2 blocks to one side and
        // s2 2 blocks to the other, so the route zigzags.
        BlockPos a = new BlockPos(0, 64, 100), b = new BlockPos(45, 64, 100);
        BlockPos s1 = new BlockPos(15, 64, 102), s2 = new BlockPos(30, 64, 98);
        placeWheels(player, a, b);
        place(player, ModBlocks.CABLEWAY_SUPPORT.get(), s1, s2);
        // The length with no supports is the straight baseline that the supported route is
        // compared with.
        double straight = GondolaTrack.totalLength(a, b, List.of(), 2, 2);

        hold(player, ModItems.CABLE_ITEM.get(), 1);
        use(player, a);
        use(player, s1);
        assertEquals("message.landeno.support_added", told(player));
        use(player, s2);
        use(player, b);
        assertEquals("message.landeno.connection_success", told(player));
        // Each wheel lists the supports in order starting from its own end, so b's list is a's
        // list reversed.
        assertEquals(List.of(s1, s2), wheel(level, a).getSupportPositions());
        assertEquals(List.of(s2, s1), wheel(level, b).getSupportPositions());
        assertEquals(a, support(level, s1).getPreviousNode());
        assertEquals(s2, support(level, s1).getNextNode());
        assertEquals(b, support(level, s2).getNextNode());
        // Going around the off-line supports has to add more than half a block to the straight
        // length.
        assertTrue(GondolaTrack.totalLength(a, b, wheel(level, a).getSupportPositions(), 2, 2) > straight + 0.5);

        hold(player, AllItems.WRENCH.get(), 1);
        player.setShiftKeyDown(true);
        // A click on the model's outer edge, on a block four sideways from the support.
        BlockPos beside = s1.east(4);
        // Flag 3 both updates neighbours and sends the change to clients; the stone gives the
        // wrench a block to click four blocks east of s1.
        level.setBlock(beside, Blocks.STONE.defaultBlockState(), 3);
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(beside.getX() + 0.25, beside.getY() + 1, beside.getZ() + 0.5), Direction.UP, beside, false));
        assertEquals("message.landeno.support_removed", told(player));
        // Removing s1 splices it out of the route: both wheels keep only s2, and s2 now links back
        // to a.
        assertEquals(List.of(s2), wheel(level, a).getSupportPositions());
        assertEquals(List.of(s2), wheel(level, b).getSupportPositions());
        assertNull(support(level, s1).getNextNode());
        assertEquals(a, support(level, s2).getPreviousNode());
        // With the wrench still held and shift still down, a click on the detached support reports
        // that it is not on any route.
        use(player, s1);
        assertEquals("message.landeno.support_not_connected", told(player));

        player.setShiftKeyDown(false);
        // Breaking the last support leaves both wheels joined directly, with empty support lists.
        assertTrue(player.gameMode.destroyBlock(s2));
        assertEquals(List.of(), wheel(level, a).getSupportPositions());
        assertEquals(List.of(), wheel(level, b).getSupportPositions());
        assertEquals(b, wheel(level, a).getConnectedRad());
        assertEquals(a, wheel(level, b).getConnectedRad());
    }

    @Test
    void b3CableLinksTwoRoutesWithinReach(@TempDir Path dir) {
        ServerPlayer player = join(dir, new BlockPos(30, 80, 190));
        ServerLevel level = player.serverLevel();
        // c lies 10 blocks from b, close enough for a route link, while e lies 40 blocks from a
        // and is too far.
        BlockPos a = new BlockPos(0, 64, 200), b = new BlockPos(30, 64, 200);
        BlockPos c = new BlockPos(30, 64, 210), d = new BlockPos(60, 64, 210);
        BlockPos e = new BlockPos(0, 64, 240), f = new BlockPos(30, 64, 240);
        placeWheels(player, a, b, c, d, e, f);
        link(player, a, b);
        link(player, c, d);
        link(player, e, f);

        ItemStack cable = hold(player, ModItems.CABLE_ITEM.get(), 3);
        // Clicking a wheel that already has a connection, with a cable in hand, starts a route
        // link and not a new cable connection.
        use(player, a);
        assertEquals("message.landeno.route_link_start", told(player));
        use(player, e);
        assertEquals("message.landeno.route_link_too_far", told(player));
        use(player, a);
        use(player, b);
        use(player, c);
        assertEquals("message.landeno.route_link_created", told(player));
        // Out of three cables only the two needed for the link are used; the refused and repeated
        // clicks cost nothing.
        assertEquals(1, cable.getCount());
        assertEquals(c, wheel(level, b).getTransferWheel());
        assertEquals(b, wheel(level, c).getTransferWheel());
        // Each of the two wheels names the other as its transfer partner.
        assertTrue(wheel(level, b).isReciprocallyLinkedTo(wheel(level, c)));
        // Only the two wheels that were clicked get a transfer partner; the far ends and the
        // unrelated route keep none.
        for (BlockPos pos : List.of(a, d, e, f)) assertNull(wheel(level, pos).getTransferWheel());
    }

    @Test
    void b4StationMenuSetsTheWheelAndItsPartnerFollows(@TempDir Path dir) {
        // Cable sag is turned on through the server config, because without that switch sag stays
        // at 0, as CablewayRulesTest shows.
        ServerPlayer player = join(dir, new BlockPos(30, 64, 3304), "[cableway.experimental]", "enable_physical_cable_sag = true");
        ServerLevel level = player.serverLevel();
        BlockPos a = new BlockPos(0, 64, 3300), b = new BlockPos(30, 64, 3300);
        BlockPos c = new BlockPos(30, 64, 3310), d = new BlockPos(60, 64, 3310);
        linkRoutes(player, a, b, c, d);
        // With an empty hand a click on the wheel opens its station menu instead of doing a cable
        // action.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);

        use(player, b);
        assertInstanceOf(StationLengthMenu.class, player.containerMenu);
        Minecraft minecraft = Minecraft.getInstance();
        StationLengthScreen screen = assertInstanceOf(StationLengthScreen.class, minecraft.screen);
        // Every click position below is relative to the screen's left and top edges; panel is the
        // content area, 22 pixels below the tabs.
        int left = screen.getGuiLeft(), top = screen.getGuiTop(), panel = top + 22;
        minecraft.renderFrame(0);

        minecraft.click(left + 236, panel + 55, 0);        // length slider past its end
        minecraft.mouseScroll(0, 1);                       // one more: stays at the top
        minecraft.click(left + 130, panel + 105, 0);       // station swing at the middle
        minecraft.click(left + 7 + 62 + 30, top + 12, 0);  // doors tab
        minecraft.click(left + 10 + 61 + 5, panel + 34 + 24, 0);   // outbound: left
        minecraft.click(left + 10 + 5, panel + 102 + 24, 0);       // return: none
        minecraft.click(left + 20, panel + 34 + 45, 0);            // outbound close after wheel
        minecraft.click(left + 7 + 124 + 30, top + 12, 0); // route tab
        minecraft.click(left + 130, panel + 110, 0);       // transfer off
        assertEquals("message.landeno.route_link_disabled", told(player));
        minecraft.click(left + 7 + 186 + 30, top + 12, 0); // colour tab
        minecraft.click(left + 17 + 56 + 10, panel + 58, 0);       // blue
        minecraft.click(left + 37, top + 22 + 196, 0);     // cable tab
        minecraft.click(left + 24, panel + 55, 0);         // route swing at the start
        minecraft.click(left + 236, panel + 105, 0);       // sag at the end
        minecraft.renderFrame(0);

        // The order follows settings(): length 32 is the slider maximum; the middle of the 5 to 50
        // swing range gives 28 (27.5 rounded up); 5 and 4 are the lowest route swing and the
        // highest sag.
        List<Object> expected = List.of(32, 28, StationDoorMode.LEFT, StationDoorMode.NONE, true, false, false,
                CablewayWheelColor.BLUE, 5, 4);
        assertEquals(expected, settings(wheel(level, b)));
        // Turning the transfer off on b also turns it off on c, its partner across the transfer.
        assertFalse(wheel(level, c).isTransferEnabled());
        SeilbahnRadBlockEntity partner = wheel(level, a);
        // The cable partner a copies route swing and sag but keeps its own station length, which
        // is the default of 2.
        assertEquals(List.of(5, 4, 2), List.of(partner.getRouteSwingAngle(), partner.getRouteSag(), partner.getStationLength()));
        StationLengthMenu shown = screen.getMenu();
        // The client-side menu shows the same values: the route link still exists but is disabled.
        assertEquals(List.of(32, 28, 5, 4, CablewayWheelColor.BLUE, true, false), List.of(shown.getStationLength(),
                shown.getStationSwingAngle(), shown.getRouteSwingAngle(), shown.getRouteSag(), shown.getWheelColor(),
                shown.hasRouteLink(), shown.isRouteLinkEnabled()));

        // After a restart over the same folder the wheel is read back from the saved world, so all
        // settings and both links must have been saved.
        LandenoBoot.stopServer(server);
        server = LandenoBoot.startServer(dir);
        SeilbahnRadBlockEntity loaded = wheel(server.overworld(), b);
        assertEquals(expected, settings(loaded));
        assertEquals(List.of(a, c), List.of(loaded.getConnectedRad(), loaded.getTransferWheel()));
    }

    /** What the station menu sets on a wheel. */
    private static List<Object> settings(SeilbahnRadBlockEntity wheel) {
        // Index 0 is the outbound direction and index 1 the return direction, which matches the
        // outbound-left and return-none clicks in b4.
        return List.of(wheel.getStationLength(), wheel.getStationSwingAngle(), wheel.getDoorMode(0), wheel.getDoorMode(1),
                wheel.closesDoorsAfterWheel(0), wheel.closesDoorsAfterWheel(1), wheel.isTransferEnabled(),
                wheel.getWheelColor(), wheel.getRouteSwingAngle(), wheel.getRouteSag());
    }

    @Test
    void b5RotationRunsAlongTheCableAndAcrossTheTransfer(@TempDir Path dir) {
        ServerPlayer player = join(dir, new BlockPos(15, 66, 405));
        ServerLevel level = player.serverLevel();
        // The creative motor sits directly under a; every wheel is at y 65, and c starts 10 blocks
        // from b for the transfer.
        BlockPos motor = new BlockPos(0, 64, 400), a = motor.above(), b = new BlockPos(30, 65, 400);
        BlockPos c = new BlockPos(30, 65, 410), d = new BlockPos(60, 65, 410);
        place(player, AllBlocks.CREATIVE_MOTOR.get(), motor);
        // The placed motor faces up, so its shaft drives wheel a above it.
        assertEquals(Direction.UP, level.getBlockState(motor).getValue(CreativeMotorBlock.FACING));
        linkRoutes(player, a, b, c, d);
        // Remembers how many packets were already delivered so that only the packets from the ten
        // ticks below are checked.
        int delivered = PacketDistributor.DELIVERED.size();
        LandenoBoot.tick(server, 10);

        // All four wheels turn at the same speed: rotation passes from a to b along the cable and
        // then across the transfer to c and d.
        for (BlockPos pos : List.of(a, b, c, d)) assertEquals(16f, wheel(level, pos).getSpeed(), pos.toShortString());
        // Sound payloads carry the route's id as the packed position of one wheel, the one whose
        // asLong value is smaller.
        BlockPos owner = a.asLong() < b.asLong() ? a : b;
        List<CablewayWheelSoundPayload> sounds = PacketDistributor.DELIVERED.subList(delivered, PacketDistributor.DELIVERED.size())
                .stream().map(PacketDistributor.Delivered::payload).filter(CablewayWheelSoundPayload.class::isInstance)
                .map(CablewayWheelSoundPayload.class::cast).filter(p -> p.routeId() == owner.asLong()).toList();
        // Over ten ticks the route has to report at least twice, and the last report gives the
        // final speed.
        assertTrue(sounds.size() >= 2);
        assertEquals(16f, sounds.getLast().wheelSpeed());
        assertTrue(Minecraft.getInstance().getSoundManager().getPlayingSounds().stream()
                .anyMatch(s -> s.getLocation().equals(ModSounds.GONDOLA_CABLE_TRAVEL.getId())));

        Minecraft.getInstance().renderFrame(0);   // the cable bridges the transfer between the routes
        // x 30 and z 405 lie halfway between b (z 400) and c (z 410); with a z window of only 1,
        // this finds the cable drawn across the transfer.
        assertTrue(cableVertexNear(Minecraft.getInstance().renderBuffers().bufferSource(), 30, 405, 1));

        List<Component> tooltip = new ArrayList<>();
        assertTrue(wheel(clientLevel(), a).addToGoggleTooltip(tooltip, false));
        List<String> lines = tooltip.stream().map(Component::getString).map(String::strip).toList();
        assertEquals(List.of("2 blocks", "30.0 blocks", "0", "16.0 RPM"),
                List.of(lines.get(1), lines.get(3), lines.get(5), lines.getLast()));
    }

    @Test
    void b6WheelsCableAndSupportsAreDrawn(@TempDir Path dir) {
        // A straight route along x, its two supports far to each side of a camera looking along z.
        BlockPos a = new BlockPos(-85, 64, 520), s1 = new BlockPos(-55, 64, 520);
        BlockPos s2 = new BlockPos(85, 64, 520), b = new BlockPos(115, 64, 520);
        // The player starts high above the route, and moveTo below places the camera looking along
        // +z at the route's middle.
        ServerPlayer player = join(dir, new BlockPos(15, 90, 480));
        placeWheels(player, a, b);
        place(player, ModBlocks.CABLEWAY_SUPPORT.get(), s1, s2);
        link(player, a, b, s1, s2);
        Minecraft minecraft = Minecraft.getInstance();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        player.moveTo(15.5, 64, 490.5, 0, 0);
        LandenoBoot.tick(server, 2);

        minecraft.renderFrame(0);   // cables always drawn (the default): the whole route
        assertTrue(cableVertexAhead(buffers, 15, 520));
        // The client setting is global state, so it is saved here and restored in finally for
        // later tests.
        boolean always = LandenoConfig.CLIENT.alwaysRenderCables.get();
        LandenoConfig.CLIENT.alwaysRenderCables.set(false);
        try {
            minecraft.renderFrame(0);   // both supports off screen: one straight span between them
            assertFalse(cableVertexAhead(buffers, 15, 520));
            // Points 1.5 blocks inward of s1 (x -55) and s2 (x 85) are still drawn even though the
            // centre point is not.
            assertTrue(cableVertexAhead(buffers, -53.5, 520) && cableVertexAhead(buffers, 83.5, 520));

            // Moving next to wheel a (x -85) and ticking once brings its block entity into view
            // for the client.
            player.moveTo(-69.5, 66, 500.5, 0, 0);
            LandenoBoot.tick(server, 1);
            // The cached model buffers count how often they are drawn; the counts are read before
            // the frame so an increase proves the frame drew them.
            SuperByteBuffer wheelModel = CachedBuffers.partialFacingVertical(ModPartials.seilbahnRad(CablewayWheelColor.RED),
                    clientLevel().getBlockState(a), Direction.UP);
            SuperByteBuffer supportBase = CachedBuffers.partial(ModPartials.CABLEWAY_SUPPORT_BASE, clientLevel().getBlockState(s1));
            int wheelDraws = wheelModel.renderCount, supportDraws = supportBase.renderCount;
            minecraft.renderFrame(0);   // near the first wheel: its renderer draws the cable
            assertTrue(cableVertexAhead(buffers, -75, 520));
            assertTrue(wheelModel.renderCount > wheelDraws);
            assertTrue(supportBase.renderCount > supportDraws);
            // The support base turns to follow the route (along x).
            Vector3f along = supportBase.lastPose.transformDirection(new Vector3f(0, 0, 1)).normalize();
            assertEquals(1f, Math.abs(along.x), 1e-3f);
        } finally {
            LandenoConfig.CLIENT.alwaysRenderCables.set(always);
        }

        // Builds the wheel's Flywheel visual directly from the registry for the client block
        // entity; a single rotating instance is expected.
        SimpleVisualizationContext context = new SimpleVisualizationContext();
        SeilbahnRadBlockEntity clientWheel = wheel(clientLevel(), a);
        BlockEntityVisual<? super SeilbahnRadBlockEntity> visual = VisualizerRegistry
                .getVisualizer(AllBlockEntityTypes.SEILBAHN_RAD.get()).createVisual(context, clientWheel, 0);
        assertEquals(1, context.liveInstances().size());
        // Changing the colour has to swap the model in place: update keeps one instance and points
        // it at the green partial.
        wheel(player.serverLevel(), a).setWheelColor(CablewayWheelColor.GREEN);
        visual.update(0);
        assertEquals(1, context.liveInstances().size());
        RotatingInstance instance = assertInstanceOf(RotatingInstance.class, context.liveInstances().getFirst());
        assertEquals(new Models.Partial(ModPartials.seilbahnRad(CablewayWheelColor.GREEN)), instance.model);

        // Two routes joined by a transfer stay drawn from the cache once their chunks unload.
        BlockPos e = new BlockPos(0, 64, 600), f = new BlockPos(30, 64, 600), g = new BlockPos(30, 64, 610), h = new BlockPos(60, 64, 610);
        player.moveTo(30.5, 70, 590.5, 0, 0);
        linkRoutes(player, e, f, g, h);
        // Eleven ticks let the new routes and the transfer reach the client, and the frame after
        // them draws the routes while they are loaded.
        LandenoBoot.tick(server, 11);
        minecraft.renderFrame(0);
        // Shifting by 4 turns block coordinates into chunk coordinates, for example x 30 into
        // chunk 1 and z 600 into chunk 37.
        for (BlockPos pos : List.of(e, f, g, h)) player.serverLevel().unloadChunk(pos.getX() >> 4, pos.getZ() >> 4);
        LandenoBoot.tick(server, 11);
        // The client has lost the block entity at g, so the cables found next come only from the
        // cache.
        assertNull(clientLevel().getBlockEntity(g));
        minecraft.renderFrame(0);
        // x 15 on z 600 is the middle of e-f, and x 45 on z 610 is the middle of g-h.
        assertTrue(cableVertexAhead(buffers, 15, 600) && cableVertexAhead(buffers, 45, 610));
    }

    /** Whether a black cable vertex was drawn near the world point (x, ~64.5, z), seen from the camera. */
    private static boolean cableVertexAhead(MultiBufferSource.BufferSource buffers, double x, double z) {
        // Uses a z window of 3 blocks on each side of the target.
        return cableVertexNear(buffers, x, z, 3);
    }

    private static boolean cableVertexNear(MultiBufferSource.BufferSource buffers, double x, double z, double zRange) {
        // Vertices are stored relative to the camera, so the camera position is added back to
        // compare them with world coordinates.
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Only fully opaque black vertices (ARGB 0xFF000000) in the solid layer count as cable,
        // and they must lie within 2 blocks of y 65 and of x.
        return buffers.vertices(RenderType.solid()).stream().anyMatch(v -> v.color == 0xFF000000
                && Math.abs(v.x + camera.x - x) < 2 && Math.abs(v.z + camera.z - z) < zRange && Math.abs(v.y + camera.y - 65) < 2);
    }
}
