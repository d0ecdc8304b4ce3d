// Stand-in for Create's AllBlockEntityTypes (com.simibubi.create): the types of the blocks in AllBlocks.
package com.simibubi.create;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import com.tterrag.registrate.util.entry.BlockEntityEntry;

public class AllBlockEntityTypes {
    /**
     * Create also lists cogwheels and adds a renderer; here only the shaft, with none.
     */
    public static final BlockEntityEntry<KineticBlockEntity> BRACKETED_KINETIC = Create.REGISTRATE
            .<KineticBlockEntity>blockEntity("simple_kinetic", KineticBlockEntity::new)
            .validBlock(AllBlocks.SHAFT)
            .register();

    public static final BlockEntityEntry<CreativeMotorBlockEntity> MOTOR = Create.REGISTRATE
            .<CreativeMotorBlockEntity>blockEntity("motor", CreativeMotorBlockEntity::new)
            .validBlock(AllBlocks.CREATIVE_MOTOR)
            .register();

    public static void register() {
    }
}
