// Stand-in for Minecraft's SynchedEntityData (net.minecraft.network.syncher): an entity's synced values, by accessor id.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.world.entity.Entity;

/**
 * Values sit in an array indexed by accessor id.
 */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();
    private final Entity entity;
    private final Object[] values;
    private boolean dirty;

    private SynchedEntityData(Entity entity, Object[] values) { this.entity = entity; this.values = values; }

    // Ids continue from the nearest superclass that defined any, as in the game.
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        // There is no upper bound here, while the game throws once an id would exceed 254.
        int id = 0;
        for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) if (ID_COUNTS.containsKey(c)) { id = ID_COUNTS.get(c); break; }
        if (ID_COUNTS.containsKey(owner)) id = ID_COUNTS.get(owner);
        ID_COUNTS.put(owner, id + 1);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) { return (T) values[key.id()]; }
    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }
    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        if (force || !Objects.equals(value, values[key.id()])) { values[key.id()] = value; dirty = true; entity.onSyncedDataUpdated(key); }
    }
    // Stand-in wiring: copies every value to another entity's data (a client copy).
    public void copyTo(SynchedEntityData other) { for (int i = 0; i < values.length && i < other.values.length; i++) other.values[i] = values[i]; dirty = false; }

    public static class Builder {
        private final Entity entity;
        private final Map<Integer, Object> values = new HashMap<>();
        public Builder(Entity entity) { this.entity = entity; }
        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (values.containsKey(key.id())) throw new IllegalArgumentException("Duplicate id value for " + key.id() + "!");
            values.put(key.id(), value);
            return this;
        }
        public SynchedEntityData build() {
            // Ids left undefined below the highest become null slots here, while the game's build
            // throws for any undefined id.
            int n = values.keySet().stream().mapToInt(i -> i + 1).max().orElse(0);
            Object[] arr = new Object[n];
            values.forEach((k, v) -> arr[k] = v);
            return new SynchedEntityData(entity, arr);
        }
    }
}
