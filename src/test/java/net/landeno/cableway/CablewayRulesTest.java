/*
 * Checks the limits and error paths behind the cableway jobs, using the same boot harness and the
 * static helpers and shared server field of CablewayJobsTest. The tests cover the connection
 * distance and support-turn bounds, and how removing supports, wheels and motors splices or clears
 * links. They also cover how route links are refused and what they cost in cables, how station
 * values are clamped both from the menu and from saved tags, and how sag, transfer speed and wheel
 * sounds follow server switches. Config values changed in code are restored in finally, because
 * the config objects outlive each test.
 */
package net.landeno.cableway;

import static net.landeno.cableway.CablewayJobsTest.hold;
import static net.landeno.cableway.CablewayJobsTest.join;
import static net.landeno.cableway.CablewayJobsTest.link;
import static net.landeno.cableway.CablewayJobsTest.linkRoutes;
import static net.landeno.cableway.CablewayJobsTest.place;
import static net.landeno.cableway.CablewayJobsTest.placeWheels;
import static net.landeno.cableway.CablewayJobsTest.support;
import static net.landeno.cableway.CablewayJobsTest.told;
import static net.landeno.cableway.CablewayJobsTest.use;
import static net.landeno.cableway.CablewayJobsTest.wheel;
import static net.landeno.item.CablewayCableItem.DistanceViolation.NONE;
import static net.landeno.item.CablewayCableItem.DistanceViolation.TOO_LONG;
import static net.landeno.item.CablewayCableItem.DistanceViolation.TOO_SHORT;
import static net.landeno.item.CablewayCableItem.getDistanceViolation;
import static net.landeno.item.CablewayCableItem.getLargestSupportTurn;
import static net.landeno.item.CablewayCableItem.hasSupportTurnViolation;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;

import net.landeno.ModSounds;
import net.landeno.block.CablewayWheelColor;
import net.landeno.block.ModBlocks;
import net.landeno.block.SeilbahnRadBlockEntity;
import net.landeno.block.SeilbahnRadBlockEntity.StationDoorMode;
import net.landeno.config.LandenoConfig;
import net.landeno.item.ModItems;
import net.landeno.menu.StationLengthMenu;
import net.landeno.network.CablewayWheelSoundPayload;
import net.landeno.start.LandenoBoot;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules and error paths the cableway jobs rest on. */
class CablewayRulesTest {
    /**
     * This class has no server field of its own; it stops the one that join stored on
     * CablewayJobsTest and clears it.
     */
    @AfterEach
    void stopServer() {
        if (CablewayJobsTest.server != null) LandenoBoot.stopServer(CablewayJobsTest.server);
        CablewayJobsTest.server = null;
    }

    @Test
    void distanceAndTurnLimitsAllowTheirBounds(@TempDir Path dir) {
        // The turn limit is set to 45 so that the 45-degree case below falls exactly on the bound.
        join(dir, new BlockPos(0, 80, 0), "[cableway.connections]", "maximum_support_turn_angle = 45");
        BlockPos o = BlockPos.ZERO;
        // Length 19 is refused, while (16, 12, 0) has length exactly 20 (256 + 144 = 400) and is
        // allowed.
        assertEquals(TOO_SHORT, getDistanceViolation(o, new BlockPos(19, 0, 0)));
        assertEquals(NONE, getDistanceViolation(o, new BlockPos(16, 12, 0)));
        assertEquals(NONE, getDistanceViolation(o, new BlockPos(256, 0, 0)));
        // Exactly 256 passes, but adding one block of height gives the square root of 65537, about
        // 256.002, which is too long.
        assertEquals(TOO_LONG, getDistanceViolation(o, new BlockPos(256, 1, 0)));

        List<BlockPos> bend45 = List.of(new BlockPos(10, 0, 0)), bend90 = List.of(new BlockPos(20, 0, 0));
        // Seen from above, the path goes along (10, 0) and then along (10, 10), a 45-degree turn;
        // the 9-block rise leaves it unchanged.
        assertEquals(45, getLargestSupportTurn(o, bend45, new BlockPos(20, 9, 10)), 1e-9);
        assertEquals(90, getLargestSupportTurn(o, bend90, new BlockPos(20, 0, 20)), 1e-9);
        // A turn equal to the limit is allowed, and a right angle is not.
        assertFalse(hasSupportTurnViolation(o, bend45, new BlockPos(20, 0, 10)));
        assertTrue(hasSupportTurnViolation(o, bend90, new BlockPos(20, 0, 20)));
        // A support straight above the one before it adds no turn (nor a NaN).
        assertEquals(0, getLargestSupportTurn(o, List.of(new BlockPos(10, 30, 0), new BlockPos(10, 0, 0)),
                new BlockPos(20, 0, 0)), 1e-9);
        // With the switch off even a 90-degree turn passes; it is set back in finally because the
        // config is shared by all tests.
        LandenoConfig.SERVER.limitSupportTurns.set(false);
        try {
            assertFalse(hasSupportTurnViolation(o, bend90, new BlockPos(20, 0, 20)));
        } finally {
            LandenoConfig.SERVER.limitSupportTurns.set(true);
        }
    }

