// Stand-in for Minecraft's EntityDataSerializer (net.minecraft.network.syncher): how one kind of synced value is copied.
package net.minecraft.network.syncher;

import java.util.function.UnaryOperator;

public interface EntityDataSerializer<T> {
    T copy(T value);
    static <T> EntityDataSerializer<T> immutable() { return v -> v; }
    static <T> EntityDataSerializer<T> of(UnaryOperator<T> copier) { return copier::apply; }
    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }
}
