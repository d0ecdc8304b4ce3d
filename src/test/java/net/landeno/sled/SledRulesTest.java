/*
 * Checks the rules and refusals around sleds on a toboggan track. Each test runs inside a Rig from
 * SledJobsTest, which sets up the level in a temporary folder and is closed by try-with-resources.
 * A test lays a track from the SledJobsTest.DOWNHILL points and places a sled on its first two
 * anchors. It then checks one rule: a taken stretch refuses a second sled, brake payloads are
 * clamped and need a rider, a seat holds one passenger, stray seats are discarded, and a sled
 * whose track loses an anchor is released.
 */
package net.landeno.sled;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.landeno.block.ModBlocks;
import net.landeno.block.TobogganTrackSavedData;
import net.landeno.entity.ModEntities;
import net.landeno.entity.SledSeatEntity;
import net.landeno.item.ModItems;
import net.landeno.network.SledBrakePayload;
import net.landeno.sled.SledJobsTest.Rig;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules and error paths the sled jobs rest on. */
class SledRulesTest {

    @Test
    void aTakenStretchOfTrackRefusesASecondSledAndCostsNothing(@TempDir Path folder) {
        // The Rig is closed by try-with-resources even when an assertion fails part way.
        try (Rig rig = new Rig(folder)) {
            List<BlockPos> anchors = rig.track(false, SledJobsTest.DOWNHILL);
            rig.placeSled(anchors.getFirst(), anchors.get(1));
            // Aimed at the track one block down from the first sled.
            rig.player.teleportTo(rig.level, 1.5D, 72.0D, -3.0D, 0.0F, 0.0F);
            ItemStack sleds = ModBlocks.RODELBAHN.asStack(2);
            // FAIL, with the stack still at 2 on the next lines, shows that a refused placement
            // spends nothing and adds no second body.
            assertEquals(InteractionResult.FAIL, rig.useInAir(sleds, new Vec3(1.5D, 72.7D, 0.5D)));
            assertEquals("This part of the track is taken", rig.lastMessage());
            assertEquals(2, sleds.getCount());
            assertEquals(1, rig.bodies().size());
            // Far enough down the track a second sled fits.
            rig.player.teleportTo(rig.level, 8.5D, 70.0D, -3.0D, 0.0F, 0.0F);
            // Seven blocks east and two lower along the track, the same use gives CONSUME and a
            // second body appears.
            assertEquals(InteractionResult.CONSUME, rig.useInAir(sleds, new Vec3(8.5D, 70.0D, 0.5D)));
            assertEquals(2, rig.bodies().size());
        }
    }

    @Test
    void brakePayloadsAreClampedAndNeedARider(@TempDir Path folder) {
        try (Rig rig = new Rig(folder)) {
            List<BlockPos> anchors = rig.track(false, SledJobsTest.DOWNHILL);
            SledSeatEntity seat = rig.placeSled(anchors.getFirst(), anchors.get(1));
            // This is sent before anyone rides, so the brake stays at its placed value of 100 and
            // the payload is dropped.
            PacketDistributor.sendToServer(new SledBrakePayload(0));
            assertEquals(100, seat.getBrakePercent(), "not riding: ignored");
            rig.mountByClient(seat);
            // A negative request is raised to the lower bound 0, which releases the brake, so 20
            // ticks later the sled has gained speed.
            PacketDistributor.sendToServer(new SledBrakePayload(-40));
            assertEquals(0, seat.getBrakePercent());
            rig.tick(20);
            assertTrue(seat.getSpeed() > 0.0F);
            // A payload beyond 100 (from a modified client) is clamped; the sled is fully braked.
            PacketDistributor.sendToServer(new SledBrakePayload(250));
            assertEquals(100, seat.getBrakePercent());
            // Up to 40 ticks are allowed for the clamped full brake to bring the speed to exactly
            // zero.
            rig.tickUntil(40, () -> seat.getSpeed() == 0.0F, "a clamped full brake stops the sled");
        }
    }