    @Test
    void removedSupportsAndWheelsLeaveTheRestJoined(@TempDir Path dir) {
        ServerPlayer player = join(dir, new BlockPos(30, 80, 580));
        ServerLevel level = player.serverLevel();
        BlockPos a = new BlockPos(0, 64, 600), b = new BlockPos(60, 64, 600);
        BlockPos s1 = new BlockPos(15, 64, 600), s2 = new BlockPos(30, 64, 600), s3 = new BlockPos(45, 64, 600);
        BlockPos c = new BlockPos(60, 64, 610), d = new BlockPos(90, 64, 610);
        placeWheels(player, a, b, c, d);
        place(player, ModBlocks.CABLEWAY_SUPPORT.get(), s1, s2, s3);
        hold(player, ModItems.CABLE_ITEM.get(), 1);
        // A support clicked before any wheel is refused, since a connection has to start at a
        // wheel.
        use(player, s1);
        assertEquals("message.landeno.click_wheel", told(player));
        use(player, a);
        // Clicking the same support twice is refused the second time; the later clicks on s2, s3
        // and b still finish the a-b route.
        use(player, s1);
        use(player, s1);
        assertEquals("message.landeno.support_already_selected", told(player));
        use(player, s2);
        use(player, s3);
        use(player, b);
        link(player, c, d);
        // Two cables then join b to c, so c holds b as its transfer partner until the route below
        // is removed.
        hold(player, ModItems.CABLE_ITEM.get(), 2);
        use(player, b);
        use(player, c);

        hold(player, AllItems.WRENCH.get(), 1);
        player.setShiftKeyDown(true);
        // Wrenching the middle support joins its neighbours s1 and s3 directly, and both wheel
        // lists lose only s2.
        use(player, s2);
        assertEquals(List.of(s1, s3), wheel(level, a).getSupportPositions());
        assertEquals(List.of(s3, s1), wheel(level, b).getSupportPositions());
        assertEquals(s3, support(level, s1).getNextNode());
        assertEquals(s1, support(level, s3).getPreviousNode());

        // A shift-wrench on a wheel removes the whole connection: the supports lose their ends,
        // and c's transfer link goes because b no longer has a route.
        use(player, b);
        assertEquals("message.landeno.connection_removed", told(player));
        assertFalse(wheel(level, a).hasConnection() || wheel(level, b).hasConnection());
        assertNull(support(level, s1).getPreviousNode());
        assertNull(support(level, s3).getNextNode());
        assertNull(wheel(level, c).getTransferWheel());
        use(player, b);
        assertEquals("message.landeno.wheel_not_connected", told(player));

        player.setShiftKeyDown(false);
        // Breaking one end wheel of the c-d route leaves c without a connection.
        player.gameMode.destroyBlock(d);
        assertFalse(wheel(level, c).hasConnection());
    }

