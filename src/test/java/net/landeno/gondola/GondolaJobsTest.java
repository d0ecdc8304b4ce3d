/*
 * Drives the gondola features end to end through a booted server and client, acting as a player
 * would. Each test builds a Site: two wheels linked by the cable item, optionally over a support,
 * with a creative motor under the first wheel. It then hangs gondolas with the item and checks
 * bodies, saved data, sensors, sounds, packets and the loading-screen hold. Site keeps the server,
 * overworld and player, and start replaces all three after a restart, so later steps reread them
 * through its fields. Packet checks record the size of PacketDistributor.DELIVERED before an
 * action and read only entries added after it.
 */
package net.landeno.gondola;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllBlocks;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelTicketInfo;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.landeno.ModPartials;
import net.landeno.aeronautics.GondolaConstraintManager;
import net.landeno.block.GondolaSensorBlock;
import net.landeno.block.GondolaSensorBlockEntity;
import net.landeno.block.GondolaTrack;
import net.landeno.block.ModBlocks;
import net.landeno.block.SeilbahnRadBlockEntity;
import net.landeno.client.ClientJoinHold;
import net.landeno.item.ModItems;
import net.landeno.mixin.ReceivingLevelScreenMixin;
import net.landeno.network.GondolaChunkRefreshPayload;
import net.landeno.network.GondolaSoundPayload;
import net.landeno.network.JoinHoldPayload;
import net.landeno.start.LandenoBoot;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The gondola jobs (C1 to C9), each run from the start's boot as a player would. */
class GondolaJobsTest {
    /**
     * A and B are the two wheel positions, 24 blocks apart along x at height 80, and SUPPORT lies
     * midway between them; route distances used below are measured along the cable from A.
     */
    static final BlockPos A = new BlockPos(0, 80, 0);
    static final BlockPos B = new BlockPos(24, 80, 0);
    static final BlockPos SUPPORT = new BlockPos(12, 80, 0);
    /**
     * Cable travel per tick at wheel speed 16; c3 expects 20 ticks to move the saved distance by
     * exactly 20 * STEP, and c6 uses it as a lower bound on progress.
     */
    static final double STEP = GondolaTrack.movementPerTick(16.0F);

    /** A world with two wheels the cable item linked (over a support if asked) and a creative motor turning the first. */
    static final class Site implements AutoCloseable {
        /**
         * The world folder, kept across restarts so that saved gondolas and their data files come
         * back.
         */
        final Path dir;
        final List<BlockPos> supports;
        MinecraftServer server;
        ServerLevel level;
        ServerPlayer player;

        /**
         * Order matters: the stone posts come first so the later blocks have something to be
         * placed on, and the motor goes in before the first wheel because that wheel is placed on
         * top of it.
         */
        Site(Path dir, boolean overSupport) {
            this.dir = dir;
            start();
            // A.below(2) carries the motor, which lands at A.below() and in turn carries the first
            // wheel at A; B.below() and SUPPORT.below() carry the second wheel and the support.
            for (BlockPos post : List.of(A.below(2), B.below(), SUPPORT.below())) level.setBlock(post, Blocks.STONE.defaultBlockState(), 3);
            // The player stands at the middle of the route, four blocks off the line on the
            // negative z side, facing along z.
            player.moveTo(12, 80, -4, 0, 0);
            motor(true);
            useOn(new ItemStack(ModBlocks.SEILBAHN_RAD.get()), A.below());
            useOn(new ItemStack(ModBlocks.SEILBAHN_RAD.get()), B.below());
            if (overSupport) useOn(new ItemStack(ModBlocks.CABLEWAY_SUPPORT.get()), SUPPORT.below());
            ItemStack cable = new ItemStack(ModItems.CABLE_ITEM.get(), 4);
            // The cable item is clicked on each post in route order, with the support in between
            // when there is one.
            for (BlockPos post : overSupport ? List.of(A, SUPPORT, B) : List.of(A, B)) useOn(cable, post);
            assertTrue(told("message.landeno.connection_success"));
            // Every route computation below passes these positions, so the test's cable points
            // follow the same supports the wheel reports.
            supports = ((SeilbahnRadBlockEntity) level.getBlockEntity(A)).getSupportPositions();
        }

