/*
 * Compile-time switch for features held back in demo builds. With DEMO_BUILD false, every check
 * returns true.
 */
package net.landeno;

public final class DemoFeatures {
    public static final boolean DEMO_BUILD = false;

    private DemoFeatures() {
    }

    public static boolean hasGondolaSensor() {
        return !DEMO_BUILD;
    }

    public static boolean hasVehicleSounds() {
        return !DEMO_BUILD;
    }

    public static boolean hasBackrestSled() {
        return !DEMO_BUILD;
    }
}
