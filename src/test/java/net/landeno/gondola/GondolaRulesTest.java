/*
 * Exercises the gondola's rules and error paths on the `Site` world shared with `GondolaJobsTest`.
 * The rules covered are refused placement on a taken cable point, the size limit of the carried
 * cabin, a wheel running backwards, a sensor that needs a chosen cable point, the client join
 * hold, and the `GondolaConstraintManager` hooks the Sable storage calls into. Each test opens a
 * `Site` in a fresh temporary directory inside try-with-resources, so the world is closed even
 * when an assertion fails. Hanging, ticking and restarting all go through that `Site`.
 */
package net.landeno.gondola;

import static net.landeno.gondola.GondolaJobsTest.A;
import static net.landeno.gondola.GondolaJobsTest.B;
import static net.landeno.gondola.GondolaJobsTest.STEP;
import static net.landeno.gondola.GondolaJobsTest.holds;
import static net.landeno.gondola.GondolaJobsTest.mark;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelTicketInfo;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel;
import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.landeno.aeronautics.GondolaConstraintManager;
import net.landeno.block.ModBlocks;
import net.landeno.client.ClientJoinHold;
import net.landeno.gondola.GondolaJobsTest.Site;
import net.landeno.item.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules and error paths the gondola jobs rest on. */
class GondolaRulesTest {

    @Nested
    class Placing {
        @Test
        void aTakenCablePointRefusesTheGondolaAndACreativePlayerKeepsTheStack(@TempDir Path dir) {
            try (Site site = new Site(dir, false)) {
                ItemStack gondolas = new ItemStack(ModItems.GONDOLA_ITEM.get(), 2);
                // Stone at the spot cable point 10 would hang from makes that point taken.
                site.level.setBlock(BlockPos.containing(site.cable(10)), Blocks.STONE.defaultBlockState(), 3);
                // A survival player gets FAIL and the blocked message, keeps both items, and no
                // body is made.
                assertEquals(InteractionResult.FAIL, site.hang(gondolas, 10));
                assertTrue(site.told("message.landeno.gondola_blocked"));
                assertEquals(2, gondolas.getCount());
                assertTrue(site.bodies().isEmpty());

                // In creative the free point 40 accepts the gondola: CONSUME is returned, yet the
                // stack still holds 2 because creative use takes nothing from it.
                site.player.setGameMode(GameType.CREATIVE);
                assertEquals(InteractionResult.CONSUME, site.hang(gondolas, 40));
                assertEquals(2, gondolas.getCount());
                assertEquals(1, site.bodies().size());
            }
        }

        @Test
        void theCabinStopsAtItsEnvelopeAndTooManyBlocksLeaveTheHangerAlone(@TempDir Path dir) {
            try (Site site = new Site(dir, false)) {
                BlockPos hanger = BlockPos.containing(site.cable(10));
                // The plank right below the hanger is the post; the row two below runs from x -7
                // to 7, one block past the envelope on each side.
                site.level.setBlock(hanger.below(), Blocks.OAK_PLANKS.defaultBlockState(), 3);
                for (int x = -7; x <= 7; x++) site.level.setBlock(hanger.below(2).east(x), Blocks.OAK_PLANKS.defaultBlockState(), 3);
                site.hang(new ItemStack(ModItems.GONDOLA_ITEM.get()), 10);
                // 15 is the hanger, the post and the 13 platform planks from x -6 to 6, so the
                // planks at plus and minus 7 must still be in the world.
                assertEquals(15, site.body().getPlot().blocks().size(), "hanger, post and the platform out to 6 blocks");
                assertTrue(site.level.getBlockState(hanger.below(2).east(7)).is(Blocks.OAK_PLANKS));
                assertTrue(site.level.getBlockState(hanger.below(2).west(7)).is(Blocks.OAK_PLANKS));

                BlockPos second = BlockPos.containing(site.cable(40));
                // This fills a 13 by 10 by 5 box of 650 stone blocks under the second hanger, too
                // many for a cabin.
                for (BlockPos pos : BlockPos.betweenClosed(second.offset(-6, -10, -4), second.offset(6, -1, 0)))
                    site.level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
                site.hang(new ItemStack(ModItems.GONDOLA_ITEM.get()), 40);
                // The second body holds only its hanger: with too many blocks below, none of them
                // is carried along.
                assertEquals(List.of(15, 1), site.bodies().stream().map(b -> b.getPlot().blocks().size()).toList());
                assertTrue(site.level.getBlockState(second.below()).is(Blocks.STONE));
            }
        }
    }

    @Test
    void aWheelTurningBackwardsRunsTheGondolaBackwards(@TempDir Path dir) {
        try (Site site = new Site(dir, false)) {
            site.hang(new ItemStack(ModItems.GONDOLA_ITEM.get()), 10);
            ((SmartBlockEntity) site.level.getBlockEntity(A.below())).getBehaviour(ScrollValueBehaviour.TYPE).setValue(-16);
            // The first 30 ticks let the gondola get under way before the distance is measured.
            site.tick(30);
            ServerSubLevel body = site.body();
            double before = site.savedDistance(body);
            site.tick(20);
            // Over the next 20 ticks the saved distance falls by one STEP per tick, to within
            // 1e-9.
            assertEquals(-20 * STEP, site.savedDistance(body) - before, 1e-9);
        }
    }

