// Stand-in for Create's AllBlocks (com.simibubi.create): only the blocks landeno names.
package com.simibubi.create;

import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.content.kinetics.simpleRelays.ShaftBlock;
import com.tterrag.registrate.util.entry.BlockEntry;

import net.minecraft.world.item.BlockItem;

public class AllBlocks {
    /**
     * Create also sets map colour, stress and models; this stub sets only noOcclusion.
     */
    public static final BlockEntry<ShaftBlock> SHAFT = Create.REGISTRATE.block("shaft", ShaftBlock::new)
            .properties(p -> p.noOcclusion())
            .item(BlockItem::new).build()
            .register();

    public static final BlockEntry<CreativeMotorBlock> CREATIVE_MOTOR = Create.REGISTRATE.block("creative_motor", CreativeMotorBlock::new)
            .properties(p -> p.noOcclusion())
            .item(BlockItem::new).build()
            .register();

    public static void register() {
    }
}
