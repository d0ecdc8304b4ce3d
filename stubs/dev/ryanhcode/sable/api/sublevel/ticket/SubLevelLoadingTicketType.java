// Stand-in for Sable's SubLevelLoadingTicketType (dev.ryanhcode.sable.api.sublevel.ticket): a kind of ticket keeping a body loaded.
package dev.ryanhcode.sable.api.sublevel.ticket;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.util.Unit;

public final class SubLevelLoadingTicketType<T> {
    private static final Map<String, SubLevelLoadingTicketType<?>> BY_NAME = new LinkedHashMap<>();
    public static final SubLevelLoadingTicketType<Unit> COMMAND_FORCED = new SubLevelLoadingTicketType<>("command_forced");

    private final String name;

    private SubLevelLoadingTicketType(String name) {
        this.name = name;
        BY_NAME.put(name, this);
    }

    public static SubLevelLoadingTicketType<?> byName(String name) {
        return BY_NAME.get(name);
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