    @Test
    void aSensorNeedsAChosenCablePoint(@TempDir Path dir) {
        try (Site site = new Site(dir, false)) {
            ItemStack sensors = new ItemStack(ModBlocks.GONDELRODELBAHNSENSOR.get());
            BlockPos base = new BlockPos(16, 75, -3);
            site.level.setBlock(base, Blocks.STONE.defaultBlockState(), 3);
            // The eye is 3 above and 1 north of the stone's centre, looking at that centre.
            site.aim(Vec3.atCenterOf(base).add(0, 3, -1), Vec3.atCenterOf(base));
            // Using the sensor in the air and on the block both fail when no cable point has been
            // chosen, and the player is told why.
            assertEquals(InteractionResult.FAIL, site.use(sensors));
            assertEquals(InteractionResult.FAIL, site.useOn(sensors, base));
            assertTrue(site.told("message.landeno.sensor_cable_required"));
            // Nothing is placed on the stone and the sensor stack keeps its one item.
            assertTrue(site.level.getBlockState(base.above()).isAir());
            assertEquals(1, sensors.getCount());
        }
    }

    @Nested
    class JoinHold {
        @Test
        void noGondolasNoHold(@TempDir Path dir) {
            try (Site site = new Site(dir, false)) {
                // `holds(from)` lists the hold states recorded after this `mark()`.
                int from = mark();
                site.restart();
                site.tick(40);
                // Without gondolas, a restart records no hold and the client is not held.
                assertTrue(holds(from).isEmpty());
                assertFalse(ClientJoinHold.shouldHold());
            }
        }

        @Test
        void theHoldEndsAfterSixHundredTicksWhenNothingSettles(@TempDir Path dir) {
            try (Site site = new Site(dir, false)) {
                site.hang(new ItemStack(ModItems.GONDOLA_ITEM.get()), 10);
                site.restart();
                int from = mark();
                // With the player far from the gondola nothing settles, so only the time limit can
                // end the hold.
                site.player.moveTo(5000, 80, 5000);
                int released = site.tickUntil(700, () -> !ClientJoinHold.shouldHold());
                // The release must come between tick 580 and tick 600, at the latest at the
                // 600-tick limit.
                assertTrue(released >= 580 && released <= 600, "released after " + released);
                // Exactly one hold state is recorded after the mark, and it is the release.
                assertEquals(List.of(false), holds(from));
            }
        }
    }

    /** The calls the Sable storage mixins make, on made-up holding bodies and pointers. */
    @Nested
    class SableStorage {
        /**
         * Builds a holding body with the given id, a plot tag with only `plot_x`, and optional
         * user data, at a pointer in chunk (3, 3) with both local indices 0.
         */
        private HoldingSubLevel holding(UUID id, int plotX, CompoundTag userData) {
            CompoundTag full = new CompoundTag();
            CompoundTag plot = new CompoundTag();
            plot.putInt("plot_x", plotX);
            full.put("plot", plot);
            if (userData != null) full.put("user_data", userData);
            return new HoldingSubLevel(new SubLevelData(id, full),
                    new GlobalSavedSubLevelPointer(new ChunkPos(3, 3), (short) 0, (short) 0));
        }

        /**
         * Builds the user data a gondola body saves: the gondola flag, both wheel positions as
         * longs, side 1 and the distance along the cable.
         */
        private CompoundTag gondolaAt(double distance) {
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("LandenoGondola", true);
            tag.putLong("FirstWheel", A.asLong());
            tag.putLong("SecondWheel", B.asLong());
            tag.putInt("Side", 1);
            tag.putDouble("Distance", distance);
            return tag;
        }

