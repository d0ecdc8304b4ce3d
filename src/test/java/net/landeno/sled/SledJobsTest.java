/*
 * Drives the sled features end to end on a real server and client started by LandenoBoot, the way
 * a player would: placing and joining track anchors, placing sleds, mounting by a client pick,
 * tapping keys and ticking the server. Rig bundles the server, the server-side player, the
 * overworld and the client for one test. Each test opens it in try-with-resources so the server
 * stops even when an assertion fails. Tests build track from the fixed ground arrays, place a
 * sled, then check the seat entity, its physics body, the saved track data, HUD strings, delivered
 * packets or playing sounds. E5 opens two Rigs on the same folder one after the other, so the
 * second loads what the first saved.
 */
package net.landeno.sled;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBehaviour.ValueSettings;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.landeno.ModSounds;
import net.landeno.block.ModBlocks;
import net.landeno.block.RodelbahnBlock;
import net.landeno.block.TobogganTrackSavedData;
import net.landeno.entity.SledSeatEntity;
import net.landeno.item.ModItems;
import net.landeno.mixin.HumanoidModelMixin;
import net.landeno.network.SledBrakePayload;
import net.landeno.start.LandenoBoot;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The sled jobs E1 to E6, each run from the start's boot as a player plays them. */
class SledJobsTest {
    /** Stone blocks the anchors stand on: a straight downhill run along +X. */
    static final BlockPos[] DOWNHILL = {new BlockPos(0, 71, 0), new BlockPos(12, 67, 0), new BlockPos(24, 63, 0)};
    /** Down into a dip, a flat stretch, then up to an open end. */
    static final BlockPos[] VALLEY = {new BlockPos(0, 71, 0), new BlockPos(16, 63, 0), new BlockPos(28, 63, 0), new BlockPos(36, 66, 0)};
    /** A closed loop whose first segment climbs; the chain lift goes there. */
    static final BlockPos[] LOOP = {new BlockPos(0, 63, 0), new BlockPos(10, 71, 0), new BlockPos(14, 68, 14), new BlockPos(-6, 65, 12)};

    /** A world with the local client's player in it, in survival; closing it stops the server. */
    static final class Rig implements AutoCloseable {
        final MinecraftServer server;
        final ServerPlayer player;
        final ServerLevel level;
        final Minecraft mc;
        /**
         * Set on the first close so that any later close call does nothing and the server is
         * stopped at most once.
         */
        private boolean stopped;

        Rig(Path folder) {
            // The server is started first because joinClient is handed the running server to join.
            server = LandenoBoot.startServer(folder);
            mc = Minecraft.getInstance();
            player = LandenoBoot.joinClient(server, "Rider");
            level = server.overworld();
        }

