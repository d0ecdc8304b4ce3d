// Stand-in for Minecraft's GameRules (net.minecraft.world.level): the rules landeno reads, with the game's defaults.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    /**
     * Only one rule is defined here; the game's GameRules has many.
     */
    public static final Key<IntegerValue> RULE_SNOW_ACCUMULATION_HEIGHT = new Key<>("snowAccumulationHeight", 1);
    private final Map<String, Integer> values = new HashMap<>();

    public int getInt(Key<IntegerValue> key) { return values.getOrDefault(key.id, key.defaultValue); }
    public void setInt(Key<IntegerValue> key, int value) { values.put(key.id, value); }

    public static final class Key<T> {
        final String id; final int defaultValue;
        Key(String id, int defaultValue) { this.id = id; this.defaultValue = defaultValue; }
    }
    public static final class IntegerValue {}
}