    @Test
    void routeLinksNeedTwoConnectedRoutesAndTwoCables(@TempDir Path dir) {
        ServerPlayer player = join(dir, new BlockPos(30, 80, 690));
        ServerLevel level = player.serverLevel();
        BlockPos a = new BlockPos(0, 64, 700), b = new BlockPos(30, 64, 700);
        BlockPos c = new BlockPos(30, 64, 710), d = new BlockPos(60, 64, 710), lone = new BlockPos(40, 64, 700);
        placeWheels(player, a, b, c, d, lone);
        link(player, a, b);
        link(player, c, d);

        // One cable is held, so the refusals can be shown to cost nothing.
        ItemStack cable = hold(player, ModItems.CABLE_ITEM.get(), 1);
        // b and a are on the same route, so they cannot be route-linked to each other.
        use(player, b);
        use(player, a);
        assertEquals("message.landeno.route_link_different_routes", told(player));
        // lone has no cable connection, and a route link needs connected wheels at both ends.
        use(player, lone);
        assertEquals("message.landeno.route_link_both_connected", told(player));
        use(player, c);
        // With only one cable the link is refused, nothing is used up, and no transfer is stored.
        assertEquals("message.landeno.route_link_needs_two_cables", told(player));
        assertEquals(1, cable.getCount());
        assertNull(wheel(level, b).getTransferWheel());
        // b is still the pending start, so one click on c with four cables creates the link and
        // uses two of them.
        cable.setCount(4);
        use(player, c);
        assertEquals("message.landeno.route_link_created", told(player));
        // A second attempt between the same wheels is refused and leaves the count at 2.
        use(player, c);
        use(player, b);
        assertEquals("message.landeno.route_link_already_connected", told(player));
        assertEquals(2, cable.getCount());
    }

    @Test
    void stationSettingsAreClamped(@TempDir Path dir) {
        ServerPlayer player = join(dir, new BlockPos(0, 64, 795));
        ServerLevel level = player.serverLevel();
        BlockPos a = new BlockPos(0, 64, 800), b = new BlockPos(30, 64, 800);
        placeWheels(player, a, b);
        link(player, a, b);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        use(player, a);
        StationLengthMenu menu = assertInstanceOf(StationLengthMenu.class, player.containerMenu);
        SeilbahnRadBlockEntity wheel = wheel(level, a), partner = wheel(level, b);

        // From the default of 2 the first decrease reaches 1; the second still returns true and
        // leaves the length at 1.
        menu.clickMenuButton(player, StationLengthMenu.DECREASE);
        assertTrue(menu.clickMenuButton(player, StationLengthMenu.DECREASE));
        assertEquals(1, wheel.getStationLength());
        // A length of 0 is refused; 32 is accepted, and a further increase stays at 32.
        assertFalse(menu.clickMenuButton(player, StationLengthMenu.SET_LENGTH_BASE));
        menu.clickMenuButton(player, StationLengthMenu.SET_LENGTH_BASE + 32);
        menu.clickMenuButton(player, StationLengthMenu.INCREASE);
        assertEquals(32, wheel.getStationLength());
        // Sag and route-link buttons are refused here: this server has no sag switch in its
        // config, and the route has no transfer.
        assertFalse(menu.clickMenuButton(player, StationLengthMenu.SET_ROUTE_SAG_BASE + 2));
        assertFalse(menu.clickMenuButton(player, StationLengthMenu.TOGGLE_ROUTE_LINK));
        menu.clickMenuButton(player, StationLengthMenu.SET_WHEEL_COLOR_BASE + 3);
        // Without the sag switch a set sag of 3 comes out as 0.
        wheel.setRouteSag(3);
        assertEquals(0, wheel.getRouteSag());
        // 99 is held at the upper station-swing bound of 50, and -1 at the lower route-swing bound
        // of 5, which the partner b copies.
        wheel.setStationSwingAngle(99);
        assertEquals(50, wheel.getStationSwingAngle());
        wheel.setRouteSwingAngle(-1);
        assertEquals(List.of(5, 5), List.of(wheel.getRouteSwingAngle(), partner.getRouteSwingAngle()));
        menu.clickMenuButton(player, StationLengthMenu.SET_OUTBOUND_DOOR_MODE_BASE + 2);
        menu.clickMenuButton(player, StationLengthMenu.RESET);
        // RESET puts the length back to 2 and the swing back to 5, but the wheel keeps the colour
        // picked with button index 3.
        assertEquals(List.of(2, 5), List.of(wheel.getStationLength(), wheel.getStationSwingAngle()));
        assertEquals(StationDoorMode.BOTH, wheel.getDoorMode(0));
        assertEquals(CablewayWheelColor.YELLOW, wheel.getWheelColor());
        assertEquals(5, wheel.getRouteSwingAngle());

        // Saved values out of range come back clamped (and unknown names as the defaults).
        CompoundTag tag = wheel.saveWithFullMetadata(level.registryAccess());
        tag.putInt("StationLength", 99);
        tag.putInt("StationSwingAngle", 0);
        tag.putInt("RouteSwingAngle", 99);
        tag.putInt("RouteSag", 9);
        tag.putInt("StationMenuPage", -3);
        tag.putInt("OutboundDoorMode", 7);
        tag.putString("WheelColor", "pink");
        SeilbahnRadBlockEntity loaded = assertInstanceOf(SeilbahnRadBlockEntity.class,
                BlockEntity.loadStatic(a, wheel.getBlockState(), tag, level.registryAccess()));
        // 99 becomes 32, 0 becomes 5, 99 becomes 50, 9 becomes 4 and -3 becomes 0, the bounds that
        // the menu also uses.
        assertEquals(List.of(32, 5, 50, 4, 0), List.of(loaded.getStationLength(), loaded.getStationSwingAngle(),
                loaded.getRouteSwingAngle(), loaded.getRouteSag(), loaded.getStationMenuPage()));
        // The out-of-range door index 7 and the unknown colour name load as BOTH and RED.
        assertEquals(StationDoorMode.BOTH, loaded.getDoorMode(0));
        assertEquals(CablewayWheelColor.RED, loaded.getWheelColor());
    }

