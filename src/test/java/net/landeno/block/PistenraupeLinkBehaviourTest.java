/*
 * Checks PistenraupeLinkBehaviour inside a minimal SmartBlockEntity host on a new server level,
 * with send-only fake links added to Create's redstone link network. Each test places a host and
 * ticks it once so the behaviour joins the network. It then tunes channels with setFrequency and
 * changes transmitter strengths through updateNetworkOf. Finally it reads power and consumePresses
 * per channel, and checks saving and loading and what happens after removal or unloading.
 */
package net.landeno.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler.Frequency;
import com.simibubi.create.foundation.block.IBE;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The groomer's link channels: which frequency pair each channel listens on, the strength it
 * reads, the presses it counts, and how changing, saving and unloading a channel affect that.
 */
class PistenraupeLinkBehaviourTest {

    /** A plain block entity carrying the behaviour, so only the behaviour's rules are at work. */
    static final class Host extends SmartBlockEntity {
        /**
         * Set when addBehaviours runs; every helper reaches the behaviour through this field.
         */
        PistenraupeLinkBehaviour links;

        Host(BlockPos pos, BlockState state) {
            super(HOST_TYPE, pos, state);
        }

        @Override
        public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
            links = new PistenraupeLinkBehaviour(this);
            behaviours.add(links);
        }
    }

    /**
     * Ties HOST_TYPE to the block, so placing the block creates a Host.
     */
    static final class HostBlock extends Block implements IBE<Host> {
        HostBlock() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        public Class<Host> getBlockEntityClass() {
            return Host.class;
        }

        @Override
        public BlockEntityType<? extends Host> getBlockEntityType() {
            return HOST_TYPE;
        }
    }

    static final BlockEntityType<Host> HOST_TYPE = new BlockEntityType<>(Host::new, Set.of(), null);
    static final HostBlock HOST_BLOCK = new HostBlock();

    /** A link that only sends, on a fixed pair of frequencies. */
    static final class Transmitter implements IRedstoneLinkable {
        /**
         * An ordered pair, first item then last. As the tests show, the same two items in the
         * other order form a different network.
         */
        final Couple<Frequency> key;
        final BlockPos pos;
        /**
         * Read through getTransmittedStrength whenever the network updates, so change it before
         * calling updateNetworkOf.
         */
        int strength;

        Transmitter(Item first, Item last, BlockPos pos) {
            this.key = Couple.create(Frequency.of(new ItemStack(first)), Frequency.of(new ItemStack(last)));
            this.pos = pos;
        }

        @Override public int getTransmittedStrength() { return strength; }
        /**
         * Never listens, so it only sends and receives nothing.
         */
        @Override public void setReceivedStrength(int power) { }
        @Override public boolean isListening() { return false; }
        /**
         * Always reports alive, so the network keeps it for the whole test.
         */
        @Override public boolean isAlive() { return true; }
        @Override public Couple<Frequency> getNetworkKey() { return key; }
        @Override public BlockPos getLocation() { return pos; }
    }

    @TempDir
    Path saveDir;

    private ServerLevel level;
    private final BlockPos pos = new BlockPos(0, 64, 0);

    @BeforeEach
    void setUp() {
        // Each test gets a new server and overworld in its own temporary folder.
        level = new MinecraftServer(saveDir).overworld();
    }

    private Host placeHost(BlockPos at) {
        level.setBlock(at, HOST_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        // The cast fails if the placed block did not create a Host.
        Host host = (Host) level.getBlockEntity(at);
        host.tick(); // first tick initializes the behaviour, which joins the link network
        return host;
    }

    private void tune(Host host, int channel, Item first, Item last) {
        // true sets the channel's first frequency and false its last, matching the Transmitter's
        // pair order.
        host.links.setFrequency(channel, true, new ItemStack(first));
        host.links.setFrequency(channel, false, new ItemStack(last));
    }

    private Transmitter transmitter(Item first, Item last, int strength) {
        // Placed three blocks east of the host. Every transmitter made here shares that spot.
        Transmitter t = new Transmitter(first, last, pos.east(3));
        t.strength = strength;
        // The host reads the new strength right after this call, so adding a transmitter already
        // delivers its signal.
        Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, t);
        return t;
    }

    private void send(Transmitter t, int strength) {
        t.strength = strength;
        Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(level, t);
    }

    @Test
    void eachChannelReadsTheStrongestSignalOnItsOwnOrderedPair() {
        Host host = placeHost(pos);
        tune(host, PistenraupeLinkBehaviour.UP, Items.REDSTONE, Items.DIAMOND);
        tune(host, PistenraupeLinkBehaviour.DOWN, Items.DIAMOND, Items.REDSTONE);
        // LEFT shares the first item with UP but differs in the second, so it is its own network.
        tune(host, PistenraupeLinkBehaviour.LEFT, Items.REDSTONE, Items.STICK);

        Transmitter weak = transmitter(Items.REDSTONE, Items.DIAMOND, 9);
        assertEquals(9, host.links.power(PistenraupeLinkBehaviour.UP));
        // The same two items in the other order, or another second item, are other networks.
        assertEquals(0, host.links.power(PistenraupeLinkBehaviour.DOWN));
        assertEquals(0, host.links.power(PistenraupeLinkBehaviour.LEFT));
        assertEquals(0, host.links.power(PistenraupeLinkBehaviour.RIGHT));

        // Two transmitters share UP's pair, and the channel reads the strongest: with 3 and 12 it
        // reads 12, and once 12 drops to 0 it reads 3.
        Transmitter strong = transmitter(Items.REDSTONE, Items.DIAMOND, 12);
        send(weak, 3);
        assertEquals(12, host.links.power(PistenraupeLinkBehaviour.UP));
        send(strong, 0);
        assertEquals(3, host.links.power(PistenraupeLinkBehaviour.UP));
    }

    @Test
    void onlyRisesFromZeroCountAsPressesAndConsumingKeepsThePower() {
        Host host = placeHost(pos);
        tune(host, PistenraupeLinkBehaviour.RIGHT, Items.STICK, Items.STRING);
        Transmitter button = transmitter(Items.STICK, Items.STRING, 0);

        // Trace: 0 to 5 is a press, 5 to 10 is not, 10 to 0 is a release, and 0 to 3 is a second
        // press, so two presses in all.
        send(button, 5);
        send(button, 10); // stronger while held: no new press
        send(button, 0);
        send(button, 3);

        assertEquals(2, host.links.consumePresses(PistenraupeLinkBehaviour.RIGHT));
        // Consuming resets the count to 0 but leaves the current power of 3. UP, never pressed,
        // has nothing to consume.
        assertEquals(0, host.links.consumePresses(PistenraupeLinkBehaviour.RIGHT));
        assertEquals(3, host.links.power(PistenraupeLinkBehaviour.RIGHT));
        assertEquals(0, host.links.consumePresses(PistenraupeLinkBehaviour.UP));
    }

    @Test
    void retuningMovesTheChannelToTheNewPairWithoutCountingAPress() {
        Host host = placeHost(pos);
        tune(host, PistenraupeLinkBehaviour.UP, Items.REDSTONE, Items.DIAMOND);
        Transmitter old = transmitter(Items.REDSTONE, Items.DIAMOND, 7);
        // Clears any press counted when the transmitter's 7 arrived, so the later check of 0
        // reflects only the retune.
        host.links.consumePresses(PistenraupeLinkBehaviour.UP);

        // The same item again (any count) changes nothing, so the power stays.
        host.links.setFrequency(PistenraupeLinkBehaviour.UP, true, new ItemStack(Items.REDSTONE, 5));
        assertEquals(7, host.links.power(PistenraupeLinkBehaviour.UP));

        // Already sending 4 on the new pair before the channel moves to it.
        Transmitter waiting = transmitter(Items.REDSTONE, Items.STICK, 4);
        host.links.setFrequency(PistenraupeLinkBehaviour.UP, false, new ItemStack(Items.STICK, 16));

        // After the retune the channel reads the new pair's 4 straight away. That rise from 7 to 4
        // is not counted as a press.
        assertEquals(4, host.links.power(PistenraupeLinkBehaviour.UP));
        assertEquals(0, host.links.consumePresses(PistenraupeLinkBehaviour.UP));
        ItemStack stored = host.links.getFrequency(PistenraupeLinkBehaviour.UP, false);
        assertSame(Items.STICK, stored.getItem());
        // Only the item is stored; the 16-stack is kept as a count of 1.
        assertEquals(1, stored.getCount());

        send(old, 15); // the old pair no longer reaches it
        assertEquals(4, host.links.power(PistenraupeLinkBehaviour.UP));
        send(waiting, 0);
        assertEquals(0, host.links.power(PistenraupeLinkBehaviour.UP));
    }

    @Test
    void savedFrequenciesComeBackAndTheLoadedCopyListensAgain() {
        Host host = placeHost(pos);
        tune(host, PistenraupeLinkBehaviour.LEFT, Items.DIAMOND, Items.IRON_INGOT);
        // Saves the host, removes it, then loads the tag into a new host two blocks south.
        CompoundTag saved = host.saveWithoutMetadata(level.registryAccess());
        level.removeBlock(pos, false);

        BlockPos elsewhere = pos.south(2);
        level.setBlock(elsewhere, HOST_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        Host loaded = (Host) level.getBlockEntity(elsewhere);
        loaded.loadWithComponents(saved, level.registryAccess());
        // As with placeHost, the tick is what brings the loaded copy onto the network.
        loaded.tick();

        assertSame(Items.DIAMOND, loaded.links.getFrequency(PistenraupeLinkBehaviour.LEFT, true).getItem());
        assertSame(Items.IRON_INGOT, loaded.links.getFrequency(PistenraupeLinkBehaviour.LEFT, false).getItem());
        // A channel never tuned loads back with an empty first frequency.
        assertTrue(loaded.links.getFrequency(PistenraupeLinkBehaviour.UP, true).isEmpty());
        transmitter(Items.DIAMOND, Items.IRON_INGOT, 6);
        assertEquals(6, loaded.links.power(PistenraupeLinkBehaviour.LEFT));
    }

    @Test
    void aBrokenOrUnloadedGroomerLeavesTheNetwork() {
        // Two hosts on the same pair both read the transmitter's 2.
        Host broken = placeHost(pos);
        tune(broken, PistenraupeLinkBehaviour.DOWN, Items.SNOWBALL, Items.STRING);
        BlockPos farPos = new BlockPos(100, 64, 100);
        Host unloaded = placeHost(farPos);
        tune(unloaded, PistenraupeLinkBehaviour.DOWN, Items.SNOWBALL, Items.STRING);
        Transmitter t = transmitter(Items.SNOWBALL, Items.STRING, 2);
        assertEquals(2, broken.links.power(PistenraupeLinkBehaviour.DOWN));
        assertEquals(2, unloaded.links.power(PistenraupeLinkBehaviour.DOWN));

        level.removeBlock(pos, false);
        // The far host's chunk is (100 >> 4, 100 >> 4) = (6, 6).
        level.unloadChunk(farPos.getX() >> 4, farPos.getZ() >> 4);
        send(t, 13);

        // Both hosts still report the 2 they last received, since the 13 no longer reaches them.
        assertEquals(2, broken.links.power(PistenraupeLinkBehaviour.DOWN));
        assertEquals(2, unloaded.links.power(PistenraupeLinkBehaviour.DOWN));
        Set<IRedstoneLinkable> network = Create.REDSTONE_LINK_NETWORK_HANDLER.getNetworkOf(level, t);
        // Only the transmitter is left in the network after one host is removed and the other
        // unloaded.
        assertEquals(Set.of(t), network);
    }
}
