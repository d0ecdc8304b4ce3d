// Stand-in for Create's CreateRegistrate (com.simibubi.create.foundation.data): Registrate with Flywheel visuals.
package com.simibubi.create.foundation.data;

import com.simibubi.create.Create;
import com.tterrag.registrate.AbstractRegistrate;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.IEventBus;

public class CreateRegistrate extends AbstractRegistrate<CreateRegistrate> {
    protected CreateRegistrate(String modid) {
        super(modid);
    }

    public static CreateRegistrate create(String modid) {
        return new CreateRegistrate(modid);
    }

    /** An addon's registrate also brings Create's own entries onto the same mod bus (Create loads with it). */
    @Override
    public CreateRegistrate registerEventListeners(IEventBus bus) {
        super.registerEventListeners(bus);
        if (this != Create.REGISTRATE)
            Create.init(bus);
        return this;
    }

    @Override
    public <T extends BlockEntity> CreateBlockEntityBuilder<T, CreateRegistrate> blockEntity(String name,
            com.tterrag.registrate.builders.BlockEntityBuilder.BlockEntityFactory<T> factory) {
        return new CreateBlockEntityBuilder<>(this, this, name, factory);
    }
}