    @Test
    void sagFollowsTheServerSwitch(@TempDir Path dir) throws Exception {
        ServerPlayer player = join(dir, new BlockPos(15, 80, 3880), "[cableway.experimental]", "enable_physical_cable_sag = true");
        BlockPos a = new BlockPos(0, 64, 3900), b = new BlockPos(30, 64, 3900), s = new BlockPos(15, 64, 3900);
        placeWheels(player, a, b);
        place(player, ModBlocks.CABLEWAY_SUPPORT.get(), s);
        link(player, a, b, s);
        // A sag of 9 set on one wheel is held at 4, and after twenty ticks the other wheel and the
        // support on the route hold it too.
        wheel(player.serverLevel(), b).setRouteSag(9);
        LandenoBoot.tick(CablewayJobsTest.server, 20);
        assertEquals(List.of(4, 4, 4), List.of(wheel(player.serverLevel(), a).getRouteSag(),
                wheel(player.serverLevel(), b).getRouteSag(), support(player.serverLevel(), s).getRouteSag()));

        // join already created the config folder and file, so rewriting the file before the
        // restart turns the switch off.
        LandenoBoot.stopServer(CablewayJobsTest.server);
        Files.writeString(dir.resolve("serverconfig/landeno-server.toml"), "[cableway.experimental]\nenable_physical_cable_sag = false\n");
        CablewayJobsTest.server = LandenoBoot.startServer(dir);
        ServerLevel level = CablewayJobsTest.server.overworld();
        // Straight after loading, the saved sag of 4 is still there; only the ticks that follow
        // reset it.
        assertEquals(List.of(4, 4), List.of(wheel(level, a).getRouteSag(), wheel(level, b).getRouteSag()));
        for (int tick = 0; tick < 20; tick++) CablewayJobsTest.server.tickServer();
        // Twenty ticks with the switch off bring every wheel and support on the route back to 0.
        assertEquals(List.of(0, 0, 0), List.of(wheel(level, a).getRouteSag(), wheel(level, b).getRouteSag(),
                support(level, s).getRouteSag()));
    }

