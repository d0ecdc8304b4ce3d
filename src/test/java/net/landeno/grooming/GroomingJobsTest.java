/*
 * Plays the snow grooming features through a joined game: a server ticked by `LandenoBoot.tick`
 * and a local client `mc` whose mouse, keys, screens and frames are driven directly. Helpers aim
 * and click, lay stone and snow, turn one block into a moving body with Sable's assembly helper
 * and teleport it before each tick, and stand in Create redstone link transmitters on chosen
 * frequency pairs. Block entity values are changed by saving, editing and reloading their tags.
 * The snowfall rule is run by rebuilding the mixin's handler with ASM as a static method. The
 * nested `Rules` class checks limits, snapping, shape geometry and refusals one at a time.
 */
package net.landeno.grooming;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler.Frequency;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Consumer;

import net.createmod.catnip.data.Couple;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.landeno.AllCreativeModeTabs;
import net.landeno.JoinedGame;
import net.landeno.ModPartials;
import net.landeno.block.GroomedSnow;
import net.landeno.block.GroomedSnowBlock;
import net.landeno.block.GroomedSnowLayerBlock;
import net.landeno.block.HeckfraeseBlock;
import net.landeno.block.HeckfraeseBlockEntity;
import net.landeno.block.ModBlocks;
import net.landeno.block.PistenraupeBladeGeometry;
import net.landeno.block.PistenraupeBladeProfile;
import net.landeno.block.PistenraupeBlock;
import net.landeno.block.PistenraupeBlockEntity;
import net.landeno.block.PistenraupeLinkBehaviour;
import net.landeno.block.PistenraupeStyle;
import net.landeno.block.PistenraupeVariant;
import net.landeno.client.HeckfraeseScreen;
import net.landeno.client.PistenraupeScreen;
import net.landeno.item.ModItems;
import net.landeno.item.SkiItem;
import net.landeno.menu.PistenraupeMenu;
import net.landeno.mixin.ServerLevelSnowfallMixin;
import net.landeno.start.LandenoBoot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The snow grooming jobs (F1 to F6, G1), each played through the start's boot by the local client. */
class GroomingJobsTest extends JoinedGame {
    /** Right click at target from eye. */
    void use(Vec3 eye, Vec3 target) {
        // Ticks once after aiming and once after pressing, so the server sees the new view before
        // the click and the click before the release.
        look(eye, target);
        LandenoBoot.tick(server, 1);
        mc.mouseButton(GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS);
        LandenoBoot.tick(server, 1);
        mc.mouseButton(GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_RELEASE);
    }

    /** Clicks the last text drawn with this label on the open screen. */
    void clickText(String label) {
        // A frame is rendered first so `lastGui` holds the texts now on screen; keeping the last
        // match picks the later of two texts with the same label, and a missing label throws.
        mc.renderFrame(0);
        GuiGraphics.Text text = mc.lastGui.texts.stream().filter(t -> t.text().equals(label)).reduce((a, b) -> b).orElseThrow();
        mc.click(text.x() + 1, text.y() + 1, 0);
        LandenoBoot.tick(server, 1);
    }

