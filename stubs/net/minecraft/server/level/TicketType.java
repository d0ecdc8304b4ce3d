// Stand-in for Minecraft's TicketType (net.minecraft.server.level): a kind of chunk ticket (keeps chunks loaded).
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    private final String name;
    private final Comparator<T> comparator;
    private final long timeout;

    protected TicketType(String name, Comparator<T> comparator, long timeout) { this.name = name; this.comparator = comparator; this.timeout = timeout; }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int lifespan) { return new TicketType<>(name, comparator, lifespan); }
    public Comparator<T> getComparator() { return comparator; }
    public long timeout() { return timeout; }
    @Override public String toString() { return name; }
}
