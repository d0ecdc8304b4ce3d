/*
 * Registers the sled seat entity type under the landeno namespace through a deferred register,
 * which has to be attached to the mod event bus to take effect.
 */
package net.landeno.entity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntities {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "landeno");

    /**
     * Misc category, 0.75 by 0.9 blocks, tracked within 8 chunks and updated every tick so clients
     * follow the moving seat closely.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SledSeatEntity>> SLED_SEAT =
            ENTITY_TYPES.register("sled_seat", () -> EntityType
                    .Builder.<SledSeatEntity>of(SledSeatEntity::new, MobCategory.MISC)
                    .sized(0.75F, 0.9F).clientTrackingRange(8).updateInterval(1)
                    .build("landeno:sled_seat"));

    private ModEntities() {
    }
}