    @Test
    void transferSwitchAndStoppingReachTheRoutesAndTheSound(@TempDir Path dir) {
        ServerPlayer player = join(dir, new BlockPos(30, 65, 1005));
        ServerLevel level = player.serverLevel();
        BlockPos motor = new BlockPos(0, 64, 1000), a = motor.above(), b = new BlockPos(30, 65, 1000);
        BlockPos c = new BlockPos(30, 65, 1010), d = new BlockPos(60, 65, 1010);
        place(player, AllBlocks.CREATIVE_MOTOR.get(), motor);
        linkRoutes(player, a, b, c, d);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        use(player, b);
        StationLengthMenu menu = assertInstanceOf(StationLengthMenu.class, player.containerMenu);
        // Two ticks are enough for the motor's speed to reach d across the transfer.
        LandenoBoot.tick(CablewayJobsTest.server, 2);
        assertEquals(16f, wheel(level, d).getSpeed());

        // The toggle reports a change; with the transfer off, c and d stop while a and b keep
        // turning.
        assertTrue(menu.clickMenuButton(player, StationLengthMenu.TOGGLE_ROUTE_LINK));
        LandenoBoot.tick(CablewayJobsTest.server, 2);
        assertEquals(List.of(16f, 16f, 0f, 0f), speeds(level, a, b, c, d));
        menu.clickMenuButton(player, StationLengthMenu.TOGGLE_ROUTE_LINK);
        LandenoBoot.tick(CablewayJobsTest.server, 2);
        assertEquals(List.of(16f, 16f, 16f, 16f), speeds(level, a, b, c, d));

        // Out of hearing (96 blocks from the nearest cable point) nothing is sent.
        player.moveTo(30.5, 65, 1200.5);
        int delivered = PacketDistributor.DELIVERED.size();
        LandenoBoot.tick(CablewayJobsTest.server, 10);
        assertEquals(List.of(), wheelSounds(delivered));

        // Back within hearing, ten ticks let the sound reports resume before the packet count is
        // marked again.
        player.moveTo(30.5, 65, 1005.5);
        LandenoBoot.tick(CablewayJobsTest.server, 10);
        delivered = PacketDistributor.DELIVERED.size();
        // Once the motor is broken every wheel stops within twelve ticks, and exactly two sound
        // payloads report speed 0.
        player.gameMode.destroyBlock(motor);
        LandenoBoot.tick(CablewayJobsTest.server, 12);
        assertEquals(List.of(0f, 0f, 0f, 0f), speeds(level, a, b, c, d));
        List<CablewayWheelSoundPayload> sounds = wheelSounds(delivered);
        assertEquals(2, sounds.size());
        assertTrue(sounds.stream().allMatch(p -> p.wheelSpeed() == 0f));
        // The client has also stopped playing the cable travel sound.
        assertTrue(Minecraft.getInstance().getSoundManager().getPlayingSounds().stream()
                .noneMatch(sound -> sound.getLocation().equals(ModSounds.GONDOLA_CABLE_TRAVEL.getId())));
    }

    private static List<Float> speeds(ServerLevel level, BlockPos... wheels) {
        // Speeds come back in the same order as the positions given.
        return List.of(wheels).stream().map(pos -> wheel(level, pos).getSpeed()).toList();
    }

    private static List<CablewayWheelSoundPayload> wheelSounds(int from) {
        // Unlike the filter in b5, this keeps the sound payloads of every route delivered from
        // index from onwards.
        return PacketDistributor.DELIVERED.subList(from, PacketDistributor.DELIVERED.size()).stream()
                .map(PacketDistributor.Delivered::payload).filter(CablewayWheelSoundPayload.class::isInstance)
                .map(CablewayWheelSoundPayload.class::cast).toList();
    }
}