    /** Clicks a slot of the open menu. */
    void clickSlot(int index) {
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) mc.screen;
        var slot = screen.getMenu().slots.get(index);
        // Adding 8 to the slot's corner hits the middle of its 16-pixel square.
        mc.click(screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8, 0);
        LandenoBoot.tick(server, 1);
    }

    /** A redstone link transmitter on a frequency pair, at a place (on the same vehicle, for one that moves). */
    final class Transmitter implements IRedstoneLinkable {
        final Couple<Frequency> key;
        final BlockPos at;
        int strength;

        Transmitter(Item first, Item last, BlockPos at) {
            this.at = at;
            key = Couple.create(Frequency.of(new ItemStack(first)), Frequency.of(new ItemStack(last)));
            // The transmitter joins the network as soon as it is made; it is never removed, since
            // `isAlive` stays true.
            Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, this);
        }

        void send(int power) {
            strength = power;
            // Changing the strength does nothing until the network is updated, which pushes it to
            // every receiver on the same pair.
            Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(level, this);
        }

        @Override public int getTransmittedStrength() { return strength; }
        @Override public void setReceivedStrength(int power) { }
        /**
         * It never listens, so it only sends and ignores what it would receive.
         */
        @Override public boolean isListening() { return false; }
        @Override public boolean isAlive() { return true; }
        @Override public Couple<Frequency> getNetworkKey() { return key; }
        @Override public BlockPos getLocation() { return at; }
    }

    /** Places a groomer on stone at (0, 64, 0) from the west, then opens its menu with an empty hand. */
    PistenraupeBlockEntity placeAndOpenGroomer() {
        // Stone at y 63 gives the groomer something to stand on at (0, 64, 0).
        level.setBlock(new BlockPos(0, 63, 0), Blocks.STONE.defaultBlockState(), 3);
        hold(new ItemStack(ModBlocks.PISTENRAUPE.get()));
        // The eye is three blocks west of the block, looking at the stone's top centre, so the
        // groomer is placed facing the player, west.
        use(new Vec3(-2.5, 65.5, 0.5), new Vec3(0.5, 64.0, 0.5));
        hold(ItemStack.EMPTY);
        // The second use, with an empty hand, aims at x 0.0, the placed block's west face, and
        // opens its menu.
        use(new Vec3(-2.5, 65.5, 0.5), new Vec3(0.0, 64.5, 0.5));
        return (PistenraupeBlockEntity) level.getBlockEntity(new BlockPos(0, 64, 0));
    }

    @Test
    void f1GroomerFacesThePlacerAndItsStyleTabSetsBladeAndModel() {
        PistenraupeBlockEntity groomer = placeAndOpenGroomer();
        assertEquals(Direction.WEST, groomer.getBlockState().getValue(PistenraupeBlock.FACING));
        PistenraupeScreen screen = assertInstanceOf(PistenraupeScreen.class, mc.screen);
        assertInstanceOf(PistenraupeMenu.class, player.containerMenu);

        clickText("Vehicle"); // the tab: its page hides the frequency slots
        // On the vehicle page none of the first eight menu slots, the frequency slots, is active.
        assertTrue(screen.getMenu().slots.stream().limit(8).noneMatch(s -> s.isActive()));
        clickText("Vehicle"); // the style button on that page
        assertSame(PistenraupeStyle.VEHICLE, groomer.getStyle());
        assertSame(PistenraupeVariant.SMALL.profile(PistenraupeStyle.VEHICLE), groomer.profile());
        assertSame(PistenraupeStyle.VEHICLE, screen.getMenu().getStyle());
        // The small vehicle-style model is fetched once; one more render frame must draw it
        // exactly once more.
        SuperByteBuffer vehicleModel = CachedBuffers.partial(ModPartials.PISTENRAUPE_SMALL_OLD.base(), groomer.getBlockState());
        int drawn = vehicleModel.renderCount;
        mc.renderFrame(0);
        assertEquals(drawn + 1, vehicleModel.renderCount);
    }

    @Test
    void f2FrequencySlotsJoinTheLinksThatTurnTiltAndLiftTheBlade() {
        // Redstone goes into hotbar slot 3 and a diamond into slot 4, to be copied into ghost
        // slots.
        player.getInventory().setItem(3, new ItemStack(Items.REDSTONE, 5));
        player.getInventory().setItem(4, new ItemStack(Items.DIAMOND));
        PistenraupeBlockEntity groomer = placeAndOpenGroomer();
        // The menu lists the ghost slots, then the 27 main inventory slots, then the hotbar, so
        // this is the menu index of hotbar slot 3.
        int hotbar = PistenraupeMenu.GHOST_SLOTS + 27 + 3;
        // Ghost slot = channel * 2 + lane: RIGHT is (redstone, diamond), UP is (diamond, redstone).
        clickSlot(hotbar);
        clickSlot(6);
        clickSlot(1);
        clickSlot(hotbar);
        clickSlot(hotbar + 1);
        clickSlot(7);
        clickSlot(0);
        clickSlot(hotbar + 1);
        // Ghost slots copy the item without taking it, so the redstone stack still holds 5.
        assertEquals(5, player.getInventory().getItem(3).getCount());
        assertSame(Items.DIAMOND, groomer.getLinks().getFrequency(PistenraupeLinkBehaviour.UP, true).getItem());

        // Both transmitters use the pairs the slots were set to: RIGHT and UP, at full power.
        Transmitter right = new Transmitter(Items.REDSTONE, Items.DIAMOND, BlockPos.ZERO);
        Transmitter up = new Transmitter(Items.DIAMOND, Items.REDSTONE, BlockPos.ZERO);
        right.send(15);
        up.send(15);
        // 25 ticks are enough for both axes to reach their limits.
        LandenoBoot.tick(server, 25);
        assertEquals(PistenraupeBlockEntity.MAX_ANGLE, groomer.getBladeAngle());
        assertEquals(PistenraupeBlockEntity.MAX_PITCH, groomer.getBladePitch());
        // At the top pitch the blade is lifted by 0.08 blocks.
        assertEquals(0.08f, PistenraupeBlockEntity.liftFor(groomer.getBladePitch()), 1e-6);

        // An empty hand clears UP's first slot: that channel hears nothing any more.
        clickSlot(0);
        assertTrue(groomer.getLinks().getFrequency(PistenraupeLinkBehaviour.UP, true).isEmpty());
        // Clearing UP's slot leaves UP with no power, while RIGHT still hears its 15.
        assertEquals(0, groomer.getLinks().power(PistenraupeLinkBehaviour.UP));
        assertEquals(15, groomer.getLinks().power(PistenraupeLinkBehaviour.RIGHT));
    }

    /** Stone from x -6 to 16 and z -5 to 5 under y 64; snow layers on it where asked. */
    void ground(int snowFromX, int snowToX, int layers) {
        // Snow goes on only in the strip where z is between -2 and 2, so z plus and minus 3 stay
        // clear for spilled snow.
        for (int x = -6; x <= 16; x++) {
            for (int z = -5; z <= 5; z++) {
                level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
                if (x >= snowFromX && x <= snowToX && Math.abs(z) <= 2)
                    level.setBlock(new BlockPos(x, 64, z), Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, layers), 3);
            }
        }
    }

    int layersAt(int x, int z) {
        // Counts layers through `GroomedSnow.layers`, so plain and groomed snow are read alike.
        return GroomedSnow.layers(level.getBlockState(new BlockPos(x, 64, z)));
    }

    /** Makes a body of the block at pos (a vehicle carrying it) and returns it. */
    ServerSubLevel body(BlockPos pos) {
        // The single block at pos becomes the only block of a new body; afterwards its block
        // entity sits in the body's plot, not at pos.
        return SubLevelAssemblyHelper.assembleBlocks(level, pos, List.of(pos), null);
    }

    /** Moves the body by (dx, 0, dz) before each of the given server ticks. */
    void drive(ServerSubLevel body, double dx, double dz, int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Each step keeps the orientation and moves the position only, so the body slides
            // without turning.
            Vector3d at = new Vector3d(body.logicalPose().position()).add(dx, 0, dz);
            RigidBodyHandle.of(body).teleport(at, body.logicalPose().orientation());
            LandenoBoot.tick(server, 1);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends BlockEntity> T on(ServerSubLevel body) {
        // The one-block bodies made here put their block at the plot's centre, where its block
        // entity is found.
        return (T) level.getBlockEntity(body.getPlot().getCenterBlock());
    }

    @SuppressWarnings("unchecked")
    <T extends BlockEntity> T put(BlockPos pos, BlockState state) {
        level.setBlock(pos, state, 3);
        return (T) level.getBlockEntity(pos);
    }

    /** Changes saved values of a block entity, as loading a world holding them would. */
    void reload(SmartBlockEntity be, Consumer<CompoundTag> edit) {
        // The tag is saved, changed and loaded back, then sent to the client, so both sides hold
        // the edited values.
        CompoundTag tag = be.saveWithoutMetadata(level.registryAccess());
        edit.accept(tag);
        be.loadWithComponents(tag, level.registryAccess());
        be.sendData();
    }

    static void tune(PistenraupeLinkBehaviour links, int channel, Item item) {
        // Both lanes get the same item, so a transmitter whose two frequencies are that item
        // reaches the channel.
        links.setFrequency(channel, true, new ItemStack(item));
        links.setFrequency(channel, false, new ItemStack(item));
    }

    @Test
    void f3GroomerOnAMovingBodyScrapesSpillsWhenFullAndDropsWhenReversing() {
        // Four layers of snow from x 2 to 9: each column of five blocks across the strip holds 20
        // layers.
        ground(2, 9, 4);
        BlockPos at = new BlockPos(0, 64, 0);
        level.setBlock(at, ModBlocks.PISTENRAUPE.get().defaultBlockState().setValue(PistenraupeBlock.FACING, Direction.EAST), 3);
        ServerSubLevel body = body(at);
        PistenraupeBlockEntity groomer = on(body);
        int capacity = groomer.profile().maxSnow();
        // The small groomer holds 30 layers, one and a half columns of this snow.
        assertEquals(30, capacity);

        // Standing still for 5 ticks picks up nothing.
        drive(body, 0, 0, 5);
        assertEquals(0, groomer.getSnow());
        assertEquals(4, layersAt(2, 0));

        // Twenty steps of 0.2 carry it 4 blocks east, over columns x 2 and 3 with 40 layers, so it
        // fills to 30 and spills the rest; x 7 is not reached yet.
        drive(body, 0.2, 0, 20);
        assertEquals(capacity, groomer.getSnow());
        assertEquals(0, layersAt(2, 0));
        assertEquals(0, layersAt(3, -2));
        assertEquals(4, layersAt(7, 0));
        // Full: the layers it drives over go out over both wing ends in turn.
        int left = 0, right = 0;
        for (int x = -6; x <= 16; x++) {
            left += layersAt(x, -3);
            right += layersAt(x, 3);
        }
        // The spilled layers alternate between the two wings, so the sides at z -3 and 3 differ by
        // at most one.
        assertTrue(left > 0 && right > 0 && Math.abs(left - right) <= 1, left + " / " + right);

        int snowBefore = 0;
        for (int x = -6; x <= 16; x++) for (int z = -5; z <= 5; z++) snowBefore += layersAt(x, z);
        // One tick of reversing sets 2 layers down: the blade loses 2 and the ground gains 2.
        drive(body, -0.2, 0, 1);
        assertEquals(capacity - 2, groomer.getSnow());
        int snowAfter = 0;
        for (int x = -6; x <= 16; x++) for (int z = -5; z <= 5; z++) snowAfter += layersAt(x, z);
        assertEquals(snowBefore + 2, snowAfter);
    }

    @Test
    void f4TillerChannelsLiftItAndToggleTheRollerThatGroomsAlongTheTravel() {
        player.getInventory().setItem(3, new ItemStack(Items.REDSTONE));
        level.setBlock(new BlockPos(0, 63, 0), Blocks.STONE.defaultBlockState(), 3);
        hold(new ItemStack(ModBlocks.HECKFRAESE.get()));
        // Standing east of it and looking west: the roller faces the placer, to the east.
        use(new Vec3(3.5, 65.5, 0.5), new Vec3(0.5, 64.0, 0.5));
        hold(ItemStack.EMPTY);
        // The second use aims at x 1.0, the east face, and opens the menu.
        use(new Vec3(3.5, 65.5, 0.5), new Vec3(1.0, 64.5, 0.5));
        assertInstanceOf(HeckfraeseScreen.class, mc.screen);
        // The tiller's menu has 6 ghost slots before the 27 main slots, so this is hotbar slot 3
        // again.
        int hotbar = 6 + 27 + 3;
        // Redstone in both lanes of LIFT_UP (row 0) and of ROLLER (row 2).
        clickSlot(hotbar);
        for (int slot : new int[] {0, 1, 4, 5}) clickSlot(slot);
        clickSlot(hotbar);
        mc.pressKey(GLFW.GLFW_KEY_ESCAPE);
        BlockPos at = new BlockPos(0, 64, 0);
        assertEquals(Direction.EAST, level.getBlockState(at).getValue(HeckfraeseBlock.FACING));

        ServerSubLevel body = body(at);
        ground(-6, 16, 3);
        HeckfraeseBlockEntity tiller = on(body);
        // The transmitter sits above the tiller's plot position, on the same body.
        Transmitter redstone = new Transmitter(Items.REDSTONE, Items.REDSTONE, tiller.getBlockPos().above());
        // One tick passes before sending, then 12 ticks at full power raise the tiller to its top
        // and turn the roller on.
        LandenoBoot.tick(server, 1);
        redstone.send(15);
        LandenoBoot.tick(server, 12);
        assertEquals(HeckfraeseBlockEntity.MAX_LIFT, tiller.getLift());
        assertTrue(tiller.isRollerOn());
        // Taking the power away leaves the roller on, since a press toggles it.
        redstone.send(0);
        // Rolling west, away from the roller: the snow it passes over is groomed along X.
        drive(body, -0.25, 0, 20);
        // The snow it passed over turns groomed along X and keeps its 3 layers; at x 2, east of
        // the start, the snow stays plain.
        BlockState groomed = level.getBlockState(new BlockPos(-2, 64, 2));
        assertSame(ModBlocks.GROOMED_SNOW.get(), groomed.getBlock());
        assertEquals(Direction.Axis.X, groomed.getValue(GroomedSnowLayerBlock.AXIS));
        assertEquals(3, groomed.getValue(SnowLayerBlock.LAYERS));
        assertSame(Blocks.SNOW, level.getBlockState(new BlockPos(2, 64, 0)).getBlock());

        // The client's copy also has the roller on, turns it between partial ticks 0 and 1, and
        // makes snowflake particles.
        HeckfraeseBlockEntity client = (HeckfraeseBlockEntity) mc.level.getBlockEntity(tiller.getBlockPos());
        assertTrue(client.isRollerOn());
        assertTrue(client.smoothedRollerAngle(0) != client.smoothedRollerAngle(1));
        assertTrue(mc.level.addedParticles.contains(ParticleTypes.SNOWFLAKE));
    }

    /**
     * The snowfall mixin's handler as the mixin puts it into ServerLevel (mixins are not applied
     * here): its own bytecode, copied into a static method whose first argument is the level.
     */
    static boolean snowfall(ServerLevel level, BlockPos pos) throws Exception {
        // The handler is built once and cached in `snowfallHandler` for later calls.
        if (snowfallHandler == null) {
            byte[] bytes;
            try (InputStream in = ServerLevelSnowfallMixin.class.getResourceAsStream("ServerLevelSnowfallMixin.class")) {
                bytes = in.readAllBytes();
            }
            bytes[6] = 0; // read as Java 17 classes: the ASM here predates 21, and the handler uses nothing newer
            bytes[7] = Opcodes.V17;
            ClassNode mixin = new ClassNode();
            new ClassReader(bytes).accept(mixin, ClassReader.SKIP_FRAMES);
            // The handler method is found by name, made public and static, and given a descriptor
            // with `ServerLevel` as first argument; the level thus takes slot 0, where the body
            // reads the mixin's own receiver.
            MethodNode handler = mixin.methods.stream().filter(m -> m.name.equals("landeno$snowfallOnGroomedSnow")).findFirst().orElseThrow();
            handler.access = Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC;
            handler.desc = "(Lnet/minecraft/server/level/ServerLevel;" + handler.desc.substring(1);
            // The local variable table is dropped because it still describes slot 0 as the mixin
            // instance.
            handler.localVariables = null;
            ClassNode applied = new ClassNode();
            // The new class lives in this test's package, which `Lookup.defineClass` requires of a
            // class defined through this lookup.
            applied.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, "net/landeno/grooming/AppliedSnowfallMixin", null, "java/lang/Object", null);
            applied.methods.add(handler);
            // Frames skipped while reading are computed afresh when writing, to match the changed
            // method.
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
            applied.accept(writer);
            snowfallHandler = MethodHandles.lookup().defineClass(writer.toByteArray())
                    .getMethod(handler.name, ServerLevel.class, BlockPos.class, CallbackInfo.class);
        }
        // A cancellable callback info; the result tells whether the handler cancelled the game's
        // own precipitation step.
        CallbackInfo callback = new CallbackInfo("tickPrecipitation", true);
        snowfallHandler.invoke(null, level, pos, callback);
        return callback.isCancelled();
    }

    static Method snowfallHandler;

    @Test
    void f5GroomedSnowKeepsAndTurnsItsAxisPicksAsSnowAndGrowsInSnowfall() throws Exception {
        ground(0, 0, 1);
        BlockPos layerPos = new BlockPos(0, 64, 3), blockPos = new BlockPos(0, 64, -3);
        BlockState layer = ModBlocks.GROOMED_SNOW.get().defaultBlockState().setValue(SnowLayerBlock.LAYERS, 3)
                .setValue(GroomedSnowLayerBlock.AXIS, Direction.Axis.X);
        BlockState block = ModBlocks.GROOMED_SNOW_BLOCK.get().defaultBlockState().setValue(GroomedSnowBlock.AXIS, Direction.Axis.X);
        level.setBlock(layerPos, layer, 3);
        level.setBlock(blockPos, block, 3);
        // Stone east of the layer sends it a neighbour update; two ticks later the layer's state
        // is the same object on server and client.
        level.setBlock(layerPos.east(), Blocks.STONE.defaultBlockState(), 3);
        LandenoBoot.tick(server, 2);
        assertSame(layer, level.getBlockState(layerPos));
        assertSame(layer, mc.level.getBlockState(layerPos));
        // An X axis turned a quarter turn becomes Z, and a half turn leaves it X.
        assertEquals(Direction.Axis.Z, block.rotate(Rotation.COUNTERCLOCKWISE_90).getValue(GroomedSnowBlock.AXIS));
        assertEquals(Direction.Axis.X, block.rotate(Rotation.CLOCKWISE_180).getValue(GroomedSnowBlock.AXIS));

        // Middle click in creative on each.
        player.setGameMode(GameType.CREATIVE);
        // The first target is the layer at z 3, the second the full block at z -3; the test
        // expects snow for the layer and a snow block for the full block.
        for (Vec3 target : List.of(new Vec3(0.5, 64.2, 3.5), new Vec3(0.5, 64.5, -2.5))) {
            look(target.add(-3, 1.3, 0), target);
            LandenoBoot.tick(server, 1);
            mc.mouseButton(GLFW.GLFW_MOUSE_BUTTON_MIDDLE, GLFW.GLFW_PRESS);
            mc.mouseButton(GLFW.GLFW_MOUSE_BUTTON_MIDDLE, GLFW.GLFW_RELEASE);
            LandenoBoot.tick(server, 1);
            assertSame(target.z > 0 ? Items.SNOW : Items.SNOW_BLOCK, player.getMainHandItem().getItem());
        }

        // Snowfall (the mixin) on groomed snow topping a column: only while it snows, one layer more, as plain snow.
        level.getGameRules().setInt(GameRules.RULE_SNOW_ACCUMULATION_HEIGHT, 4);
        assertTrue(snowfall(level, layerPos));
        assertSame(layer, level.getBlockState(layerPos));
        level.setRaining(true);
        // While it rains a 3-layer groomed layer becomes plain snow of 4 layers.
        assertTrue(snowfall(level, layerPos));
        assertSame(Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 4), level.getBlockState(layerPos));
        // Plain snow is left to the game's own snowfall.
        assertFalse(snowfall(level, layerPos));
        assertEquals(4, level.getBlockState(layerPos).getValue(SnowLayerBlock.LAYERS));
    }

    @Test
    void f6RenderersDrawTheBladeWhereItsShapeIsTheRollerAboutItsAxleAndThePile() {
        level.setBlock(new BlockPos(0, 63, 0), Blocks.STONE.defaultBlockState(), 3);
        BlockPos at = new BlockPos(0, 64, 0), tillerAt = new BlockPos(0, 64, -3);
        // A second-style groomer facing south, loaded with angle -12, pitch 9 and 60 layers of
        // snow.
        reload(put(at, ModBlocks.PISTENRAUPE_V2.get().defaultBlockState().setValue(PistenraupeBlock.FACING, Direction.SOUTH)), tag -> {
            tag.putFloat("BladeAngle", -12f);
            tag.putFloat("BladePitch", 9f);
            tag.putInt("Snow", 60);
        });
        // A tiller facing north with the roller on and lifted by 0.1.
        reload(put(tillerAt, ModBlocks.HECKFRAESE.get().defaultBlockState().setValue(HeckfraeseBlock.FACING, Direction.NORTH)), tag -> {
            tag.putBoolean("RollerOn", true);
            tag.putFloat("Lift", 0.1f);
        });
        // The camera is south of both blocks, looking north at them.
        look(new Vec3(0.5, 66.5, 6.5), new Vec3(0.5, 64.5, -1));
        LandenoBoot.tick(server, 20);
        PistenraupeBlockEntity client = (PistenraupeBlockEntity) mc.level.getBlockEntity(at);
        ModPartials.PistenraupeModels models = ModPartials.pistenraupe(PistenraupeVariant.LARGE, PistenraupeStyle.PISTENRAUPE);
        SuperByteBuffer base = CachedBuffers.partial(models.base(), client.getBlockState());
        SuperByteBuffer shaft = CachedBuffers.partial(models.shaft(), client.getBlockState());
        SuperByteBuffer extra = CachedBuffers.partial(models.extra(), client.getBlockState());
        // Over 60 frames each of the three model parts is drawn once per frame.
        int[] drawn = {base.renderCount, shaft.renderCount, extra.renderCount};
        for (int frame = 0; frame < 60; frame++) mc.renderFrame(0.5f);
        assertArrayEquals(new int[] {drawn[0] + 60, drawn[1] + 60, drawn[2] + 60},
                new int[] {base.renderCount, shaft.renderCount, extra.renderCount});

        // Block origin as each part sees it: the blade's pose is the shape's blade transform.
        PistenraupeBladeProfile profile = client.profile();
        // The base pose times the inverse of the blade transform at rest gives the block origin;
        // the shaft's pose under the loaded angle, pitch and lift must give the same origin to
        // within 1e-3.
        Matrix4f origin = new Matrix4f(base.lastPose)
                .mul(PistenraupeBladeGeometry.bladeTransform(Direction.SOUTH, 0, 0, 0, profile.pivotY()).invert());
        Matrix4f bladeOrigin = new Matrix4f(shaft.lastPose).mul(PistenraupeBladeGeometry.bladeTransform(Direction.SOUTH,
                -12f, 9f, PistenraupeBlockEntity.liftFor(9f), profile.pivotY()).invert());
        assertTrue(origin.equals(bladeOrigin, 1e-3f), origin + " vs " + bladeOrigin);
        // The pile: in front of the blade, on the ground, no higher than the blade.
        List<BufferBuilder.Vertex> pile = mc.renderBuffers().bufferSource().vertices(RenderType.solid());
        assertTrue(pile.size() > 100);
        // Each pile vertex is mapped back into block space: it must lie past z 0.5, not below 0
        // and not above the blade height plus 0.01.
        Matrix4f toBlock = origin.invert();
        for (BufferBuilder.Vertex v : pile) {
            Vector3f local = toBlock.transformPosition(v.x, v.y, v.z, new Vector3f());
            assertTrue(local.z > 0.5f && local.y >= 0 && local.y <= profile.height() + 0.01f, local.toString());
        }

        HeckfraeseBlockEntity clientTiller = (HeckfraeseBlockEntity) mc.level.getBlockEntity(tillerAt);
        BlockState tillerState = clientTiller.getBlockState();
        Matrix4f chassis = CachedBuffers.partial(ModPartials.HECKFRAESE_BASE, tillerState).lastPose;
        Matrix4f segment = CachedBuffers.partial(ModPartials.HECKFRAESE_EXTRA1, tillerState).lastPose;
        Matrix4f roller = CachedBuffers.partial(ModPartials.HECKFRAESE_EXTRA2, tillerState).lastPose;
        // The segment's offset from the chassis is the lift: 0.1 up.
        Vector3f lift = new Matrix4f(chassis).invert().mul(segment).getTranslation(new Vector3f());
        assertEquals(0.1f, lift.y, 1e-4);
        // The roller's pose relative to the segment must leave the axle point where it is, so it
        // only turns about the axle.
        Matrix4f spin = new Matrix4f(segment).invert().mul(roller);
        Vector3f axle = spin.transformPosition(0, (float) HeckfraeseBlockEntity.ROLLER_Y, (float) HeckfraeseBlockEntity.ROLLER_Z, new Vector3f());
        assertTrue(axle.equals(new Vector3f(0, (float) HeckfraeseBlockEntity.ROLLER_Y, (float) HeckfraeseBlockEntity.ROLLER_Z), 1e-4f));
        // For a turn about X, m11 is the cosine and m12 the sine, so atan2 gives the angle; it
        // must match the negated smoothed angle at partial tick 0.5.
        float turned = (float) Math.toDegrees(Math.atan2(spin.m12(), spin.m11()));
        assertEquals(Mth.wrapDegrees(-clientTiller.smoothedRollerAngle(0.5f)), Mth.wrapDegrees(turned), 1e-2);
    }

    @Test
    void g1TheSkiIsInTheTabAndHasNoUseOfItsOwn() {
        // The ski is found in the mod's creative tab and must be the registered ski item.
        ItemStack listed = AllCreativeModeTabs.LANDENO_TAB.get().getDisplayItems().stream()
                .filter(stack -> stack.getItem() instanceof SkiItem).findFirst().orElseThrow();
        assertSame(ModItems.SKI.get(), listed.getItem());
        hold(listed.copy());
        level.setBlock(new BlockPos(0, 63, 0), Blocks.STONE.defaultBlockState(), 3);
        // Using it on stone places nothing and leaves one ski in the hand.
        use(new Vec3(-2.5, 65.5, 0.5), new Vec3(0.5, 64.0, 0.5));
        assertSame(ModItems.SKI.get(), player.getMainHandItem().getItem());
        assertEquals(1, player.getMainHandItem().getCount());
        assertTrue(level.getBlockState(new BlockPos(0, 64, 0)).isAir());
    }

    /** The rules the jobs rest on. */
    @Nested
    class Rules {
        final BlockPos at = new BlockPos(0, 64, 0);

        @Test
        void bladeAxesNetOpposingChannelsCatchAtCentreSnapSmallOffsetsAndStopAtTheirLimits() {
            PistenraupeBlockEntity groomer = put(at, ModBlocks.PISTENRAUPE.get().defaultBlockState());
            // RIGHT hears redstone, LEFT hears sticks and DOWN hears diamonds.
            tune(groomer.getLinks(), PistenraupeLinkBehaviour.RIGHT, Items.REDSTONE);
            tune(groomer.getLinks(), PistenraupeLinkBehaviour.LEFT, Items.STICK);
            tune(groomer.getLinks(), PistenraupeLinkBehaviour.DOWN, Items.DIAMOND);
            Transmitter right = new Transmitter(Items.REDSTONE, Items.REDSTONE, at);
            Transmitter left = new Transmitter(Items.STICK, Items.STICK, at);
            LandenoBoot.tick(server, 1);
            // With 15 against 5 the net 10 turns the blade 1 degree a tick, so after 4 ticks the
            // angle is 4.
            right.send(15);
            left.send(5);
            LandenoBoot.tick(server, 4);
            assertEquals(4f, groomer.getBladeAngle(), 1e-4);
            right.send(0);
            left.send(15);
            LandenoBoot.tick(server, 2); // 4 -> 2.5 -> 1.0, within 1.2 of centre: caught there
            assertEquals(0f, groomer.getBladeAngle());
            // Having caught at centre the blade stays there for 5 more ticks against full LEFT
            // power; on the next tick it moves on by 1.5.
            LandenoBoot.tick(server, 5);
            assertEquals(0f, groomer.getBladeAngle());
            LandenoBoot.tick(server, 1);
            assertEquals(-1.5f, groomer.getBladeAngle(), 1e-4);
            left.send(0);
            LandenoBoot.tick(server, 1);
            // With no power an offset of -1.5 snaps back to 0.
            assertEquals(0f, groomer.getBladeAngle());
            right.send(15);
            LandenoBoot.tick(server, 2);
            right.send(0);
            LandenoBoot.tick(server, 3);
            // Two ticks of full RIGHT reach 3, which stays after the power goes: that offset is
            // too large to snap.
            assertEquals(3f, groomer.getBladeAngle(), 1e-4);

            // Full DOWN power for 10 ticks takes the pitch to its minimum, and the blade counts as
            // lowered.
            new Transmitter(Items.DIAMOND, Items.DIAMOND, at).send(15);
            LandenoBoot.tick(server, 10);
            assertEquals(PistenraupeBlockEntity.MIN_PITCH, groomer.getBladePitch());
            assertTrue(groomer.isBladeLowered());
        }

        @Test
        void aRaisedBladeAndSidewaysTravelMoveNoSnowAndATurnedBladeCastsOffItsTrailingWing() {
            ground(2, 16, 2);
            put(at, ModBlocks.PISTENRAUPE_V2.get().defaultBlockState().setValue(PistenraupeBlock.FACING, Direction.EAST));
            ServerSubLevel body = body(at);
            PistenraupeBlockEntity groomer = on(body);
            // A pitch of 4 raises the blade, so 2 blocks of forward travel take up no snow.
            reload(groomer, tag -> tag.putFloat("BladePitch", 4f));
            drive(body, 0.2, 0, 10);
            assertEquals(0, groomer.getSnow());
            reload(groomer, tag -> {
                tag.putFloat("BladePitch", 0f);
                tag.putFloat("BladeAngle", 15f);
            });
            // With the blade down and turned 15 degrees, travel along Z alone still takes up
            // nothing.
            drive(body, 0, 0.15, 5);
            assertEquals(0, groomer.getSnow());
            // Driving east again collects snow, and what is cast off lands only on the positive-z
            // side.
            drive(body, 0.2, 0, 20);
            assertTrue(groomer.getSnow() > 0);
            int right = 0, left = 0;
            for (int x = -6; x <= 16; x++) {
                for (int z = 3; z <= 5; z++) {
                    right += layersAt(x, z);
                    left += layersAt(x, -z);
                }
            }
            assertTrue(right > 2, "cast " + right);
            assertEquals(0, left);
        }

        @Test
        void loadedValuesAreClampedUnknownStylesRefusedAndAFarPlayerChangesNothing() {
            PistenraupeBlockEntity groomer = put(at, ModBlocks.PISTENRAUPE_V2.get().defaultBlockState());
            // Out-of-range values are written into the saved tag and the style is removed.
            reload(groomer, tag -> {
                tag.putFloat("BladeAngle", 90f);
                tag.putFloat("BladePitch", -50f);
                tag.putInt("Snow", 999);
                tag.remove("Style");
            });
            // On load the angle is capped at its maximum and the pitch at its minimum; snow is
            // capped at 120, and the missing style becomes the default.
            assertEquals(PistenraupeBlockEntity.MAX_ANGLE, groomer.getBladeAngle());
            assertEquals(PistenraupeBlockEntity.MIN_PITCH, groomer.getBladePitch());
            assertEquals(120, groomer.getSnow());
            assertSame(PistenraupeStyle.PISTENRAUPE, groomer.getStyle());
            assertSame(PistenraupeStyle.VEHICLE, PistenraupeStyle.byId(-1));

            // Three blocks away, a button id one past the last style is refused.
            player.moveTo(0.5, 64, 3.5, 0, 0);
            PistenraupeMenu menu = new PistenraupeMenu(7, player.getInventory(), at);
            assertFalse(menu.clickMenuButton(player, PistenraupeStyle.values().length));
            // Twelve blocks away, even a valid style button is refused, and a slot click does not
            // set UP's frequency.
            player.moveTo(0.5, 64, 12.5, 0, 0);
            assertFalse(menu.clickMenuButton(player, PistenraupeStyle.VEHICLE.id()));
            menu.setCarried(new ItemStack(Items.STICK));
            menu.clicked(0, 0, ClickType.PICKUP, player);
            assertSame(PistenraupeStyle.PISTENRAUPE, groomer.getStyle());
            assertTrue(groomer.getLinks().getFrequency(PistenraupeLinkBehaviour.UP, true).isEmpty());
        }

        @Test
        void theShapeFollowsFacingTurnAndTiltInTwoDegreeStepsAndCapacityTheBladeHeight() {
            for (PistenraupeVariant variant : PistenraupeVariant.values()) {
                for (PistenraupeStyle style : PistenraupeStyle.values()) {
                    PistenraupeBladeProfile profile = variant.profile(style);
                    // Every small profile holds 30 and every other one 120; at capacity the pile
                    // is blade-high within 0.01, and at ten times capacity exactly that high.
                    assertEquals(variant == PistenraupeVariant.SMALL ? 30 : 120, profile.maxSnow());
                    assertEquals(profile.height(), PistenraupeBladeGeometry.pileHeight(profile, profile.maxSnow()), 0.01);
                    assertEquals(profile.height(), PistenraupeBladeGeometry.pileHeight(profile, 10 * profile.maxSnow()));
                }
            }
            PistenraupeBlockEntity groomer = put(at, ModBlocks.PISTENRAUPE_V2.get().defaultBlockState().setValue(PistenraupeBlock.FACING, Direction.EAST));
            // An angle of 7.2 yields the same shape as 8 degrees, the cached shape itself.
            reload(groomer, tag -> tag.putFloat("BladeAngle", 7.2f));
            PistenraupeBladeProfile profile = groomer.profile();
            VoxelShape shape = level.getBlockState(at).getShape(level, at);
            assertSame(PistenraupeBladeGeometry.shape(profile, Direction.EAST, 8f, 0f), shape);
            AABB east = shape.bounds();
            AABB south = PistenraupeBladeGeometry.shape(profile, Direction.SOUTH, 8f, 0f).bounds();
            // A quarter turn of the facing maps one onto the other.
            assertEquals(south.maxZ, east.maxX, 1e-6);
            assertEquals(south.minX, 1 - east.maxZ, 1e-6);
            assertEquals(south.maxX, 1 - east.minZ, 1e-6);
            assertEquals(profile.topY(), south.maxY, 1e-6);
            // A pitch of 20 lifts the top of the shape more than 0.1 above the rest height.
            assertTrue(PistenraupeBladeGeometry.shape(profile, Direction.SOUTH, 0f, 20f).bounds().maxY > profile.topY() + 0.1);
        }

        @Test
        void theTillerReachesTheSnowOnlyLoweredAndRestripesOnlyOnADecisiveHeading() {
            // Snow blocks as ground at y 63, under a tiller facing east.
            for (int x = -6; x <= 6; x++)
                for (int z = -5; z <= 5; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.SNOW_BLOCK.defaultBlockState(), 3);
            put(at, ModBlocks.HECKFRAESE.get().defaultBlockState().setValue(HeckfraeseBlock.FACING, Direction.EAST));
            ServerSubLevel body = body(at);
            HeckfraeseBlockEntity tiller = on(body);
            reload(tiller, tag -> {
                tag.putBoolean("RollerOn", true);
                tag.putFloat("Lift", HeckfraeseBlockEntity.MAX_LIFT);
            });
            // Fully raised, the tiller leaves the block under its roller, one block east, as plain
            // snow.
            LandenoBoot.tick(server, 12);
            BlockPos under = new BlockPos(1, 63, 0), centre = new BlockPos(0, 63, 0);
            assertSame(Blocks.SNOW_BLOCK, level.getBlockState(under).getBlock());
            // Lowered, one tick grooms that block along X.
            reload(tiller, tag -> tag.putFloat("Lift", HeckfraeseBlockEntity.MIN_LIFT));
            LandenoBoot.tick(server, 1);
            assertEquals(Direction.Axis.X, level.getBlockState(under).getValue(GroomedSnowBlock.AXIS));
            // Turned 50 degrees the heading is not yet decisively along Z; at 60 it is.
            turn(body, 50);
            assertEquals(Direction.Axis.X, level.getBlockState(centre).getValue(GroomedSnowBlock.AXIS));
            turn(body, 60);
            assertEquals(Direction.Axis.Z, level.getBlockState(centre).getValue(GroomedSnowBlock.AXIS));
        }

        void turn(ServerSubLevel body, double degrees) {
            // Turns the body about Y to the given angle in place, then ticks twice.
            RigidBodyHandle.of(body).teleport(body.logicalPose().position(), new Quaterniond().rotateY(Math.toRadians(degrees)));
            LandenoBoot.tick(server, 2);
        }

        @Test
        void theRollerTogglesOnOddPressesAndGroomsOnceSpunUp() {
            ground(-6, 6, 2);
            HeckfraeseBlockEntity tiller = put(at, ModBlocks.HECKFRAESE.get().defaultBlockState().setValue(HeckfraeseBlock.FACING, Direction.EAST));
            tune(tiller.getLinks(), HeckfraeseBlockEntity.ROLLER, Items.REDSTONE);
            Transmitter roller = new Transmitter(Items.REDSTONE, Items.REDSTONE, at);
            LandenoBoot.tick(server, 1);
            // Two presses and releases in the same tick give an even count, so the roller stays
            // off.
            for (int power : new int[] {15, 0, 15, 0}) roller.send(power);
            LandenoBoot.tick(server, 1);
            assertFalse(tiller.isRollerOn());
            roller.send(15);
            LandenoBoot.tick(server, 8);
            assertTrue(tiller.isRollerOn());
            // After one more press and 8 ticks the roller is on, but the snow is groomed only on
            // the following tick.
            assertSame(Blocks.SNOW, level.getBlockState(new BlockPos(1, 64, 0)).getBlock());
            LandenoBoot.tick(server, 1);
            assertSame(ModBlocks.GROOMED_SNOW.get(), level.getBlockState(new BlockPos(1, 64, 0)).getBlock());
        }

        @Test
        void snowfallGrowsGroomedSnowOnlyInTheColdAndBelowTheAccumulationLimit() throws Exception {
            level.setBlock(at.below(), Blocks.STONE.defaultBlockState(), 3);
            BlockState groomed = ModBlocks.GROOMED_SNOW.get().defaultBlockState().setValue(SnowLayerBlock.LAYERS, 3);
            level.setBlock(at, groomed, 3);
            level.setRaining(true);
            // With the limit equal to the 3 layers the handler cancels.
            level.getGameRules().setInt(GameRules.RULE_SNOW_ACCUMULATION_HEIGHT, 3);
            assertTrue(snowfall(level, at));
            level.getGameRules().setInt(GameRules.RULE_SNOW_ACCUMULATION_HEIGHT, 8);
            // In a biome made with 0.8 it cancels as well, and the groomed snow stays unchanged.
            level.setBiome(Holder.direct(new Biome(0.8f, true)));
            assertTrue(snowfall(level, at));
            assertSame(groomed, level.getBlockState(at));
        }
    }
}