    @Test
    void anOccupiedSeatTurnsASecondPlayerAway(@TempDir Path folder) {
        try (Rig rig = new Rig(folder)) {
            List<BlockPos> anchors = rig.track(false, SledJobsTest.DOWNHILL);
            SledSeatEntity seat = rig.placeSled(anchors.getFirst(), anchors.get(1));
            rig.mountByClient(seat);
            // A second, fresh player is registered through the player list and placed one block
            // east of the seat.
            ServerPlayer other = new ServerPlayer(rig.server, rig.level, new GameProfile(UUID.randomUUID(), "Other"));
            rig.server.getPlayerList().placeNewPlayer(other);
            other.teleportTo(rig.level, seat.getX() + 1.0D, seat.getY(), seat.getZ(), 0.0F, 0.0F);
            // PASS, with the passenger list unchanged and no vehicle for the other player, shows
            // that the taken seat is not shared.
            assertEquals(InteractionResult.PASS, other.interactOn(seat, InteractionHand.MAIN_HAND));
            assertEquals(List.of(rig.player), seat.getPassengers());
            assertNull(other.getVehicle());
        }
    }

    @Test
    void straySeatsAreDiscardedAndTheSledKeepsItsOwn(@TempDir Path folder) {
        try (Rig rig = new Rig(folder)) {
            List<BlockPos> anchors = rig.track(false, SledJobsTest.DOWNHILL);
            SledSeatEntity seat = rig.placeSled(anchors.getFirst(), anchors.get(1));
            // There are two strays: one bound to a random body id that matches no body, and one
            // that copies the real seat's body id at the same spot.
            SledSeatEntity unknown = new SledSeatEntity(ModEntities.SLED_SEAT.get(), rig.level);
            unknown.setBodyId(UUID.randomUUID());
            unknown.setPos(4.0D, 72.0D, 2.0D);
            SledSeatEntity second = new SledSeatEntity(ModEntities.SLED_SEAT.get(), rig.level);
            second.setBodyId(seat.getBodyId());
            second.setPos(seat.getX(), seat.getY(), seat.getZ());
            rig.level.addFreshEntity(unknown);
            rig.level.addFreshEntity(second);
            // Two ticks are enough for both strays to be removed, while the sled's own seat
            // remains the only one.
            rig.tick(2);
            assertTrue(unknown.isRemoved());
            assertTrue(second.isRemoved());
            assertEquals(List.of(seat), rig.seats());
        }
    }

    @Test
    void aSledWhoseTrackIsTakenAwayIsReleasedAndItsRiderSetDown(@TempDir Path folder) {
        try (Rig rig = new Rig(folder)) {
            // Only the first two downhill points are used, so the sled sits on the track's single
            // segment.
            List<BlockPos> anchors = rig.track(false, SledJobsTest.DOWNHILL[0], SledJobsTest.DOWNHILL[1]);
            SledSeatEntity seat = rig.placeSled(anchors.getFirst(), anchors.get(1));
            ServerSubLevel body = rig.bodies().getFirst();
            rig.mountByClient(seat);
            assertSame(seat, rig.player.getVehicle());
            TobogganTrackSavedData data = TobogganTrackSavedData.get(rig.level);
            // While the body is a sled, the saved data keeps an entry for it under its unique id;
            // the last assertion shows that entry goes away.
            assertTrue(data.activeSledChunks().containsKey(body.getUniqueId()));

            // Sneaking turns the builder's use into anchor removal, and it is switched off again
            // so that later uses are plain ones.
            rig.player.setShiftKeyDown(true);
            rig.useOn(ModItems.TOBOGGAN_TRACK_BUILDER.asStack(), anchors.get(1), Direction.UP);
            rig.player.setShiftKeyDown(false);
            assertEquals("Anchor removed from its track", rig.lastMessage());
            rig.tick(2);
            assertTrue(seat.isRemoved());
            assertNull(rig.player.getVehicle());
            assertFalse(body.isRemoved(), "the body stays as a free body");
            // The body survives, but its user data no longer carries a LandenoSled entry.
            assertFalse(body.getUserDataTag() != null && body.getUserDataTag().contains("LandenoSled"));
            assertFalse(data.activeSledChunks().containsKey(body.getUniqueId()));
        }
    }
}
