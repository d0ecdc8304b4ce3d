// Stand-in for Create's SlidingDoorBlock (com.simibubi.create.content.decoration.slidingDoor): a door (setOpen moves both halves).
package com.simibubi.create.content.decoration.slidingDoor;

import net.minecraft.world.level.block.DoorBlock;

public class SlidingDoorBlock extends DoorBlock {
    public SlidingDoorBlock(Properties properties) {
        super(properties);
    }
}
