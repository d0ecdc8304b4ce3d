// Stand-in for Create's RedstoneLinkNetworkHandler (com.simibubi.create.content.redstone.link): links joined by their frequency pair.
package com.simibubi.create.content.redstone.link;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.createmod.catnip.data.Couple;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

/**
 * Per level, links with the same pair of frequencies form one network; the strongest strength transmitted by
 * a live member within range goes to every listening member within range of the one that changed.
 */
public class RedstoneLinkNetworkHandler {
    /**
     * The range is fixed at 256 blocks here, while Create reads the link range from its server
     * config.
     */
    public static final int LINK_RANGE = 256;

    private final Map<LevelAccessor, Map<Couple<Frequency>, Set<IRedstoneLinkable>>> connections =
            Collections.synchronizedMap(new WeakHashMap<>());

    public static class Frequency {
        public static final Frequency EMPTY = new Frequency(ItemStack.EMPTY);

        private final ItemStack stack;
        private final Item item;

        private Frequency(ItemStack stack) {
            this.stack = stack;
            this.item = stack.getItem();
        }

        /** Only the item counts: the stack is kept as one. */
        public static Frequency of(ItemStack stack) {
            if (stack.isEmpty())
                return EMPTY;
            ItemStack single = stack.copy();
            single.setCount(1);
            return new Frequency(single);
        }

        public ItemStack getStack() {
            return stack;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Frequency f && f.item == item;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(item);
        }

        @Override
        public String toString() {
            return "Frequency[" + item + "]";
        }
    }

    public Map<Couple<Frequency>, Set<IRedstoneLinkable>> networksIn(LevelAccessor world) {
        // A level's map is made on first use here, whereas Create only serves a map its level-load
        // handling has set up.
        return connections.computeIfAbsent(world, w -> new HashMap<>());
    }

    public Set<IRedstoneLinkable> getNetworkOf(LevelAccessor world, IRedstoneLinkable actor) {
        return networksIn(world).computeIfAbsent(actor.getNetworkKey(), k -> new LinkedHashSet<>());
    }

    public void addToNetwork(LevelAccessor world, IRedstoneLinkable actor) {
        getNetworkOf(world, actor).add(actor);
        updateNetworkOf(world, actor);
    }

    public void removeFromNetwork(LevelAccessor world, IRedstoneLinkable actor) {
        Set<IRedstoneLinkable> network = getNetworkOf(world, actor);
        network.remove(actor);
        if (network.isEmpty()) {
            networksIn(world).remove(actor.getNetworkKey());
            return;
        }
        updateNetworkOf(world, actor);
    }

    public void updateNetworkOf(LevelAccessor world, IRedstoneLinkable actor) {
        Set<IRedstoneLinkable> network = getNetworkOf(world, actor);
        int power = 0;
        for (Iterator<IRedstoneLinkable> it = network.iterator(); it.hasNext(); ) {
            IRedstoneLinkable other = it.next();
            // Only dead members are dropped here, while Create's loop also drops members whose
            // position is not loaded.
            if (!other.isAlive()) {
                it.remove();
                continue;
            }
            if (withinRange(actor, other))
                power = Math.max(power, other.getTransmittedStrength());
        }
        power = Math.min(power, 15);
        for (IRedstoneLinkable other : network)
            if (other.isListening() && withinRange(actor, other))
                other.setReceivedStrength(power);
    }

    public static boolean withinRange(IRedstoneLinkable from, IRedstoneLinkable to) {
        return from == to || from.getLocation().distSqr(to.getLocation()) <= (double) LINK_RANGE * LINK_RANGE;
    }
}
