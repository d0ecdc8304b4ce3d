// Stand-in for Create's KineticBlock (com.simibubi.create.content.kinetics.base): a block of the kinetic network.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.world.level.block.Block;

public abstract class KineticBlock extends Block implements IRotate {
    public KineticBlock(Properties properties) {
        super(properties);
    }
}
