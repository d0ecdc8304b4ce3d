/*
 * Plays the toboggan track jobs through a joined local client. Clicks go through mc.mouseButton
 * with a server tick in between. Results are read from TobogganTrackSavedData, from the
 * translation keys of shown messages, from payloads recorded in PacketDistributor.DELIVERED, and
 * from client geometry and render buffers. Helpers place anchors at y 64 and lay chains straight
 * into the saved data. Chains are compared as sets of packed position lists, so chain ids and
 * chain order do not matter. Timing matters throughout: synced changes reach the client only after
 * ticks, and a broken anchor leaves its track one tick later.
 */
package net.landeno.toboggan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;

import net.createmod.catnip.render.CachedBuffers;
import net.landeno.JoinedGame;
import net.landeno.ModPartials;
import net.landeno.block.ModBlocks;
import net.landeno.block.TobogganChainLiftMotorBlock;
import net.landeno.block.TobogganTrack;
import net.landeno.block.TobogganTrackAnchorBlock;
import net.landeno.block.TobogganTrackAnchorBlockEntity;
import net.landeno.block.TobogganTrackSavedData;
import net.landeno.client.TobogganChainLiftClientEditor;
import net.landeno.client.TobogganTrackClientData;
import net.landeno.client.TobogganTrackCurveEditor;
import net.landeno.item.ModItems;
import net.landeno.network.TobogganTrackCurveEditPayload;
import net.landeno.network.TobogganTrackPayload;
import net.landeno.start.LandenoBoot;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Vector3f;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The toboggan track jobs (D1 to D7), each played through the start's boot by the local client. */
class TobogganTrackJobsTest extends JoinedGame {
    // ---- the player's hands and eyes (hold and look are JoinedGame's)

    void click(int button) {
        // One server tick runs between press and release, and callers read the outcome right after
        // click returns.
        mc.mouseButton(button, GLFW.GLFW_PRESS);
        LandenoBoot.tick(server, 1);
        mc.mouseButton(button, GLFW.GLFW_RELEASE);
    }

