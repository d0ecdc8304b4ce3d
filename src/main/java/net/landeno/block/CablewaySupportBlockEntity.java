/*
 * Holds one support's place in a route: links to the previous and next node, and a sag value
 * copied from the first wheel. Each setter marks the entity changed and calls sendData so clients
 * get the new values. write and read persist the links as packed longs, and a missing tag means no
 * link.
 */
package net.landeno.block;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class CablewaySupportBlockEntity extends SmartBlockEntity {
    private BlockPos previousNode;
    private BlockPos nextNode;
    private int routeSag;

    public CablewaySupportBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public AABB getRenderBoundingBox() {
        // The box reaches 3.5 blocks out on each horizontal side and 2.5 blocks up and down.
        // CablewaySupportInteractionHandler also uses it as the clickable area.
        return new AABB(worldPosition).inflate(3.5, 2.5, 3.5);
    }

    public void setRouteNeighbours(BlockPos previousNode, BlockPos nextNode) {
        this.previousNode = previousNode;
        this.nextNode = nextNode;
        setChanged();
        sendData();
    }

    public BlockPos getPreviousNode() {
        return previousNode;
    }

    public BlockPos getNextNode() {
        return nextNode;
    }

    public int getRouteSag() {
        return routeSag;
    }

    public void setRouteSag(int routeSag) {
        // The value is clamped to the wheel's sag range, and an unchanged value skips the save and
        // sync.
        int clamped = Math.clamp(routeSag, SeilbahnRadBlockEntity.MIN_ROUTE_SAG, SeilbahnRadBlockEntity.MAX_ROUTE_SAG);
        if (this.routeSag == clamped) {
            return;
        }
        this.routeSag = clamped;
        setChanged();
        sendData();
    }

    /**
     * The links and the sag are reset together; findWheel treats a null link as the end of a
     * route.
     */
    public void clearRouteNeighbours() {
        previousNode = null;
        nextNode = null;
        routeSag = 0;
        setChanged();
        sendData();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // A null link is written as a missing key, which read turns back into null.
        if (previousNode != null) {
            tag.putLong("PreviousNode", previousNode.asLong());
        }
        if (nextNode != null) {
            tag.putLong("NextNode", nextNode.asLong());
        }
        tag.putInt("RouteSag", routeSag);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        previousNode = tag.contains("PreviousNode") ? BlockPos.of(tag.getLong("PreviousNode")) : null;
        nextNode = tag.contains("NextNode") ? BlockPos.of(tag.getLong("NextNode")) : null;
        // The 0L literal selects the long overload of Math.clamp, which still returns an int; a
        // stored sag outside the wheel's range is pulled back in on load.
        routeSag = Math.clamp(tag.contains("RouteSag") ? tag.getInt("RouteSag") : 0L,
                SeilbahnRadBlockEntity.MIN_ROUTE_SAG, SeilbahnRadBlockEntity.MAX_ROUTE_SAG);
    }
}
