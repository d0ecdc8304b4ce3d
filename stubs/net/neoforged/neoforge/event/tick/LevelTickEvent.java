// Stand-in for NeoForge's LevelTickEvent (net.neoforged.neoforge.event.tick): before and after a level ticks.
package net.neoforged.neoforge.event.tick;

import java.util.function.BooleanSupplier;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class LevelTickEvent extends Event {
    private final BooleanSupplier hasTime;
    private final Level level;
    /**
     * hasTime is kept but never read; NeoForge exposes it through haveTime.
     */
    protected LevelTickEvent(BooleanSupplier hasTime, Level level) { this.hasTime = hasTime; this.level = level; }
    public Level getLevel() { return level; }

    public static class Pre extends LevelTickEvent { public Pre(BooleanSupplier h, Level l) { super(h, l); } }
    public static class Post extends LevelTickEvent { public Post(BooleanSupplier h, Level l) { super(h, l); } }
}