        /**
         * Puts the stack in the main hand, then runs the server game mode's use-on-block with a
         * hit at the centre of the given face. For example, pos (0,71,0) with face UP hits
         * (0.5,72.0,0.5). The result is returned so tests can assert CONSUME or FAIL.
         */
        InteractionResult useOn(ItemStack held, BlockPos pos, Direction face) {
            player.setItemInHand(InteractionHand.MAIN_HAND, held);
            return player.gameMode.useItemOn(player, level, held, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos).relative(face, 0.5D), face, pos, false));
        }

        InteractionResult useInAir(ItemStack held, Vec3 target) {
            // Use-in-air carries no hit result, so the player is turned toward the target first
            // and the item sees that view direction.
            lookAt(target);
            player.setItemInHand(InteractionHand.MAIN_HAND, held);
            return player.gameMode.useItem(player, level, held, InteractionHand.MAIN_HAND);
        }

        void lookAt(Vec3 target) {
            Vec3 d = target.subtract(player.getEyePosition());
            // Yaw is atan2(-dx, dz) in degrees, where yaw 0 faces +Z. A target due east (dx > 0,
            // dz = 0) gives -90.
            player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
            // Pitch is negated because a positive pitch looks down. A target one block up and one
            // block across gives -45.
            player.setXRot((float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
        }

        /** Anchors placed with their item on a stone block each, joined in order with the track connector. */
        List<BlockPos> track(boolean closed, BlockPos... grounds) {
            List<BlockPos> anchors = new ArrayList<>();
            for (BlockPos ground : grounds) {
                // Flag 3 both notifies neighbours and sends the change to clients. The anchor is
                // then placed on the stone's top face, so it ends up at ground.above().
                level.setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
                useOn(ModBlocks.SOMMERRODELBAHN_STRECKENPFEILER.asStack(), ground, Direction.UP);
                anchors.add(ground.above());
            }
            ItemStack connector = ModItems.TOBOGGAN_TRACK_BUILDER.asStack();
            // Each consecutive pair is clicked first then second with the same connector stack.
            // Three grounds give two segments from four clicks.
            for (int i = 0; i + 1 < anchors.size(); i++) {
                useOn(connector, anchors.get(i), Direction.UP);
                useOn(connector, anchors.get(i + 1), Direction.UP);
            }
            // Closing adds one more segment from the last anchor back to the first, so LOOP gets
            // four segments.
            if (closed) {
                useOn(connector, anchors.getLast(), Direction.UP);
                useOn(connector, anchors.getFirst(), Direction.UP);
            }
            return anchors;
        }

        /** The loop with a chain lift from its first to its second anchor, its motor turned by a creative motor at 64 RPM. */
        List<BlockPos> liftLoop() {
            List<BlockPos> anchors = track(true, LOOP);
            // Two cable clicks, on the first and then the second anchor, put the lift on LOOP's
            // climbing first segment, from y 64 up to y 72.
            ItemStack cable = ModItems.CABLE_ITEM.asStack(2);
            useOn(cable, anchors.get(0), Direction.UP);
            useOn(cable, anchors.get(1), Direction.UP);
            // Put against a stone south of the lift's motor, its shaft pointing north into that motor.
            level.setBlock(anchors.get(0).south(2), Blocks.STONE.defaultBlockState(), 3);
            // Clicking the stone's north face places the motor at anchors.get(0).south(). The next
            // statement reads that spot's block entity and sets its scroll value to 64 through the
            // row-0 value settings.
            useOn(AllBlocks.CREATIVE_MOTOR.asStack(), anchors.get(0).south(2), Direction.NORTH);
            ((SmartBlockEntity) level.getBlockEntity(anchors.get(0).south())).getBehaviour(ScrollValueBehaviour.TYPE)
                    .setValueSettings(player, new ValueSettings(0, 64), false);
            return anchors;
        }

        /** Places a sled with the item on the anchor, the player looking towards the next anchor. */
        SledSeatEntity placeSled(BlockPos anchor, BlockPos towards) {
            // Stands three blocks north of the anchor at its height, then faces the next anchor.
            // E1 shows that facing east gives a sled with FACING EAST.
            player.teleportTo(level, anchor.getX() + 0.5D, anchor.getY(), anchor.getZ() - 3.0D, 0.0F, 0.0F);
            lookAt(Vec3.atCenterOf(towards));
            // Asserting CONSUME makes a failed placement stop the test here rather than at a later
            // lookup. The newest seat is taken as the last one seats() returns.
            assertEquals(InteractionResult.CONSUME, useOn(ModBlocks.RODELBAHN.asStack(), anchor, Direction.UP));
            return seats().getLast();
        }

        /** The client looks at the seat from beside it and right-clicks it with an empty hand. */
        void mountByClient(SledSeatEntity seat) {
            // An empty hand means the mount can only come from interacting with the seat, not from
            // item use.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            player.teleportTo(level, seat.getX() + 1.5D, seat.getY() - 1.0D, seat.getZ() - 1.0D, 0.0F, 0.0F);
            lookAt(seat.getBoundingBox().getCenter());
            // This tick lets the client see the new position and rotation before pick computes its
            // hit target. startUseItem then sends the right-click, and the last tick lets the
            // server act on it.
            tick(1);
            mc.pick();
            mc.startUseItem();
            tick(1);
        }

        /** Presses and releases a movement key on the client. */
        void tap(int key) {
            // The key is down for one tick, and the tick after release makes the next tap a fresh
            // press. E4 shows that a held key only counts once.
            mc.pressKey(key);
            tick(1);
            mc.releaseKey(key);
            tick(1);
        }

        /** Forward twice: the brake goes from its initial 100 to 0. */
        void releaseBrake() {
            // Each forward tap lowers the brake by 50, as E4 traces, so two taps take it from 100
            // to 0. The player must already be riding, since the cast reads player.getVehicle().
            tap(GLFW.GLFW_KEY_W);
            tap(GLFW.GLFW_KEY_W);
            assertEquals(0, ((SledSeatEntity) player.getVehicle()).getBrakePercent());
        }

        List<SledSeatEntity> seats() {
            // The box spans ±1024 in X and Z and the build height from -64 to 320, which covers
            // the far track at x 800 in E5. Removed seats are filtered out.
            return level.getEntitiesOfClass(SledSeatEntity.class, new AABB(-1024, -64, -1024, 1024, 320, 1024), s -> !s.isRemoved());
        }

        List<ServerSubLevel> bodies() {
            // Every sub-level in the level's container that isn't removed, cast to the server
            // type.
            return SubLevelContainer.getContainer(level).getAllSubLevels().stream()
                    .filter(b -> !b.isRemoved()).map(ServerSubLevel.class::cast).toList();
        }

        BlockState sledBlock(ServerSubLevel body) {
            // The sled block lives in the body's plot, so it is read at the plot's centre block
            // rather than above the anchor.
            return level.getBlockState(body.getPlot().getCenterBlock());
        }

        void tick(int ticks) {
            LandenoBoot.tick(server, ticks);
        }

        /** Ticks until the condition holds; fails after the limit. */
        void tickUntil(int limit, BooleanSupplier condition, String what) {
            // The condition is checked before each tick, so a condition that already holds costs
            // no tick. After the limit, the final assert fails with the given text.
            for (int i = 0; i < limit && !condition.getAsBoolean(); i++) {
                tick(1);
            }
            assertTrue(condition.getAsBoolean(), what);
        }

        String lastMessage() {
            // Needs at least one shown text; getLast on an empty list throws.
            return player.getShownTexts().getLast();
        }

        @Override
        public void close() {
            if (!stopped) {
                stopped = true;
                LandenoBoot.stopServer(server);
            }
        }
    }

    @Test
    void e1SledItemsPlaceSledsOnTheTrack(@TempDir Path folder) {
        try (Rig rig = new Rig(folder)) {
            List<BlockPos> anchors = rig.track(false, DOWNHILL);
            // Standing north of the first anchor at y 72 and looking at the second anchor faces
            // east, along the track.
            rig.player.teleportTo(rig.level, 0.5D, 72.0D, -3.0D, 0.0F, 0.0F);
            rig.lookAt(Vec3.atCenterOf(anchors.get(1)));
            // Two sleds, so that exactly one left after placement shows one item was spent.
            ItemStack sleds = ModBlocks.RODELBAHN.asStack(2);
            assertEquals(InteractionResult.CONSUME, rig.useOn(sleds, anchors.getFirst(), Direction.UP));
            assertEquals(1, sleds.getCount());
            assertEquals("Sled placed", rig.lastMessage());
            ServerSubLevel body = rig.bodies().getFirst();
            BlockState block = rig.sledBlock(body);
            assertTrue(block.is(ModBlocks.RODELBAHN.get()));
            assertFalse(block.getValue(RodelbahnBlock.LEGACY_MODEL));
            // The sled looks down the track, the way the player looked.
            assertEquals(Direction.EAST, block.getValue(RodelbahnBlock.FACING));
            assertTrue(rig.level.getBlockState(anchors.getFirst().above()).isAir(), "the block went into the body");
            SledSeatEntity seat = rig.seats().getFirst();
            assertEquals(body.getUniqueId(), seat.getBodyId());
            // The first anchor sits at (0,72,0), so the seat is expected near its column centre x
            // 0.5, z 0.5 at y 73.02, within half a block.
            assertTrue(seat.position().distanceTo(new Vec3(0.5D, 73.02D, 0.5D)) < 0.5D, "seat at " + seat.position());

            // The classic sled, aimed at the track between the second and the last anchor.
            rig.player.teleportTo(rig.level, 18.5D, 68.0D, -3.0D, 0.0F, 0.0F);
            ItemStack classic = ModItems.RODELBAHN_CLASSIC.asStack();
            // The target's x of 18.5 lies between the second anchor at x 12 and the last at x 24.
            assertEquals(InteractionResult.CONSUME, rig.useInAir(classic, new Vec3(18.5D, 67.0D, 0.5D)));
            assertTrue(rig.player.getMainHandItem().isEmpty());
            assertEquals(2, rig.bodies().size());
            assertTrue(rig.sledBlock(rig.bodies().getLast()).getValue(RodelbahnBlock.LEGACY_MODEL));
            assertEquals(2, rig.seats().size());

            // Aimed at nothing: told so, nothing spent.
            ItemStack another = ModItems.RODELBAHN_CLASSIC.asStack();
            // The target is high above the player in open air, so the aim hits no track. The
            // result is FAIL, the count stays 1 and no third body appears.
            assertEquals(InteractionResult.FAIL, rig.useInAir(another, new Vec3(18.5D, 90.0D, -3.0D)));
            assertEquals("Aim at a toboggan track", rig.lastMessage());
            assertEquals(1, rig.player.getMainHandItem().getCount());
            assertEquals(2, rig.bodies().size());
        }
    }

    @Test
    void e2UsingTheSeatOrTheSledItemNearItMounts(@TempDir Path folder) {
        try (Rig rig = new Rig(folder)) {
            List<BlockPos> anchors = rig.track(false, DOWNHILL);
            SledSeatEntity seat = rig.placeSled(anchors.getFirst(), anchors.get(1));
            // The sled item used again on the anchor under the empty seat mounts instead of placing.
            ItemStack sleds = ModBlocks.RODELBAHN.asStack(3);
            // The count staying at 3 shows no item was spent. A single body shows no second sled
            // was placed.
            assertEquals(InteractionResult.CONSUME, rig.useOn(sleds, anchors.getFirst(), Direction.UP));
            assertSame(seat, rig.player.getVehicle());
            assertEquals(3, sleds.getCount());
            assertEquals(1, rig.bodies().size());

            // Dismounting first makes the next mount go through the client's right-click alone.
            rig.player.stopRiding();
            rig.mountByClient(seat);
            assertSame(seat, rig.player.getVehicle());
            // The client holds its own copy of the seat, so it is matched by entity id rather than
            // by identity.
            assertTrue(rig.mc.player.getVehicle() instanceof SledSeatEntity copy && copy.getId() == seat.getId());
        }
    }

    @Test
    void e3RidingDownAndUpToAnOpenEnd(@TempDir Path folder) {
        try (Rig rig = new Rig(folder)) {
            List<BlockPos> anchors = rig.track(false, VALLEY);
            SledSeatEntity seat = rig.placeSled(anchors.getFirst(), anchors.get(1));
            ServerSubLevel body = rig.bodies().getFirst();
            rig.mountByClient(seat);
            rig.releaseBrake();

            BlockPos center = body.getPlot().getCenterBlock();
            // The centre of the plot's centre block, in plot space. Each tick the body's logical
            // pose maps it into the world.
            Vector3d sledCentre = new Vector3d(center.getX() + 0.5D, center.getY() + 0.5D, center.getZ() + 0.5D);
            // A value of -1 marks the gap as not yet measured. The first tick records it, and
            // every later tick must match it within 1e-6.
            double seatToSled = -1.0D;
            double top = 0.0D;
            double lastSpeed = 0.0D;
            int downhillGains = 0;
            int flatLosses = 0;
            int uphillLosses = 0;
            boolean stoppedAtEnd = false;
            for (int i = 0; i < 160 && !stoppedAtEnd; i++) {
                rig.tick(1);
                // The seat keeps its place on the body after every physics step.
                Vector3d world = body.logicalPose().transformPosition(sledCentre, new Vector3d());
                double gap = seat.position().distanceTo(new Vec3(world.x, world.y, world.z));
                if (seatToSled < 0.0D) {
                    seatToSled = gap;
                }
                assertEquals(seatToSled, gap, 1.0E-6D);
                double x = seat.getX();
                double speed = seat.getSpeed();
                // VALLEY runs downhill from x 0 to 16, flat from 16 to 28, then up to 36. Each
                // counter counts ticks inside a margin of one stretch where the speed rose or fell
                // against the previous tick.
                downhillGains += x < 12.0D && speed > lastSpeed ? 1 : 0;
                flatLosses += x > 20.0D && x < 27.0D && speed < lastSpeed ? 1 : 0;
                uphillLosses += x > 31.0D && speed < lastSpeed ? 1 : 0;
                top = Math.max(top, x);
                // Stopping needs x past 36 and a speed of exactly zero. The loop ends as soon as
                // this holds, or after 160 ticks.
                stoppedAtEnd = x > 36.0D && speed == 0.0F;
                lastSpeed = speed;
                // By tick 20 the brake-free sled is well into the downhill, where speed and pitch
                // are both clearly nonzero.
                if (i == 20) {
                    drawAndCheckHud(rig, seat);
                }
            }
            assertTrue(downhillGains > 20, "gains " + downhillGains);
            assertTrue(flatLosses > 5, "flat " + flatLosses);
            assertTrue(uphillLosses > 5, "uphill " + uphillLosses);
            assertTrue(stoppedAtEnd, "the sled stops at the open end, top x " + top);
        }
    }

    /** One frame while riding: the HUD's speed and brake, and the rider drawn in the seat's yaw and pitch. */
    private static void drawAndCheckHud(Rig rig, SledSeatEntity seat) {
        SledSeatEntity copy = (SledSeatEntity) rig.mc.player.getVehicle();
        // Preset to 12 so the checks can see that the frame poses the rider at the seat's yaw and
        // puts this value back afterwards.
        rig.mc.player.yBodyRot = 12.0F;
        // NaN makes both comparisons fail if the render event never fires for the player.
        float[] posed = {Float.NaN, Float.NaN};
        Consumer<RenderPlayerEvent.Pre> read = event -> {
            if (event.getEntity() == rig.mc.player) {
                posed[0] = rig.mc.player.yBodyRot;
                Vector3f up = event.getPoseStack().last().pose().transformDirection(new Vector3f(0.0F, 1.0F, 0.0F)).normalize();
                // The tilt is the angle between world up and the pose stack's transformed Y axis,
                // in degrees.
                posed[1] = (float) Math.toDegrees(Math.acos(up.y));
            }
        };
        // LOWEST runs after the other listeners, so it reads the final pose. Unregistering right
        // after the frame keeps later frames from overwriting the readings.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, RenderPlayerEvent.Pre.class, read);
        rig.mc.renderFrame(0.0F);
        NeoForge.EVENT_BUS.unregister(read);
        assertTrue(seat.getSpeed() > 1.0F);
        // The client's seat was put on the body's render pose, without interpolation.
        assertTrue(copy.position().distanceTo(seat.position()) < 1.0E-6D, copy.position() + " vs " + seat.position());
        assertEquals(copy.getX(), copy.xo);
        assertTrue(rig.mc.lastGui.strings().containsAll(List.of(
                String.format(Locale.ROOT, "%.0f km/h", copy.getSpeed() * 3.6F), "Brake: 0%")), rig.mc.lastGui.strings().toString());
        assertEquals(copy.getYRot(), posed[0], 1.0E-4F);
        assertEquals(Math.abs(copy.getXRot()), posed[1], 0.05F);
        assertTrue(Math.abs(copy.getXRot()) > 5.0F, "pitched downhill");
        assertEquals(12.0F, rig.mc.player.yBodyRot, "body yaw restored after the frame");
        // The legs mixin's handler, run on the model after its own riding pose.
        HumanoidModel<LivingEntity> model = new HumanoidModel<>();
        model.setupAnim(rig.mc.player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        // The anonymous instance gets the model's own leg parts, so the handler edits the model
        // that is asserted on below.
        HumanoidModelMixin<LivingEntity> legs = new HumanoidModelMixin<>() {
        };
        legs.leftLeg = model.leftLeg;
        legs.rightLeg = model.rightLeg;
        try {
            var handler = HumanoidModelMixin.class.getDeclaredMethod("landeno$straightenTobogganRiderLegs", LivingEntity.class,
                    float.class, float.class, float.class, float.class, float.class, CallbackInfo.class);
            handler.setAccessible(true);
            handler.invoke(legs, rig.mc.player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, new CallbackInfo("setupAnim", false));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        assertEquals((float) Math.toRadians(-82.0D), model.leftLeg.xRot, 1.0E-6F);
        assertEquals(0.0F, model.rightLeg.yRot);
    }

    @Test
    void e3ChainLiftPullsTheSledUpAndTheLoopWraps(@TempDir Path folder) {
        try (Rig rig = new Rig(folder)) {
            List<BlockPos> anchors = rig.liftLoop();
            SledSeatEntity seat = rig.placeSled(anchors.getFirst(), anchors.get(1));
            rig.mountByClient(seat);
            rig.releaseBrake();
            // 64 RPM pull at 0.125 blocks per tick, 2.5 blocks per second.
            assertTrue(seat.isChainLiftActive());
            assertEquals(2.5F, seat.getSpeed(), 1.0E-4F);
            double startY = seat.getY();
            rig.tickUntil(200, () -> !seat.isChainLiftActive(), "the sled leaves the lift at its top");
            // The lifted segment climbs 8 blocks, so a gain of more than 7 shows the pull carried
            // the sled up nearly the whole climb.
            assertTrue(seat.getY() > startY + 7.0D, "pulled up from " + startY + " to " + seat.getY());
            // Down the rest of the loop and over its start, back onto the lift.
            rig.tickUntil(300, () -> seat.getZ() > 10.0D, "down the far side");
            rig.tickUntil(300, seat::isChainLiftActive, "over the loop's start and onto the lift again");
        }
    }

    @Test
    void e4ForwardAndBackKeysMoveTheBrakeInSteps(@TempDir Path folder) {
        try (Rig rig = new Rig(folder)) {
            List<BlockPos> anchors = rig.track(false, DOWNHILL);
            SledSeatEntity seat = rig.placeSled(anchors.getFirst(), anchors.get(1));
            // Clears the delivered-packet log so only brake payloads sent from this mount onward
            // are counted at the end.
            PacketDistributor.DELIVERED.clear();
            rig.mountByClient(seat);
            Vec3 start = seat.position();
            // New sleds start fully braked and hold on the slope.
            rig.tick(10);
            assertEquals(100, seat.getBrakePercent());
            assertEquals(start, seat.position());

            // The key is held for five ticks, yet the brake drops only one step, and the client's
            // seat copy agrees.
            rig.mc.pressKey(GLFW.GLFW_KEY_W);
            rig.tick(5);
            rig.mc.releaseKey(GLFW.GLFW_KEY_W);
            rig.tick(1);
            assertEquals(50, seat.getBrakePercent(), "held key counts once");
            assertEquals(50, ((SledSeatEntity) rig.mc.player.getVehicle()).getBrakePercent());
            rig.tap(GLFW.GLFW_KEY_W);
            rig.tap(GLFW.GLFW_KEY_W);
            assertEquals(0, seat.getBrakePercent());
            rig.tick(20);
            assertTrue(seat.getSpeed() > 2.0F, "released sled runs: " + seat.getSpeed());

            // Three back taps go 0, 50, 100, and the third stays at 100. The expected packet list
            // has only five entries, with 100 already first before any key, so the capped tap
            // sends none.
            rig.tap(GLFW.GLFW_KEY_S);
            rig.tap(GLFW.GLFW_KEY_S);
            rig.tap(GLFW.GLFW_KEY_S);
            assertEquals(100, seat.getBrakePercent());
            rig.tickUntil(40, () -> seat.getSpeed() == 0.0F, "full brake stops the sled");
            Vec3 held = seat.position();
            rig.tick(10);
            // Equal positions after ten more ticks show that a full brake holds the sled still on
            // the slope.
            assertEquals(held, seat.position());
            assertEquals(List.of(100, 50, 0, 50, 100), PacketDistributor.DELIVERED.stream()
                    .filter(d -> d.payload() instanceof SledBrakePayload)
                    .map(d -> ((SledBrakePayload) d.payload()).brakePercent()).toList());
        }
    }

    @Test
    void e5StoppedServerParksSledsAndTheyComeBack(@TempDir Path folder) {
        // Declared outside the first Rig so the second Rig, on the same folder, can check them.
        BlockPos near;
        BlockPos far;
        try (Rig rig = new Rig(folder)) {
            List<BlockPos> anchors = rig.track(false, DOWNHILL);
            rig.placeSled(anchors.getFirst(), anchors.get(1));
            // The second track is about 800 blocks away, far from where the player ends up.
            List<BlockPos> farTrack = rig.track(false, new BlockPos(800, 71, 0), new BlockPos(812, 67, 0));
            rig.placeSled(farTrack.getFirst(), farTrack.get(1));
            // The player is moved back near the first track before the server stops, which leaves
            // the far chunk unloaded in the next run.
            rig.player.teleportTo(rig.level, 0.5D, 64.0D, -3.0D, 0.0F, 0.0F);
            rig.tick(2);
            near = anchors.getFirst().above();
            far = farTrack.getFirst().above();
        }
        try (Rig rig = new Rig(folder)) {
            TobogganTrackSavedData data = TobogganTrackSavedData.get(rig.level);
            // After the restart, both sled positions above the first anchors are parked, their
            // blocks stand in the world and no bodies exist yet.
            assertEquals(Set.of(near, far), data.parkedSleds().stream().map(Map.Entry::getKey).collect(Collectors.toSet()));
            assertTrue(rig.level.getBlockState(near).is(ModBlocks.RODELBAHN.get()));
            assertTrue(rig.bodies().isEmpty());

            // Using the parked sled's block brings it back at once.
            assertEquals(InteractionResult.CONSUME, rig.useOn(ItemStack.EMPTY, near, Direction.UP));
            assertEquals("The sled is being set on the track", rig.lastMessage());
            // Two ticks later the parked entry is gone, and the one new body is bound to the one
            // seat.
            rig.tick(2);
            assertNull(data.getParkedSled(near));
            assertEquals(1, rig.bodies().size());
            assertEquals(rig.bodies().getFirst().getUniqueId(), rig.seats().getFirst().getBodyId());

            // The far one waits for its chunk, which no player is near.
            rig.tick(60);
            assertNotNull(data.getParkedSled(far));
            assertFalse(rig.level.hasChunkAt(far));
            // Chunk coordinates are block coordinates shifted right by 4. Loading that chunk
            // should restore the far sled within 45 ticks.
            rig.level.getChunk(far.getX() >> 4, far.getZ() >> 4);
            rig.tickUntil(45, () -> data.getParkedSled(far) == null, "restored when its chunk loads");
            assertEquals(2, rig.bodies().size());
            assertEquals(2, rig.seats().size());
        }
    }

    @Test
    void e6ChainLiftSoundPlaysForTheRiderWhileLifted(@TempDir Path folder) {
        try (Rig rig = new Rig(folder)) {
            List<BlockPos> anchors = rig.liftLoop();
            SledSeatEntity seat = rig.placeSled(anchors.getFirst(), anchors.get(1));
            // The chain pulls even a braked sled; only its rider hears it.
            rig.tick(2);
            assertTrue(seat.isChainLiftActive());
            assertFalse(liftSoundPlaying(rig));
            rig.mountByClient(seat);
            assertTrue(liftSoundPlaying(rig));
            rig.tickUntil(200, () -> !seat.isChainLiftActive(), "the sled leaves the lift");
            // Two ticks after the lift lets go, the rider's sound has stopped.
            rig.tick(2);
            assertFalse(liftSoundPlaying(rig));
        }
    }

    private static boolean liftSoundPlaying(Rig rig) {
        // Matches any playing sound whose location equals that of the registered chain-lift sound.
        return rig.mc.getSoundManager().getPlayingSounds().stream()
                .anyMatch(s -> s.getLocation().equals(ModSounds.TOBOGGAN_CHAIN_LIFT.get().getLocation()));
    }
}
