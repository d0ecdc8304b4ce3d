// Stand-in for Minecraft's EntityDataSerializers (net.minecraft.network.syncher): the value kinds landeno syncs.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import org.joml.Vector3f;

/**
 * Only copying is modelled here, while the game's serializers also carry a network codec.
 */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.immutable();
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.immutable();
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.immutable();
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = EntityDataSerializer.immutable();
    public static final EntityDataSerializer<Vector3f> VECTOR3 = EntityDataSerializer.of(Vector3f::new);

    private EntityDataSerializers() {}
}