    /** Right click on the block from above and to the south. */
    void use(BlockPos pos) {
        // The eye sits 2.5 above and 2.5 south (+z) of the block's centre and looks at that
        // centre, so the ray meets the block from above and to the south.
        look(Vec3.atCenterOf(pos).add(0.0, 2.5, 2.5), Vec3.atCenterOf(pos));
        click(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
    }

    String lastMessage() {
        List<Player.ShownMessage> shown = player.getShownMessages();
        // Returns the translation key of the newest shown message, or null when none has been
        // shown, so tests can compare keys such as message.landeno.track_anchor_set.
        return shown.isEmpty() ? null : ((MutableComponent) shown.getLast().message()).getKey();
    }

    BlockPos anchor(int x, int z) {
        BlockPos pos = new BlockPos(x, 64, z);
        // Flag 3 makes the placement update neighbours and also reach the client.
        level.setBlock(pos, ModBlocks.SOMMERRODELBAHN_STRECKENPFEILER.get().defaultBlockState(), 3);
        return pos;
    }

    TobogganTrackSavedData tracks() {
        return TobogganTrackSavedData.get(level);
    }

    Set<List<Long>> chains() {
        // Copying the values into a set drops the chain ids and the order between chains, so two
        // chains with identical points would count once.
        return Set.copyOf(tracks().chainsSnapshot().values());
    }

    static List<Long> packed(BlockPos... positions) {
        List<Long> result = new ArrayList<>();
        // asLong gives the same packed form as the Long points held in the saved data.
        for (BlockPos pos : positions) result.add(pos.asLong());
        return result;
    }

    /** A track laid straight into the saved data and sent, for the jobs that start from one. */
    UUID build(BlockPos... anchors) {
        // At least one anchor is needed. Each later anchor extends the chain from the previous
        // one, and every extension is asserted so that a refused link fails the test at once.
        UUID id = tracks().createChain(anchors[0].asLong());
        for (int i = 1; i < anchors.length; i++) assertTrue(tracks().extendChain(id, anchors[i - 1].asLong(), anchors[i].asLong()));
        tracks().sync(level);
        // The sync is followed by two ticks, so the client holds the track before the caller goes
        // on.
        LandenoBoot.tick(server, 2);
        return id;
    }

    /** The track payloads delivered to the client since the given count. */
    static List<TobogganTrackPayload> trackPayloads(int since) {
        List<TobogganTrackPayload> result = new ArrayList<>();
        // since must be a size read from DELIVERED earlier; only the track payloads delivered
        // after that point are kept.
        for (PacketDistributor.Delivered d : PacketDistributor.DELIVERED.subList(since, PacketDistributor.DELIVERED.size()))
            if (d.payload() instanceof TobogganTrackPayload payload) result.add(payload);
        return result;
    }

    // ---- the jobs

    @Test
    void d1PlacedAnchorFacesThePlacer() {
        // The stone at y 63 gives the placed anchor its spot at y 64.
        level.setBlock(new BlockPos(0, 63, 0), Blocks.STONE.defaultBlockState(), 3);
        hold(new ItemStack(ModBlocks.SOMMERRODELBAHN_STRECKENPFEILER.get().asItem()));
        // Standing west of the stone and looking east at its top.
        look(new Vec3(-2.5, 65.5, 0.5), new Vec3(0.5, 64.0, 0.5));
        click(GLFW.GLFW_MOUSE_BUTTON_RIGHT);

        var state = level.getBlockState(new BlockPos(0, 64, 0));
        assertTrue(state.is(ModBlocks.SOMMERRODELBAHN_STRECKENPFEILER.get()));
        // Placed by someone standing to the west, the anchor gets ROTATION 24 and a shaft that
        // faces west, toward the placer.
        assertEquals(24, state.getValue(TobogganTrackAnchorBlock.ROTATION));
        assertEquals(Direction.WEST, state.getValue(TobogganTrackAnchorBlock.SHAFT_FACING));
        assertNotNull(level.getBlockEntity(new BlockPos(0, 64, 0)));
        // Turned a quarter clockwise, as in a rotated structure, it faces north with its shaft.
        var turned = state.rotate(Rotation.CLOCKWISE_90);
        assertEquals(Direction.NORTH, turned.getValue(TobogganTrackAnchorBlock.SHAFT_FACING));
        // A clockwise quarter turn takes ROTATION from 24 to 16 and the shaft from west to north.
        assertEquals(16, turned.getValue(TobogganTrackAnchorBlock.ROTATION));
    }

    @Test
    void d2BuildingWithTheConnector() {
        BlockPos a = anchor(0, 0), b = anchor(4, 0), c = anchor(8, 0), e = anchor(16, 0), f = anchor(20, 0);
        hold(new ItemStack(ModItems.TOBOGGAN_TRACK_BUILDER.get()));

        // The first use selects a and already stores it as a one-anchor chain; using a again
        // cancels and removes that chain.
        use(a);
        assertEquals("message.landeno.track_anchor_set", lastMessage());
        assertEquals(Set.of(packed(a)), chains());
        use(a);
        assertEquals("message.landeno.track_anchor_cancelled", lastMessage());
        assertEquals(Set.of(), chains());
        // A connector with no selection left stacks with fresh ones again.
        assertTrue(ItemStack.isSameItemSameComponents(player.getMainHandItem(), new ItemStack(ModItems.TOBOGGAN_TRACK_BUILDER.get())));

        // a then b joins them; using b again selects b as the endpoint to extend from, so c is
        // added after b.
        use(a);
        use(b);
        assertEquals("message.landeno.track_two_points_connected", lastMessage());
        use(b);
        assertEquals("message.landeno.track_endpoint_selected", lastMessage());
        use(c);
        assertEquals(Set.of(packed(a, b, c)), chains());
        // The anchors turn along the track: c looks back west at b.
        assertEquals(24, level.getBlockState(c).getValue(TobogganTrackAnchorBlock.ROTATION));

        // e and f form a second chain; c (the end of the first chain) then e (the start of the
        // second) merges the two into one chain.
        use(e);
        use(f);
        use(c);
        use(e);
        assertEquals("message.landeno.track_chains_connected", lastMessage());
        assertEquals(Set.of(packed(a, b, c, e, f)), chains());

        // f, the end of the merged chain, then a, its start, closes the loop; the chain id is
        // found through the segment that leaves a heading +x.
        use(f);
        use(a);
        assertEquals("message.landeno.track_loop_closed", lastMessage());
        UUID id = tracks().findSegmentFromAnchor(a.asLong(), new Vec3(1, 0, 0)).chainId();
        assertTrue(tracks().isClosed(id));

        // While sneaking, the builder removes the anchor it is used on.
        player.setShiftKeyDown(true);
        use(c);
        assertEquals("message.landeno.track_anchor_removed", lastMessage());
        // The loop opens just after the removed anchor.
        assertEquals(Set.of(packed(e, f, a, b)), chains());
        // The id is the same as before the removal, so the opened track stays the same chain, now
        // no longer closed.
        assertFalse(tracks().isClosed(id));
    }

    @Test
    void d3BreakingAnAnchorSplitsOrShortensItsTrack() {
        BlockPos a = anchor(0, 0), b = anchor(4, 0), c = anchor(8, 0), d = anchor(12, 0), e = anchor(16, 0), f = anchor(20, 0);
        build(a, b, c, d, e, f);

        // A left click from above and to the south breaks c.
        look(Vec3.atCenterOf(c).add(0.0, 2.5, 2.5), Vec3.atCenterOf(c));
        click(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        assertTrue(level.getBlockState(c).isAir());
        // The track lets go of the anchor one tick later.
        assertEquals(Set.of(packed(a, b, c, d, e, f)), chains());
        LandenoBoot.tick(server, 1);
        // Breaking a middle anchor splits the track into the part before it and the part after it.
        assertEquals(Set.of(packed(a, b), packed(d, e, f)), chains());

        // Breaking f, an end anchor, only shortens its chain to d and e.
        look(Vec3.atCenterOf(f).add(0.0, 2.5, 2.5), Vec3.atCenterOf(f));
        click(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        LandenoBoot.tick(server, 1);
        assertEquals(Set.of(packed(a, b), packed(d, e)), chains());
    }

    @Test
    void d4TracksAreSentToTheClientAndDrawn() {
        BlockPos a = anchor(0, 0), b = anchor(4, 0), c = anchor(8, 3);
        hold(new ItemStack(ModItems.TOBOGGAN_TRACK_BUILDER.get()));
        // The delivered count is taken first, so only payloads caused by these clicks are counted.
        int sent = PacketDistributor.DELIVERED.size();
        use(a);
        use(b);
        use(b);
        use(c);
        // Each change is sent: the new chain, the first segment, the second one.
        List<TobogganTrackPayload> payloads = trackPayloads(sent);
        // The second use of b only selects it and sends nothing, which leaves three payloads; the
        // last one carries the full a, b, c chain.
        assertEquals(3, payloads.size());
        assertEquals(packed(a, b, c), payloads.getLast().chains().getFirst().points());

        // Two ticks let the synced track reach the client data before it is read.
        LandenoBoot.tick(server, 2);
        ResourceLocation overworld = level.dimension().location();
        List<TobogganTrackClientData.ChainGeometry> geometry = TobogganTrackClientData.getChains(overworld);
        assertEquals(1, geometry.size());
        assertEquals(List.of(a, b, c), geometry.getFirst().anchors());
        List<Vec3> points = geometry.getFirst().sampledPoints();
        // The sampled line begins 0.52 above a's centre and ends within 1e-9 of the same height
        // over c.
        assertEquals(Vec3.atCenterOf(a).add(0, 0.52, 0), points.getFirst());
        assertEquals(Vec3.atCenterOf(c).add(0, 0.52, 0).distanceTo(points.getLast()), 0.0, 1.0e-9);

        // Two rails, four faces of four vertices on each sampled step.
        mc.renderFrame(0.0F);
        // Each step between two sampled points adds 2 rails × 16 vertices; for 10 points that is 2
        // × 16 × 9 = 288 solid vertices.
        assertEquals(2 * 16 * (points.size() - 1), mc.renderBuffers().bufferSource().vertexCount(RenderType.solid()));

        sent = PacketDistributor.DELIVERED.size();
        // Changing to the Nether sends a payload for that dimension with an empty chain list.
        server.addLevel(Level.NETHER);
        player.changeDimension(Level.NETHER);
        payloads = trackPayloads(sent);
        assertEquals(Level.NETHER.location(), payloads.getLast().dimension());
        assertEquals(List.of(), payloads.getLast().chains());

        // A new server over the saved world sends the track on login.
        LandenoBoot.stopServer(server);
        server = LandenoBoot.startServer(folder);
        sent = PacketDistributor.DELIVERED.size();
        player = LandenoBoot.joinClient(server, "Dev");
        payloads = trackPayloads(sent);
        assertEquals(overworld, payloads.getFirst().dimension());
        assertEquals(packed(a, b, c), payloads.getFirst().chains().getFirst().points());
    }

    @Test
    void d5WrenchDragBendsASegment() {
        BlockPos a = anchor(0, 0), b = anchor(6, 0);
        UUID id = build(a, b);
        ResourceLocation overworld = level.dimension().location();
        hold(AllItems.WRENCH.asStack());
        // Using the wrench on a selects the segment from a for editing, with the preview's end
        // over b at track height.
        use(a);
        assertEquals("message.landeno.track_editor_selected", lastMessage());
        TobogganTrackCurveEditor.EditorPreview preview = TobogganTrackCurveEditor.getPreview(overworld);
        assertEquals(Vec3.atCenterOf(b).add(0, 0.52, 0), preview.end());

        // Press on the start handle, pull it up and let go.
        Vec3 eye = player.getEyePosition();
        look(eye, preview.startHandle());
        mc.mouseButton(GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS);
        LandenoBoot.tick(server, 1);
        assertTrue(TobogganTrackCurveEditor.getPreview(overworld).dragging());
        look(eye, preview.startHandle().add(0.0, 2.0, 0.0));
        LandenoBoot.tick(server, 1);
        Vec3 pulled = TobogganTrackCurveEditor.getPreview(overworld).startOffset();
        // Two blocks of aim lift the start offset above y 1, yet the saved curves stay empty until
        // the button is released.
        assertTrue(pulled.y > 1.0);
        assertEquals(List.of(), tracks().getCurves(id));
        mc.mouseButton(GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_RELEASE);
        // The release plus two ticks stores the curve on the server and syncs it to the client.
        LandenoBoot.tick(server, 2);

        List<TobogganTrackPayload.SegmentCurve> curves = tracks().getCurves(id);
        assertEquals(1, curves.size());
        assertEquals(pulled, curves.getFirst().startOffset());
        assertEquals(Vec3.ZERO, curves.getFirst().endOffset());
        TobogganTrackClientData.ChainGeometry chain = TobogganTrackClientData.getChain(overworld, id);
        assertEquals(curves, chain.curves());
        // The anchors' track height is 64.5 + 0.52 = 65.02, so a highest sample above 65.5 shows
        // the pulled handle really raised the line.
        assertTrue(chain.sampledPoints().stream().mapToDouble(p -> p.y).max().orElseThrow() > 65.5);
    }

    @Test
    void d6CableItemMakesAChainLiftDrivenByItsMotor() {
        BlockPos a = anchor(0, 0), b = anchor(4, 0), c = anchor(8, 0), d = anchor(12, 0);
        UUID id = build(a, b, c, d);
        // Five cables are held, so the single lift made below costs one and leaves four.
        hold(new ItemStack(ModItems.CABLE_ITEM.get(), 5));
        use(a);
        assertEquals("message.landeno.chain_lift_start", lastMessage());
        // Looking down at the track between b and c, the client previews a lift it could make.
        look(new Vec3(6.5, 67.0, 0.5), new Vec3(6.5, 65.0, 0.5));
        LandenoBoot.tick(server, 1);
        assertTrue(TobogganChainLiftClientEditor.getPreview(level.dimension().location()).hasValidEnd());
        mc.renderFrame(0.0F);
        // The colour 0xFF55FF55 marks vertices of the lift preview among the solid vertices.
        assertTrue(mc.renderBuffers().bufferSource().vertices(RenderType.solid()).stream().anyMatch(v -> v.color == 0xFF55FF55));

        // The click there, in the air, ends the lift at that spot.
        click(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        assertEquals("message.landeno.chain_lift_created", lastMessage());
        // The click in the air ends the lift at 6.0 = 6.5 − 0.5 along the X-running track from a's
        // centre.
        assertEquals(6.0, tracks().getChainLifts().getFirst().endDistance(), 1.0e-6);
        assertEquals(4, player.getMainHandItem().getCount());
        assertTrue(level.getBlockState(a).is(ModBlocks.SOMMERRODELBAHN_KETTENLIFT_MOTOR.get()));
        // The track runs along X, so the motor's shaft lies across it.
        assertEquals(Direction.NORTH, level.getBlockState(a).getValue(TobogganChainLiftMotorBlock.SHAFT_FACING));
        assertTrue(assertInstanceOf(TobogganTrackAnchorBlockEntity.class, level.getBlockEntity(a)).isChainLiftMotor());
        // The synced lift is drawn as a chain strip from the motor to the lift's end.
        LandenoBoot.tick(server, 1);
        mc.renderFrame(0.0F);
        double cameraX = mc.gameRenderer.getMainCamera().getPosition().x;
        var strip = mc.renderBuffers().bufferSource().vertices(RenderType.solid()).stream()
                .filter(v -> v.color == 0xFF2E2E2E).mapToDouble(v -> v.x + cameraX).summaryStatistics();
        assertEquals(0.5, strip.getMin(), 0.3);
        assertEquals(6.5, strip.getMax(), 0.3);

        // A creative motor set north of a and facing south drives the motor's shaft; two ticks let
        // the speed arrive.
        level.setBlock(a.north(), AllBlocks.CREATIVE_MOTOR.getDefaultState().setValue(CreativeMotorBlock.FACING, Direction.SOUTH), 3);
        LandenoBoot.tick(server, 2);
        TobogganTrack.TrackPath path = TobogganTrack.create(id, tracks().getPoints(id));
        // A distance of 5.0 lies inside the lift, which ends at 6.0, so it has a drive; 7.0 lies
        // beyond it and gets null.
        TobogganTrackSavedData.ChainLiftDrive drive = tracks().findChainLiftDrive(level, path, 5.0);
        assertEquals(16.0F, drive.motorSpeed());
        assertEquals(1.0, drive.direction());
        assertNull(tracks().findChainLiftDrive(level, path, 7.0));
    }

    @Test
    void d7AnchorsAndMotorsDrawAndLostAnchorEntitiesComeBack() {
        BlockPos a = anchor(0, 0), b = anchor(4, 0), c = anchor(8, 4);
        build(a, b, c);
        // A single cable used on a and then c makes a a lift motor, so the frame draws one motor
        // as well as the anchor b.
        hold(new ItemStack(ModItems.CABLE_ITEM.get()));
        use(a);
        use(c);
        // A state of b's own, so its model buffer is b's alone; the track's line overrides the property.
        level.setBlock(b, level.getBlockState(b).setValue(TobogganTrackAnchorBlock.ROTATION, 3), 3);
        LandenoBoot.tick(server, 1);
        var anchorModel = CachedBuffers.partial(ModPartials.TOBOGGAN_TRACK_ANCHOR, mc.level.getBlockState(b));
        var motorModel = CachedBuffers.partial(ModPartials.TOBOGGAN_TRACK_MOTOR, mc.level.getBlockState(a));
        var shaft = CachedBuffers.block(KineticBlockEntityRenderer.shaft(Direction.Axis.Z));
        // The render counts are taken before the frame, so each model must be drawn exactly once
        // more.
        int anchors = anchorModel.renderCount, motors = motorModel.renderCount, shafts = shaft.renderCount;
        mc.renderFrame(0.0F);
        assertEquals(anchors + 1, anchorModel.renderCount);
        assertEquals(motors + 1, motorModel.renderCount);
        assertEquals(shafts + 1, shaft.renderCount);
        // The anchor between a and c turns along the line from a to c.
        Vector3f along = anchorModel.lastPose.transformDirection(new Vector3f(0, 0, 1)).normalize();
        assertEquals(2.0 / Math.sqrt(5.0), along.x, 1.0e-5);
        assertEquals(1.0 / Math.sqrt(5.0), along.z, 1.0e-5);

        // Removing b's block entity and reloading the chunk leaves it gone; one tick later the
        // track puts it back.
        level.removeBlockEntity(b);
        level.unloadChunk(0, 0);
        level.getChunk(0, 0);
        assertNull(level.getBlockEntity(b));
        LandenoBoot.tick(server, 1);
        assertInstanceOf(TobogganTrackAnchorBlockEntity.class, level.getBlockEntity(b));
    }

    /** The rules, branches and error paths the jobs rest on. */
    @Nested
    class Rules {
        @Test
        void builderMistakesAreToldAndChangeNothing() {
            // There are three chains (a-b-c, e-f-g, h-i), an anchor named lone that belongs to no
            // chain, and a stone block that is no anchor.
            BlockPos a = anchor(0, 0), b = anchor(4, 0), c = anchor(8, 0), e = anchor(16, 0), f = anchor(20, 0),
                    g = anchor(24, 0), h = anchor(0, 8), i = anchor(4, 8), lone = anchor(12, 8), stone = new BlockPos(12, 64, 0);
            build(a, b, c);
            build(e, f, g);
            build(h, i);
            level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
            Set<List<Long>> before = chains();
            hold(new ItemStack(ModItems.TOBOGGAN_TRACK_BUILDER.get()));

            use(stone);
            assertEquals("message.landeno.track_anchor_iron_only", lastMessage());
            // b sits in the middle of its chain, so starting from it would branch the track.
            use(b);
            assertEquals("message.landeno.track_branch_not_supported", lastMessage());
            // Selecting the end c and then using c again only ends the selection with
            // track_completed.
            use(c);
            use(c);
            assertEquals("message.landeno.track_completed", lastMessage());
            // f sits in the middle of e-f-g, so the connection from c fails and nothing is joined.
            use(c);
            use(f);
            assertEquals("message.landeno.track_connection_failed", lastMessage());
            // The selection stays on c: its own chain's middle is a branch too, c itself ends it.
            use(b);
            assertEquals("message.landeno.track_branch_not_supported", lastMessage());
            use(c);
            // Two anchors make no loop: the click only ends the selection.
            use(i);
            use(h);
            assertEquals("message.landeno.track_completed", lastMessage());
            // Shift-use on lone is refused with track_anchor_not_found, because no chain holds it.
            player.setShiftKeyDown(true);
            use(lone);
            assertEquals("message.landeno.track_anchor_not_found", lastMessage());

            // After all these refusals, the chains are exactly as before and none of them is
            // closed.
            assertEquals(before, chains());
            assertTrue(tracks().chainsSnapshot().keySet().stream().noneMatch(tracks()::isClosed));
        }

        @Test
        void removingAnAnchorKeepsOnlyTheLiftsItDoesNotTouch() {
            // The anchors are 4 apart, so a lift from a ending at 8.0 along the track reaches c.
            BlockPos a = anchor(0, 0), b = anchor(4, 0), c = anchor(8, 0), d = anchor(12, 0), e = anchor(16, 0), f = anchor(20, 0);
            UUID id = build(a, b, c, d, e, f);
            TobogganTrackPayload.ChainLift lift = tracks().createChainLift(id, a.asLong(), 8.0, true, Direction.Axis.Z);
            assertNotNull(lift);
            // One motor per anchor, and only a level shaft.
            assertNull(tracks().createChainLift(id, a.asLong(), 12.0, true, Direction.Axis.Z));
            assertNull(tracks().createChainLift(id, b.asLong(), 12.0, true, Direction.Axis.Y));

            // e lies beyond the lift's end at 8.0, so the lift survives its removal with the same
            // id, a chain that still holds a, and the same end distance.
            assertTrue(tracks().removeAnchor(e));
            TobogganTrackPayload.ChainLift kept = tracks().getChainLifts().getFirst();
            assertEquals(lift.id(), kept.id());
            assertTrue(tracks().getPoints(kept.trackId()).contains(a.asLong()));
            assertEquals(8.0, kept.endDistance(), 1.0e-6);

            // b lies inside the lift's span, so removing it drops the lift.
            assertTrue(tracks().removeAnchor(b));
            assertEquals(List.of(), tracks().getChainLifts());
        }

        @Test
        void liftsOnALoopRunFromTheirMotorAndWrapPastTheStart() {
            // The square is closed by joining d back to a; the path is built closed and with no
            // curves, and the anchor distances are read from it rather than assumed.
            BlockPos a = anchor(0, 0), b = anchor(8, 0), c = anchor(8, 8), d = anchor(0, 8);
            UUID id = build(a, b, c, d);
            assertTrue(tracks().closeChain(id, d.asLong(), a.asLong()));
            TobogganTrack.TrackPath path = TobogganTrack.create(id, tracks().getPoints(id), true, List.of());
            double atB = path.distanceAtAnchor(b.asLong()), atC = path.distanceAtAnchor(c.asLong());
            // The lift from d runs forward over the seam at a and ends at b; the lift from c runs
            // backward and also ends at b.
            assertNotNull(tracks().createChainLift(id, d.asLong(), atB, true, Direction.Axis.Z));
            assertNotNull(tracks().createChainLift(id, c.asLong(), atB, false, Direction.Axis.X));
            TobogganTrackAnchorBlockEntity motorD = motor(d);
            motor(c);

            // From d forward over the seam to b; from c backwards to b.
            assertEquals(1.0, tracks().findChainLiftDrive(level, path, 0.5).direction());
            assertEquals(-1.0, tracks().findChainLiftDrive(level, path, (atB + atC) / 2).direction());
            // Between c and d no lift is laid, so there is no drive.
            assertNull(tracks().findChainLiftDrive(level, path, (atC + path.distanceAtAnchor(d.asLong())) / 2));
            // A lift whose motor is no longer one drives nothing.
            motorD.setChainLiftMotor(false);
            assertNull(tracks().findChainLiftDrive(level, path, 0.5));
        }

        /**
         * Swaps the block for a chain lift motor and flags its block entity. The cast needs the
         * motor block to carry a TobogganTrackAnchorBlockEntity.
         */
        TobogganTrackAnchorBlockEntity motor(BlockPos pos) {
            level.setBlock(pos, ModBlocks.SOMMERRODELBAHN_KETTENLIFT_MOTOR.get().defaultBlockState(), 3);
            TobogganTrackAnchorBlockEntity motor = (TobogganTrackAnchorBlockEntity) level.getBlockEntity(pos);
            motor.setChainLiftMotor(true);
            return motor;
        }

        @Test
        void curveEditsNeedAWrenchReachAndARealSegment() {
            BlockPos a = anchor(0, 0), b = anchor(6, 0), c = anchor(12, 0);
            UUID id = build(a, b, c);
            Vec3 up = new Vec3(0.0, 2.0, 0.0);
            look(new Vec3(0.5, 66.0, 3.0), Vec3.atCenterOf(a));
            hold(ItemStack.EMPTY);
            // With an empty hand, the edit is ignored.
            TobogganTrackCurveEditPayload.send(id, a.asLong(), b.asLong(), up, Vec3.ZERO);
            assertEquals(List.of(), tracks().getCurves(id));

            hold(AllItems.WRENCH.asStack());
            // With the wrench held but the eye about 30 blocks away, the edit is out of reach and
            // ignored.
            look(new Vec3(30.5, 66.0, 0.5), Vec3.atCenterOf(a));
            TobogganTrackCurveEditPayload.send(id, a.asLong(), b.asLong(), up, Vec3.ZERO);
            look(new Vec3(0.5, 66.0, 3.0), Vec3.atCenterOf(a));
            // a to c is no single segment because b lies between, and a 16.5 block handle offset
            // is refused; neither edit stores a curve.
            TobogganTrackCurveEditPayload.send(id, a.asLong(), c.asLong(), up, Vec3.ZERO);
            TobogganTrackCurveEditPayload.send(id, a.asLong(), b.asLong(), new Vec3(0.0, 16.5, 0.0), Vec3.ZERO);
            assertEquals(List.of(), tracks().getCurves(id));

            TobogganTrackCurveEditPayload.send(id, a.asLong(), b.asLong(), up, Vec3.ZERO);
            assertEquals(1, tracks().getCurves(id).size());
            // Edited from the other end, the segment still holds one curve.
            TobogganTrackCurveEditPayload.send(id, b.asLong(), a.asLong(), Vec3.ZERO, up);
            assertEquals(List.of(new TobogganTrackPayload.SegmentCurve(b.asLong(), a.asLong(), 0, 0, 0, 0, 2, 0)), tracks().getCurves(id));
            // Both handles back home: the segment is straight again.
            TobogganTrackCurveEditPayload.send(id, a.asLong(), b.asLong(), Vec3.ZERO, Vec3.ZERO);
            assertEquals(List.of(), tracks().getCurves(id));
        }

        @Test
        void chainLiftClicksCancelMoveAndFail() {
            BlockPos a = anchor(0, 0), b = anchor(4, 0), c = anchor(8, 0), x = anchor(0, 8), y = anchor(4, 8);
            UUID id = build(a, b, c);
            build(x, y);
            // Three cables are held; the one lift made below leaves two.
            hold(new ItemStack(ModItems.CABLE_ITEM.get(), 3));

            use(a);
            use(a);
            assertEquals("message.landeno.chain_lift_cancelled", lastMessage());
            // A click on another track starts over there, and back again.
            use(a);
            use(x);
            assertEquals("message.landeno.chain_lift_start", lastMessage());
            use(c);
            assertEquals("message.landeno.chain_lift_start", lastMessage());
            // a lies before c on the track, so the lift from c runs backward, which is forward =
            // false.
            use(a);
            assertEquals("message.landeno.chain_lift_created", lastMessage());
            TobogganTrackPayload.ChainLift lift = tracks().getChainLifts().getFirst();
            assertEquals(List.of(id, c.asLong(), false), List.of(lift.trackId(), lift.startAnchor(), lift.forward()));

            // The start is a motor now: no second lift from it, and no cable spent.
            use(c);
            use(a);
            assertEquals("message.landeno.chain_lift_failed", lastMessage());
            assertEquals(1, tracks().getChainLifts().size());
            assertEquals(2, player.getMainHandItem().getCount());
        }

        @Test
        void loopsCurvesLiftsAndMotorsOutliveARestart() {
            BlockPos a = anchor(0, 0), b = anchor(0, 8), c = anchor(8, 8);
            UUID id = build(a, b, c);
            // The triangle is closed, one segment is curved, and a lift plus its motor are set, so
            // that all four kinds of state are checked after the restart.
            assertTrue(tracks().closeChain(id, c.asLong(), a.asLong()));
            assertTrue(tracks().updateCurve(id, a.asLong(), b.asLong(), new Vec3(1.0, 0.5, 0.0), Vec3.ZERO));
            TobogganTrackPayload.ChainLift lift = tracks().createChainLift(id, a.asLong(), 5.5, true, Direction.Axis.X);
            motor(a);
            List<TobogganTrackPayload.TrackChain> chains = tracks().snapshot();

            LandenoBoot.stopServer(server);
            // Restarting replaces the server, so level must be taken again from the new server
            // before any saved data is read.
            server = LandenoBoot.startServer(folder);
            player = LandenoBoot.joinClient(server, "Dev");
            level = server.overworld();
            assertEquals(chains, tracks().snapshot());
            assertEquals(List.of(lift), tracks().getChainLifts());
            assertTrue(((TobogganTrackAnchorBlockEntity) level.getBlockEntity(a)).isChainLiftMotor());
        }
    }
}