        @Test
        void holdingLoadsAreSkippedOrKeptAsTheSavedDataSays(@TempDir Path dir) {
            try (Site site = new Site(dir, false)) {
                site.hang(new ItemStack(ModItems.GONDOLA_ITEM.get()), 10);
                site.tick(20);
                ServerSubLevel body = site.body();
                var container = site.container();
                // The distance the live body saved is used below to make a second record on the
                // same slot.
                double at = body.getUserDataTag().getDouble("Distance");
                // The live body's own saved record is not skipped, and neither is a body without
                // gondola user data.
                assertFalse(GondolaConstraintManager.shouldSkipLandenoHoldingLoad(container, holding(body.getUniqueId(), 9, body.getUserDataTag())));
                assertFalse(GondolaConstraintManager.shouldSkipLandenoHoldingLoad(container, holding(UUID.randomUUID(), 9, null)));
                // A different id on the same wheels and side only 0.2 further along counts as a
                // second body on the slot and is skipped.
                assertTrue(GondolaConstraintManager.shouldSkipLandenoHoldingLoad(container,
                        holding(UUID.randomUUID(), 9, gondolaAt(at + 0.2))), "a second body on the same slot");
                // A plain Sable body whose `plot_x` equals the live body's plot collides with it
                // and is skipped; one on plot 9 is not.
                assertTrue(GondolaConstraintManager.shouldSkipCollidingSableHoldingLoad(container,
                        holding(UUID.randomUUID(), body.getPlot().plotX(), null)));
                assertFalse(GondolaConstraintManager.shouldSkipCollidingSableHoldingLoad(container, holding(UUID.randomUUID(), 9, null)));

                UUID elsewhere = UUID.randomUUID();
                // A gondola record that no live body covers is also skipped, because the mod
                // rebuilds it itself.
                assertTrue(GondolaConstraintManager.shouldSkipLandenoHoldingLoad(container, holding(elsewhere, 9, gondolaAt(40))));
                var tickets = new Object2ObjectOpenHashMap<UUID, SubLevelTicketInfo>();
                tickets.put(elsewhere, new SubLevelTicketInfo(null));
                // Sanitising removes the ticket of that skipped gondola, so Sable does not preload
                // it.
                GondolaConstraintManager.sanitizeLoadedSableTickets(container, tickets, false);
                assertTrue(tickets.isEmpty(), "a gondola rebuilt by landeno is not preloaded by Sable");
                // After 45 ticks the skipped record has come back as a gondola block at cable
                // point 40, and within 400 ticks as a second body.
                site.tick(45);
                BlockPos rebuilt = BlockPos.containing(site.cable(40));
                assertTrue(site.level.getBlockState(rebuilt).is(ModBlocks.GONDOLA.get()), "rebuilt as a fresh gondola block");
                site.tickUntil(400, () -> site.bodies().size() == 2);

                // An empty holding chunk: a snatch for the live body's id finds nothing loaded and
                // is skipped, while an unknown id goes ahead.
                SubLevelHoldingChunk loaded = new SubLevelHoldingChunk();
                var pointer = holding(body.getUniqueId(), 0, null).pointer();
                assertTrue(GondolaConstraintManager.shouldSkipMissingLoadedSableSnatch(container, loaded, pointer, body.getUniqueId()));
                assertFalse(GondolaConstraintManager.shouldSkipMissingLoadedSableSnatch(container, loaded, pointer, UUID.randomUUID()));
                loaded.getLoadedHoldingSubLevels().add(holding(body.getUniqueId(), 0, null));
                // Once a holding body with that id is in the loaded list, the snatch is no longer
                // skipped.
                assertFalse(GondolaConstraintManager.shouldSkipMissingLoadedSableSnatch(container, loaded, pointer, body.getUniqueId()));
            }
        }

        @Test
        void aBodySableLoadsIsHeldAtOnceAndTheRepairMarkerStopsThat(@TempDir Path dir) throws Exception {
            try (Site site = new Site(dir, false)) {
                site.hang(new ItemStack(ModItems.GONDOLA_ITEM.get()), 10);
                // Ticking and restarting makes the body saved, so its last serialization pointer
                // leads to real stored data.
                site.tick(40);
                site.restart();
                ServerSubLevel body = site.body();
                GlobalSavedSubLevelPointer saved = body.getLastSerializationPointer();
                // The stored data is read back through the holding chunk storage at that pointer,
                // as Sable would load it.
                HoldingSubLevel stored = new HoldingSubLevel(site.container().getHoldingChunkMap().getStorage()
                        .attemptLoadSubLevel(saved.chunkPos(), saved.local()), saved);
                GondolaConstraintManager.onSableHoldingSubLevelLoaded(site.container(), stored);
                // Before any tick the first counter of `settle()` is already 1; the second reaches
                // 1 within 200 ticks.
                assertArrayEquals(new int[]{1, 0}, site.settle(), "adopted and held before any tick");
                site.tickUntil(200, () -> site.settle()[1] == 1);

                // With the repair marker file in the save directory, the next restart runs in
                // repair mode.
                Files.createFile(dir.resolve("landeno_gondola_repair.marker"));
                site.restart();
                body = site.body();
                Vec3 parked = site.hanger(body);
                // In repair mode the stored body's load is skipped and handing it over adopts
                // nothing.
                assertTrue(GondolaConstraintManager.shouldSkipLandenoHoldingLoad(site.container(), stored));
                GondolaConstraintManager.onSableHoldingSubLevelLoaded(site.container(), stored);
                site.tick(300);
                assertArrayEquals(new int[]{0, 0}, site.settle(), "repair mode adopts no body");
                // The hanger stays where it was parked, to within 1e-9, through 300 ticks.
                assertTrue(site.hanger(body).distanceTo(parked) < 1e-9);
                assertTrue(GondolaConstraintManager.hasRegisteredGondolas(site.level), "its records are kept");
            }
        }
    }
}
