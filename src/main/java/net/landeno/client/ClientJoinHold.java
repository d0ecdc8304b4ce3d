package net.landeno.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Client-side flag that holds the player at the loading screen while it is set.
 * The hold is cleared on logout and lifts on its own after {@link #MAX_HOLD_MS}.
 */
@EventBusSubscriber(modid = "landeno", value = Dist.CLIENT)
public final class ClientJoinHold {
    /**
     * Hard cap so a lost clear can never leave the client stuck on the
     * loading screen: after this long since the last set, the hold lifts on
     * its own.
     */
    private static final long MAX_HOLD_MS = 40_000L;

    /**
     * These fields are volatile because the flag is read from the client thread while it may be
     * set from other threads. The two fields are written separately, not as one atomic step.
     */
    private static volatile boolean active;
    private static volatile long since;

    private ClientJoinHold() {
    }

    /** Sets or clears the hold and restarts the timeout. */
    public static void set(boolean hold) {
        active = hold;
        since = System.currentTimeMillis();
    }

    /** True while the loading screen must be held up. */
    public static boolean shouldHold() {
        if (!active) {
            return false;
        }
        // Uses wall-clock time so the timeout still runs while no game ticks happen on the loading
        // screen.
        if (System.currentTimeMillis() - since > MAX_HOLD_MS) {
            // Clearing the flag here makes the timeout final; only a new set(true) starts a hold
            // again.
            active = false;
            return false;
        }
        return true;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        active = false;
    }
}
