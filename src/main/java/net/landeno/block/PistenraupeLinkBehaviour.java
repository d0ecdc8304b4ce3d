/*
 * Connects a block entity to Create's redstone-link network through a fixed array of receive-only
 * channels, indexed by UP, DOWN, LEFT and RIGHT when built with the default count. Channels join
 * the network handler in initialize and leave it in unload, both only on the server, and
 * setFrequency re-registers one channel under its new pair. PistenraupeBlockEntity polls power
 * each tick as RIGHT minus LEFT and UP minus DOWN. Only the frequency stacks are saved, so power
 * and presses start at zero after loading.
 */
package net.landeno.block;

import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler.Frequency;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Four redstone-link receivers (up/down/left/right), each on its own frequency pair. Each
 * channel keeps the received strength and counts rises from zero as presses.
 */
public class PistenraupeLinkBehaviour extends BlockEntityBehaviour {

    /**
     * Key returned by getType, under which the owning SmartBlockEntity stores and looks up this
     * behaviour.
     */
    public static final BehaviourType<PistenraupeLinkBehaviour> TYPE = new BehaviourType<>();

    public static final int CHANNELS = 4;
    public static final int UP = 0;
    public static final int DOWN = 1;
    public static final int LEFT = 2;
    public static final int RIGHT = 3;

    private final Channel[] channels;

    public PistenraupeLinkBehaviour(SmartBlockEntity be) {
        this(be, CHANNELS);
    }

    /**
     * The count fixes the array size; a channel index outside 0 to count minus one throws in
     * power, consumePresses and the frequency methods.
     */
    public PistenraupeLinkBehaviour(SmartBlockEntity be, int channels) {
        super(be);
        this.channels = new Channel[channels];
        for (int i = 0; i < channels; i++)
            this.channels[i] = new Channel();
    }

    public int power(int channel) {
        return channels[channel].power;
    }

    /** Returns presses received since the last call, leaving the current power unchanged. */
    public int consumePresses(int channel) {
        Channel target = channels[channel];
        int presses = target.presses;
        target.presses = 0;
        return presses;
    }

    /**
     * Each channel is keyed by two items, first and last, which together form its network key.
     */
    public ItemStack getFrequency(int channel, boolean first) {
        Frequency frequency = first ? channels[channel].first : channels[channel].last;
        return frequency.getStack();
    }

    public void setFrequency(int channel, boolean first, ItemStack stack) {
        Channel target = channels[channel];
        ItemStack single = stack.copy();
        if (!single.isEmpty())
            single.setCount(1);

        ItemStack current = first ? target.first.getStack() : target.last.getStack();
        // An unchanged item returns here, so power, presses and client sync are left alone.
        if (ItemStack.isSameItemSameComponents(single, current))
            return;

        // The channel is removed while its old pair is still its network key, then re-added under
        // the new one.
        boolean live = isLive();
        if (live)
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(getWorld(), target);

        if (first)
            target.first = Frequency.of(single);
        else
            target.last = Frequency.of(single);

        // Clears the old frequency's signal; a positive strength from the new network then counts
        // as a fresh press.
        target.power = 0;

        if (live)
            Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(getWorld(), target);
        // Cleared after re-adding, so any press set off by joining the new network is discarded.
        target.presses = 0;
        blockEntity.setChanged();
        blockEntity.sendData();
    }

    private boolean isLive() {
        Level level = getWorld();
        return level != null && !level.isClientSide();
    }

    @Override
    public void initialize() {
        super.initialize();
        // Links are only registered on the server.
        if (!isLive())
            return;
        for (Channel channel : channels) {
            Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(getWorld(), channel);
            channel.presses = 0; // ignore presses received while registering
        }
    }

    @Override
    public void unload() {
        super.unload();
        // Mirrors initialize: client-side copies were never registered and are not removed.
        if (!isLive())
            return;
        for (Channel channel : channels)
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(getWorld(), channel);
    }

    @Override
    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        for (int i = 0; i < channels.length; i++) {
            // Keys carry the channel index, e.g. PisteFreqFirst3 for the RIGHT channel's first
            // item.
            tag.put("PisteFreqFirst" + i, channels[i].first.getStack().saveOptional(registries));
            tag.put("PisteFreqLast" + i, channels[i].last.getStack().saveOptional(registries));
        }
    }

    @Override
    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        for (int i = 0; i < channels.length; i++) {
            // A missing key yields an empty compound, which parses to an empty stack and so an
            // empty frequency.
            Frequency first = Frequency
                    .of(ItemStack.parseOptional(registries, tag.getCompound("PisteFreqFirst" + i)));
            Frequency last = Frequency
                    .of(ItemStack.parseOptional(registries, tag.getCompound("PisteFreqLast" + i)));
            channels[i].first = first;
            channels[i].last = last;
        }
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    /**
     * An inner class, so it reads the outer behaviour's world, position and block entity.
     */
    private final class Channel implements IRedstoneLinkable {

        Frequency first = Frequency.EMPTY;
        Frequency last = Frequency.EMPTY;
        int power;
        int presses;

        @Override
        public int getTransmittedStrength() {
            // Always transmits zero; these channels only receive.
            return 0;
        }

        @Override
        public void setReceivedStrength(int power) {
            // Only a rise from zero counts: 0 to 7 adds one press, 7 to 15 adds none, and 15 to 0
            // to 3 adds another.
            if (this.power == 0 && power > 0)
                presses++;
            this.power = power;
        }

        @Override
        public boolean isListening() {
            return true;
        }

        @Override
        public boolean isAlive() {
            Level level = getWorld();
            BlockPos pos = getPos();
            if (blockEntity.isChunkUnloaded() || blockEntity.isRemoved() || level == null)
                return false;
            if (!level.isLoaded(pos))
                return false;
            // Fails when another block entity now stands at the position, so a stale channel
            // reports itself dead.
            return level.getBlockEntity(pos) == blockEntity;
        }

        @Override
        public Couple<Frequency> getNetworkKey() {
            return Couple.create(first, last);
        }

        @Override
        public BlockPos getLocation() {
            return getPos();
        }
    }
}
