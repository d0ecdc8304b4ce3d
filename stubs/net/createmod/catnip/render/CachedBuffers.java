// Stand-in for Catnip's CachedBuffers (net.createmod.catnip.render): one cached SuperByteBuffer per model, state and facing.
package net.createmod.catnip.render;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class CachedBuffers {
    private record Key(Object model, BlockState state, Direction facing, boolean vertical) {}

    private static final Map<Key, SuperByteBuffer> CACHE = new ConcurrentHashMap<>();

    private CachedBuffers() {
    }

    public static SuperByteBuffer block(BlockState state) {
        return CACHE.computeIfAbsent(new Key(null, state, null, false), k -> new SuperByteBuffer(null, state, null));
    }

    public static SuperByteBuffer partial(PartialModel partial, BlockState state) {
        return CACHE.computeIfAbsent(new Key(partial, state, null, false), k -> new SuperByteBuffer(partial, state, null));
    }

    /** Turned so the model's up side faces the given direction. */
    public static SuperByteBuffer partialFacingVertical(PartialModel partial, BlockState state, Direction facing) {
        return CACHE.computeIfAbsent(new Key(partial, state, facing, true),
                k -> new SuperByteBuffer(partial, state, centered(new Quaternionf().rotationTo(0, 1, 0,
                        facing.getStepX(), facing.getStepY(), facing.getStepZ()))));
    }

    private static Matrix4f centered(Quaternionf rotation) {
        return new Matrix4f().translate(.5f, .5f, .5f).rotate(rotation).translate(-.5f, -.5f, -.5f);
    }
}
