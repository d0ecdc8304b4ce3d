// Stand-in for Minecraft's GameRules (net.minecraft.world.level): the rules landeno reads, with the game's defaults.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key<IntegerValue> RULE_SNOW_ACCUMULATION_HEIGHT = new Key<>("snowAccumulationHeight", 1);
    public static final Key<IntegerValue> RULE_RANDOMTICKING = new Key<>("randomTickSpeed", 3);
    public static final Key<BooleanValue> RULE_DOBLOCKDROPS = new Key<>("doTileDrops", 1);
    public static final Key<BooleanValue> RULE_DAYLIGHT = new Key<>("doDaylightCycle", 1);
    private final Map<String, Integer> values = new HashMap<>();

    public int getInt(Key<IntegerValue> key) { return values.getOrDefault(key.id, key.defaultValue); }
    public boolean getBoolean(Key<BooleanValue> key) { return values.getOrDefault(key.id, key.defaultValue) != 0; }
    public void setInt(Key<IntegerValue> key, int value) { values.put(key.id, value); }
    public void setBoolean(Key<BooleanValue> key, boolean value) { values.put(key.id, value ? 1 : 0); }

    public static final class Key<T> {
        final String id; final int defaultValue;
        Key(String id, int defaultValue) { this.id = id; this.defaultValue = defaultValue; }
        public String getId() { return id; }
    }
    public static final class IntegerValue {}
    public static final class BooleanValue {}
}