        void start() {
            // A fresh server on the same folder reloads whatever the last stop saved; level is
            // reassigned because the old overworld belongs to the stopped server.
            server = LandenoBoot.startServer(dir);
            player = LandenoBoot.joinClient(server, "Dev");
            level = server.overworld();
        }

        void restart() {
            // Bodies and block states fetched before a restart belong to the old server, so tests
            // fetch them again afterwards, for example through body().
            LandenoBoot.stopServer(server);
            start();
        }

        /** The creative motor under the first wheel, its shaft up: placed or broken by the player. */
        void motor(boolean on) {
            // Placing on the stone post puts the motor at A.below(), which is the block that
            // breaking then removes.
            if (on) useOn(new ItemStack(AllBlocks.CREATIVE_MOTOR.get()), A.below(2));
            else player.gameMode.destroyBlock(A.below());
        }

        InteractionResult useOn(ItemStack stack, BlockPos pos) {
            // The stack is put in hand and used in place, so its count drops as items are spent
            // and tests can assert on it.
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            // The hit is the centre of the top face of pos, so a block item places its block
            // directly above pos.
            return player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false));
        }

        InteractionResult use(ItemStack stack) {
            // Uses the item without a block target; what it hits depends on where aim last pointed
            // the player.
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            return player.gameMode.useItem(player, level, stack, InteractionHand.MAIN_HAND);
        }

        /**
         * The eye is put at the given point by moving the feet down by the eye height. Yaw is
         * atan2(-x, z) and pitch is -asin(y), in degrees. For example, looking straight along +z
         * gives yaw 0 and pitch 0, and a look vector with y = 0.5 gives pitch -30, which is upward
         * in Minecraft.
         */
        void aim(Vec3 eye, Vec3 target) {
            Vec3 look = target.subtract(eye).normalize();
            player.moveTo(eye.x, eye.y - player.getEyeHeight(), eye.z,
                    (float) Math.toDegrees(Math.atan2(-look.x, look.z)), (float) Math.toDegrees(-Math.asin(look.y)));
        }

        boolean told(String key) {
            // Compares the resolved text of the translation key with the texts the player has been
            // shown.
            return player.getShownTexts().contains(Component.translatable(key).getString());
        }

        Vec3 cable(double distance) {
            // Side 1 of the loop between A and B, at the given route distance, through this site's
            // supports.
            return GondolaTrack.gondolaPointAt(A, B, 1, distance, supports, 2, 2);
        }

        /** Aims the gondola item at the cable point at this distance from five blocks off and uses it. */
        InteractionResult hang(ItemStack gondolas, double distance) {
            Vec3 point = cable(distance);
            // The eye is one block below and five blocks off the cable point on the negative z
            // side, looking at the point.
            aim(point.add(0, -1, -5), point);
            return use(gondolas);
        }

        List<ServerSubLevel> bodies() {
            // Removed sublevels are filtered out, so a body that has gone away no longer counts.
            return container().getAllSubLevels().stream().map(ServerSubLevel.class::cast).filter(b -> !b.isRemoved())
                    .toList();
        }

        ServerSubLevelContainer container() {
            return SubLevelContainer.getContainer(level);
        }

        ServerSubLevel body() {
            // Fails unless exactly one live body exists.
            List<ServerSubLevel> bodies = bodies();
            assertEquals(1, bodies.size());
            return bodies.get(0);
        }

        /** Where the body's hanger point (its cable attachment) is in the world. */
        Vec3 hanger(ServerSubLevel body) {
            // BodyPoint is stored in the body's own coordinates; the logical pose transforms it
            // into world coordinates.
            CompoundTag tag = body.getUserDataTag();
            Vector3d point = body.logicalPose().transformPosition(
                    new Vector3d(tag.getDouble("BodyPointX"), tag.getDouble("BodyPointY"), tag.getDouble("BodyPointZ")), new Vector3d());
            return new Vec3(point.x, point.y, point.z);
        }

        BlockPos plotHanger(ServerSubLevel body) {
            // Throws when no plot block holds the gondola block, for example after the hanger was
            // broken.
            return body.getPlot().blocks().stream().filter(pos -> level.getBlockState(pos).is(ModBlocks.GONDOLA.get()))
                    .findFirst().orElseThrow();
        }

        /** The route distance of the cable point nearest the hanger, and how far the hanger is off it. */
        double[] onCable(ServerSubLevel body) {
            Vec3 at = hanger(body);
            // The library's nearest distance is refined by scanning 0.2 either side in steps of
            // 0.002, about 200 samples, keeping the closest sample.
            double best = GondolaTrack.nearestDistance(A, B, 1, at, supports, 2, 2);
            double off = at.distanceTo(cable(best));
            for (double d = best - 0.2; d <= best + 0.2; d += 0.002) {
                if (at.distanceTo(cable(d)) < off) {
                    off = at.distanceTo(cable(d));
                    best = d;
                }
            }
            // Index 0 is the route distance and index 1 is the world-space gap between the hanger
            // and that cable point.
            return new double[]{best, off};
        }

        /** The distance the manager keeps for the gondola, as a save writes it into the body. */
        double savedDistance(ServerSubLevel body) {
            // Reading the tag right after the save gives the distance the manager held at that
            // tick.
            server.saveAll();
            return body.getUserDataTag().getDouble("Distance");
        }

        void tick(int ticks) {
            LandenoBoot.tick(server, ticks);
        }

        int tickUntil(int limit, BooleanSupplier done) {
            // The condition is checked before each tick, so the result is 0 when it already holds,
            // and otherwise it is the number of ticks that ran first.
            for (int tick = 0; tick < limit; tick++) {
                if (done.getAsBoolean()) return tick;
                tick(1);
            }
            // Reaching the limit without the condition fails the test.
            throw new AssertionError("not reached in " + limit + " ticks");
        }

        int[] settle() {
            // The tests compare its two entries: {1, 1} once a gondola is anchored and driven, {1,
            // 0} after it is released, and {0, 0} when none is registered.
            return GondolaConstraintManager.joinSettleState(level);
        }

        @Override
        public void close() {
            // Skips stopping when the server is already stopped, so tests that stop it themselves
            // still close cleanly.
            if (!server.isStopped()) LandenoBoot.stopServer(server);
        }
    }

    static int mark() {
        // DELIVERED is shared across the run, so its current size serves as a starting index for
        // delivered().
        return PacketDistributor.DELIVERED.size();
    }

    static <T extends CustomPacketPayload> List<T> delivered(int from, PacketFlow flow, Class<T> type) {
        // Keeps only the entries added since the mark that have the given direction and payload
        // type, in delivery order.
        return PacketDistributor.DELIVERED.subList(from, PacketDistributor.DELIVERED.size()).stream()
                .filter(d -> d.flow() == flow && type.isInstance(d.payload())).map(d -> type.cast(d.payload())).toList();
    }

    static List<Boolean> holds(int from) {
        // For example, [true, false] means the client was told to hold and later told to let go.
        return delivered(from, PacketFlow.CLIENTBOUND, JoinHoldPayload.class).stream().map(JoinHoldPayload::hold).toList();
    }

    static double tiltDegrees(ServerSubLevel body) {
        // Rotates world up by the body's orientation and takes the angle from its y component, so
        // y = cos 30°, about 0.866, gives 30. The min clamps rounding above 1, which acos would
        // turn into NaN.
        return Math.toDegrees(Math.acos(Math.min(1.0, body.logicalPose().orientation().transform(new Vector3d(0, 1, 0)).y)));
    }

    static void cabinWithDoor(ServerLevel level, BlockPos hanger) {
        // Under the hanger come planks, a two-block door and more planks; together with the hanger
        // that makes the five plot blocks c2 counts.
        level.setBlock(hanger.below(), Blocks.OAK_PLANKS.defaultBlockState(), 3);
        level.setBlock(hanger.below(2), Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 3);
        level.setBlock(hanger.below(3), Blocks.OAK_DOOR.defaultBlockState(), 3);
        level.setBlock(hanger.below(4), Blocks.OAK_PLANKS.defaultBlockState(), 3);
    }

    @Test
    void c1TheItemHangsAGondolaOnTheCableItIsAimedAt(@TempDir Path dir) {
        try (Site site = new Site(dir, false)) {
            ItemStack gondolas = new ItemStack(ModItems.GONDOLA_ITEM.get(), 3);
            // Aimed at empty sky well above the cable, so the item passes and nothing is spent.
            site.aim(new Vec3(12, 82, -6), new Vec3(12, 100, -30));
            assertEquals(InteractionResult.PASS, site.use(gondolas));
            assertEquals(3, gondolas.getCount());
            assertTrue(site.bodies().isEmpty());

            // Hanging at distance 10 spends exactly one item and produces one body.
            assertEquals(InteractionResult.CONSUME, site.hang(gondolas, 10));
            assertEquals(2, gondolas.getCount());
            assertTrue(site.told("message.landeno.gondola_attached"));
            ServerSubLevel body = site.body();
            BlockPos plotHanger = site.plotHanger(body);
            // The gondola block that hung at the cable point moved into the body, leaving air in
            // the world.
            assertTrue(site.level.getBlockState(BlockPos.containing(site.cable(10))).isAir(), "the hanger went into the body");
            double at = body.getUserDataTag().getDouble("Distance");
            assertEquals(10, at, 0.1);
            assertTrue(site.hanger(body).distanceTo(site.cable(at)) < 1e-6, "hangs at the aimed cable point");

            site.tick(5);
            // Using the item on the hanger of a body that is already attached fails and shows the
            // already-attached message.
            assertEquals(InteractionResult.FAIL, site.useOn(gondolas, plotHanger));
            assertTrue(site.told("message.landeno.gondola_already_attached"));

            // A gondola block placed far from the cable is refused and left where it is.
            BlockPos far = new BlockPos(12, 60, 30);
            site.level.setBlock(far, ModBlocks.GONDOLA.get().defaultBlockState(), 3);
            assertEquals(InteractionResult.FAIL, site.useOn(gondolas, far));
            assertTrue(site.told("message.landeno.gondola_too_far"));
            assertTrue(site.level.getBlockState(far).is(ModBlocks.GONDOLA.get()));

            // A gondola block two below the cable at route distance 40 is accepted, picked up and
            // becomes a second body.
            BlockPos underCable = BlockPos.containing(site.cable(40)).below(2);
            site.level.setBlock(underCable, ModBlocks.GONDOLA.get().defaultBlockState(), 3);
            assertEquals(InteractionResult.CONSUME, site.useOn(gondolas, underCable));
            assertEquals(2, site.bodies().size());
            assertTrue(site.level.getBlockState(underCable).isAir());
        }
    }

    @Test
    void c2TheCabinBecomesABodyAnchoredToTheCableAndIsRecorded(@TempDir Path dir) throws Exception {
        try (Site site = new Site(dir, false)) {
            // The cabin is built under the cell holding the cable point before hanging, so all of
            // it is taken into the body.
            BlockPos hanger = BlockPos.containing(site.cable(10));
            cabinWithDoor(site.level, hanger);
            site.hang(new ItemStack(ModItems.GONDOLA_ITEM.get()), 10);
            ServerSubLevel body = site.body();
            assertEquals(5, body.getPlot().blocks().size());
            for (int down = 0; down <= 4; down++) assertTrue(site.level.getBlockState(hanger.below(down)).isAir());
            CompoundTag tag = body.getUserDataTag();
            assertTrue(tag.getBoolean("LandenoGondola"));
            // The body's data records both wheels and side 1 as it was hung.
            assertEquals(List.of(A, B, 1),
                    List.of(BlockPos.of(tag.getLong("FirstWheel")), BlockPos.of(tag.getLong("SecondWheel")), tag.getInt("Side")));
            assertTrue(GondolaConstraintManager.hasRegisteredGondolas(site.level));

            site.tick(10);
            // Ten ticks are enough for the cable constraint to anchor it and report the anchored
            // message.
            assertArrayEquals(new int[]{1, 1}, site.settle(), "anchored by its cable constraint");
            assertTrue(site.told("message.landeno.gondola_anchored"));
            site.server.saveAll();
            // The manager's saved data file is gzip NBT; its first Gondolas entry must name this
            // body and ask to keep the body.
            CompoundTag saved = NbtIo.readCompressed(dir.resolve("data/landeno_gondolas.dat"), NbtAccounter.unlimitedHeap()).getCompound("data");
            CompoundTag entry = saved.getList("Gondolas", Tag.TAG_COMPOUND).getCompound(0);
            assertEquals(body.getUniqueId(), entry.getUUID("Body"));
            assertTrue(entry.getBoolean("PreserveSableBody"));
        }
    }

    @Test
    void c3ItTravelsWithTheWheelsOverTheSupportThroughAStationAndStopsOrIsLetGo(@TempDir Path dir) {
        try (Site site = new Site(dir, true)) {
            cabinWithDoor(site.level, BlockPos.containing(site.cable(3)));
            site.hang(new ItemStack(ModItems.GONDOLA_ITEM.get()), 3);
            ServerSubLevel body = site.body();
            BlockPos door = site.plotHanger(body).below(3);
            // The first 30 ticks let the gondola settle; the next 20 must add exactly 20 * STEP to
            // the saved distance.
            site.tick(30);
            double before = site.savedDistance(body);
            site.tick(20);
            assertEquals(20 * STEP, site.savedDistance(body) - before, 1e-9);

            double worstOff = 0;
            boolean passedSupport = false;
            // Up to route distance 19, each tick records the worst gap to the cable and whether it
            // is near the support, and checks that the cabin door stays shut.
            while (site.onCable(body)[0] < 19) {
                site.tick(1);
                double[] on = site.onCable(body);
                worstOff = Math.max(worstOff, on[1]);
                passedSupport |= GondolaTrack.isNearSupportForSound(A, B, 1, on[0], site.supports, 2, 2);
                assertFalse(site.level.getBlockState(door).getValue(DoorBlock.OPEN));
            }
            assertTrue(passedSupport);
            assertTrue(worstOff < 0.01, "off the cable by " + worstOff);

            // A mass-scaled push on the body makes it swing, so the station's effect on tilt can
            // be seen.
            RigidBodyHandle.of(body).applyLinearAndAngularImpulse(new Vector3d(), new Vector3d(body.mass(), 0, 0), true);
            site.tick(10);
            double swungOnTheRoute = tiltDegrees(body);
            // The swing must be clearly visible, more than 15 degrees, and at most about 50.
            assertTrue(swungOnTheRoute > 15 && swungOnTheRoute <= 50.01, "tilt " + swungOnTheRoute);
            // Past distance 26 the station steadies the body and its doors open; past 35 they are
            // closed again.
            site.tickUntil(100, () -> site.onCable(body)[0] > 26);
            assertTrue(tiltDegrees(body) < 7.1, "the station's 5 degrees hold it, tilt " + tiltDegrees(body));
            assertTrue(site.level.getBlockState(door).getValue(DoorBlock.OPEN), "doors open in the station");
            site.tickUntil(100, () -> site.onCable(body)[0] > 35);
            assertFalse(site.level.getBlockState(door).getValue(DoorBlock.OPEN), "and close after it");

            // With the motor broken, 20 ticks let it come to rest; over the next 40 neither its
            // position nor its saved distance may change.
            site.motor(false);
            site.tick(20);
            Vec3 stopped = site.hanger(body);
            double stoppedAt = site.savedDistance(body);
            site.tick(40);
            assertTrue(site.hanger(body).distanceTo(stopped) < 1e-3);
            assertEquals(stoppedAt, site.savedDistance(body), 1e-12);

            site.motor(true);
            site.tick(20);
            assertTrue(site.hanger(body).distanceTo(stopped) > 1);
            // Breaking the second wheel releases the gondola as a free body that the turning first
            // wheel no longer drives.
            site.player.gameMode.destroyBlock(B);
            site.tick(10);
            assertTrue(body.getUserDataTag().getBoolean("LandenoFree"), "released as a free body");
            assertArrayEquals(new int[]{1, 0}, site.settle());
            Vec3 released = site.hanger(body);
            site.tick(40);
            assertTrue(site.hanger(body).distanceTo(released) < 1e-3, "no longer driven by the turning wheel");
        }
    }

    @Test
    void c4ASensorOnACablePointPulsesWhenTheGondolaPasses(@TempDir Path dir) throws Exception {
        try (Site site = new Site(dir, false)) {
            ItemStack sensors = new ItemStack(ModBlocks.GONDELRODELBAHNSENSOR.get(), 2);
            Vec3 point = site.cable(16);
            site.aim(point.add(0, -1, -4), point);
            // The first use, aimed at the cable point at 16 from four blocks off, selects that
            // point without placing anything.
            assertEquals(InteractionResult.CONSUME, site.use(sensors));
            assertTrue(site.told("message.landeno.sensor_point_selected"));
            BlockPos base = new BlockPos(16, 75, -3);
            site.level.setBlock(base, Blocks.STONE.defaultBlockState(), 3);
            // The second use places the sensor on the stone base, above it, from three blocks up
            // and one block off.
            site.aim(Vec3.atCenterOf(base).add(0, 3, -1), Vec3.atCenterOf(base).add(0, 0.5, 0));
            site.useOn(sensors, base);
            assertTrue(site.told("message.landeno.sensor_placed"));
            BlockPos sensor = base.above();
            assertEquals(1, sensors.getCount());
            // The remaining stack matches a fresh sensor item, so nothing from the selection is
            // left on it.
            assertTrue(ItemStack.isSameItemSameComponents(sensors, new ItemStack(ModBlocks.GONDELRODELBAHNSENSOR.get())));

            site.hang(new ItemStack(ModItems.GONDOLA_ITEM.get()), 10);
            ServerSubLevel body = site.body();
            // The gondola, hung at 10, must power the sensor within 200 ticks, and it must be
            // within 0.6 of distance 16 when that happens.
            site.tickUntil(200, () -> site.level.getBlockState(sensor).getValue(GondolaSensorBlock.POWERED));
            assertEquals(16, site.onCable(body)[0], 0.6);
            BlockState powered = site.level.getBlockState(sensor);
            assertEquals(15, powered.getSignal(site.level, sensor, Direction.NORTH));
            assertEquals(12, powered.getLightEmission());
            // The pulse lasts exactly PULSE_TICKS, after which the light goes out too.
            int pulse = site.tickUntil(20, () -> !site.level.getBlockState(sensor).getValue(GondolaSensorBlock.POWERED));
            assertEquals(GondolaSensorBlock.PULSE_TICKS, pulse);
            assertEquals(0, site.level.getBlockState(sensor).getLightEmission());

            // The clamp is drawn on the cable point until the sensor is broken.
            Minecraft mc = Minecraft.getInstance();
            SuperByteBuffer clamp = CachedBuffers.partial(ModPartials.GONDOLA_SENSOR_CLAMP, mc.level.getBlockState(sensor));
            // Each rendered frame adds one to the clamp's render count while the sensor exists;
            // after the break, a frame adds nothing.
            int drawn = clamp.renderCount;
            mc.renderFrame(0);
            assertEquals(drawn + 1, clamp.renderCount);
            site.player.gameMode.destroyBlock(sensor);
            site.tick(10);
            mc.renderFrame(0);
            assertEquals(drawn + 1, clamp.renderCount);
            // The broken sensor has left the level's registry of sensors.
            Field loaded = GondolaSensorBlockEntity.class.getDeclaredField("LOADED_SENSORS");
            loaded.setAccessible(true);
            assertFalse(((Map<?, ?>) loaded.get(null)).containsKey(site.level));
        }
    }

    @Test
    void c5AMovingGondolaIsHeardPassingTheSupport(@TempDir Path dir) {
        try (Site site = new Site(dir, true)) {
            site.hang(new ItemStack(ModItems.GONDOLA_ITEM.get()), 6);
            ServerSubLevel body = site.body();
            // Sounds are counted from the mark, taken after hanging, until the gondola passes
            // distance 11 near the support.
            int from = mark();
            site.tickUntil(200, () -> site.onCable(body)[0] > 11);
            List<GondolaSoundPayload> heard = delivered(from, PacketFlow.CLIENTBOUND, GondolaSoundPayload.class);
            assertFalse(heard.isEmpty());
            // Every sound packet names this body and wheel speed 16, and the latest one reports
            // that it is passing the support.
            assertTrue(heard.stream().allMatch(p -> p.gondolaId().equals(body.getUniqueId()) && p.wheelSpeed() == 16.0F));
            assertTrue(heard.get(heard.size() - 1).passingSupport());
            assertTrue(supportLoopPlaying(), "the client starts its support loop");
            // Past distance 18, twelve more ticks are allowed before the client's support loop
            // must have stopped.
            site.tickUntil(200, () -> site.onCable(body)[0] > 18);
            site.tick(12);
            assertFalse(supportLoopPlaying(), "and stops it after the support");
        }
    }

    static boolean supportLoopPlaying() {
        return Minecraft.getInstance().getSoundManager().getPlayingSounds().stream()
                .anyMatch(s -> s.getLocation().getPath().equals("gondola_support_pass"));
    }

    @Test
    void c6TheGondolaComesBackAfterARestartAndAHangerBrokenByHandDoesNot(@TempDir Path dir) {
        try (Site site = new Site(dir, false)) {
            site.hang(new ItemStack(ModItems.GONDOLA_ITEM.get()), 10);
            site.tick(60);
            UUID id = site.body().getUniqueId();
            Vec3 left = site.hanger(site.body());
            site.restart();
            // After the restart, up to 400 ticks are allowed for the gondola to be driven again.
            site.tickUntil(400, () -> site.settle()[1] == 1);
            ServerSubLevel back = site.body();
            assertEquals(id, back.getUniqueId());
            // The same body comes back within 0.05 of where it was before the stop.
            assertTrue(site.hanger(back).distanceTo(left) < 0.05, "back where it was saved");
            double resumed = site.onCable(back)[0];
            site.tick(60);
            // Sixty ticks must move it more than 40 steps, which allows some of them to be lost
            // after resuming.
            assertTrue(site.onCable(back)[0] - resumed > 40 * STEP, "and driven again");

            // Breaking the hanger by hand unregisters the gondola at once, and after a restart and
            // 300 ticks none comes back.
            site.player.gameMode.destroyBlock(site.plotHanger(back));
            assertFalse(GondolaConstraintManager.hasRegisteredGondolas(site.level));
            site.restart();
            site.tick(300);
            assertArrayEquals(new int[]{0, 0}, site.settle());
            assertFalse(GondolaConstraintManager.hasRegisteredGondolas(site.level));
        }
    }

    @Test
    void c7TheClientHoldsItsLoadingScreenUntilTheGondolasSettle(@TempDir Path dir) throws Exception {
        try (Site site = new Site(dir, false)) {
            site.hang(new ItemStack(ModItems.GONDOLA_ITEM.get()), 10);
            site.tick(40);
            // The server is stopped directly and then started again, so the client joins a world
            // that has a saved gondola.
            LandenoBoot.stopServer(site.server);
            int from = mark();
            site.start();
            // The first join-hold packet holds, the client holds, and the loading screen's tick is
            // cancelled.
            assertEquals(List.of(true), holds(from));
            assertTrue(ClientJoinHold.shouldHold());
            assertTrue(loadingScreenTickCancelled());
            // The hold lifts only once the gondola is driven, after more than 60 ticks, with a
            // hold packet followed by a release packet.
            int released = site.tickUntil(600, () -> !ClientJoinHold.shouldHold());
            assertArrayEquals(new int[]{1, 1}, site.settle(), "released only once the gondola is driven");
            assertTrue(released > 60);
            assertEquals(List.of(true, false), holds(from));
            assertFalse(loadingScreenTickCancelled());
        }
    }

    /** What ReceivingLevelScreenMixin does at the head of the loading screen's tick. */
    static boolean loadingScreenTickCancelled() throws Exception {
        // The handler is private, so it is invoked reflectively on an empty anonymous subclass
        // with a fresh cancellable callback; the result is whether the handler cancelled it.
        Method hook = ReceivingLevelScreenMixin.class.getDeclaredMethod("landeno$holdWhileVehiclesSettle", CallbackInfo.class);
        hook.setAccessible(true);
        CallbackInfo callback = new CallbackInfo("tick", true);
        hook.invoke(new ReceivingLevelScreenMixin() {
        }, callback);
        return callback.isCancelled();
    }

    @Test
    void c8F3AndAAskTheServerToRefreshItsGondolas(@TempDir Path dir) {
        try (Site site = new Site(dir, false)) {
            site.hang(new ItemStack(ModItems.GONDOLA_ITEM.get()), 10);
            site.tick(30);
            Minecraft minecraft = Minecraft.getInstance();
            int from = mark();
            // A on its own sends no refresh request.
            minecraft.typeKey(GLFW.GLFW_KEY_A);
            assertTrue(delivered(from, PacketFlow.SERVERBOUND, GondolaChunkRefreshPayload.class).isEmpty());
            // F3 held while A is typed sends exactly one refresh request, after which the gondola
            // stays anchored and keeps moving.
            minecraft.pressKey(GLFW.GLFW_KEY_F3);
            minecraft.typeKey(GLFW.GLFW_KEY_A);
            minecraft.releaseKey(GLFW.GLFW_KEY_F3);
            assertEquals(1, delivered(from, PacketFlow.SERVERBOUND, GondolaChunkRefreshPayload.class).size());
            assertArrayEquals(new int[]{1, 1}, site.settle());
            Vec3 at = site.hanger(site.body());
            site.tick(20);
            assertTrue(site.hanger(site.body()).distanceTo(at) > 2, "still driven after the refresh");
        }
    }

    @Test
    void c9TheStorageHooksKeepSavedGondolasAndDropStalePointers(@TempDir Path dir) {
        try (Site site = new Site(dir, false)) {
            site.hang(new ItemStack(ModItems.GONDOLA_ITEM.get()), 10);
            site.tick(20);
            // Saving gives the body a serialization pointer.
            site.server.saveAll();
            ServerSubLevel body = site.body();
            var pointer = body.getLastSerializationPointer();
            assertNotNull(pointer);
            var holding = site.container().getHoldingChunkMap();
            // A pointer in the same chunk whose other two values differ from the body's real
            // pointer.
            var stale = new GlobalSavedSubLevelPointer(pointer.chunkPos(), (short) 0, (short) 7);

            // The tickets cover the body with its own pointer, an unknown id reusing that pointer,
            // and an id that has no pointer.
            var tickets = new Object2ObjectOpenHashMap<UUID, SubLevelTicketInfo>();
            UUID stranger = UUID.randomUUID();
            UUID unsaved = UUID.randomUUID();
            tickets.put(body.getUniqueId(), new SubLevelTicketInfo(pointer));
            tickets.put(stranger, new SubLevelTicketInfo(pointer));
            tickets.put(unsaved, new SubLevelTicketInfo(null));
            GondolaConstraintManager.sanitizeLoadedSableTickets(site.container(), tickets, true);
            // Sanitizing drops only the unknown id that claims the body's pointer, and keeps the
            // body and the unsaved id.
            assertEquals(Set.of(body.getUniqueId(), unsaved), tickets.keySet());

            // Loading from the body's own pointer goes ahead; an unknown id at that pointer, or
            // the body at the other pointer, is skipped.
            assertFalse(GondolaConstraintManager.shouldSkipBrokenSableSnatch(holding, pointer, body.getUniqueId()));
            assertTrue(GondolaConstraintManager.shouldSkipBrokenSableSnatch(holding, pointer, stranger));
            assertTrue(GondolaConstraintManager.shouldSkipBrokenSableSnatch(holding, stale, body.getUniqueId()));

            // Repair clears a pointer that does not hold the body; the next save writes a new one,
            // which repair then keeps.
            body.setLastSerializationPointer(stale);
            GondolaConstraintManager.repairStaleSablePointersBeforeSave(site.container());
            assertNull(body.getLastSerializationPointer());
            site.server.saveAll();
            var fresh = body.getLastSerializationPointer();
            assertFalse(GondolaConstraintManager.shouldSkipBrokenSableSnatch(holding, fresh, body.getUniqueId()));
            GondolaConstraintManager.repairStaleSablePointersBeforeSave(site.container());
            assertEquals(fresh, body.getLastSerializationPointer(), "a pointer that holds the body is kept");
        }
    }
}
