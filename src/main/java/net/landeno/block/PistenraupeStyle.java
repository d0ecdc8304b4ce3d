package net.landeno.block;

/** Blade style; selects the blade profile and snow capacity. {@link #id()} is the saved form. */
public enum PistenraupeStyle {
    PISTENRAUPE,
    VEHICLE;

    /**
     * The saved id is the ordinal, so reordering the constants changes what stored ids mean.
     */
    public int id() {
        return ordinal();
    }

    public static PistenraupeStyle byId(int id) {
        PistenraupeStyle[] styles = values();
        // floorMod maps any id, including negative or out-of-range ones, to a valid style; with
        // two styles, 2 gives PISTENRAUPE and -1 gives VEHICLE.
        return styles[Math.floorMod(id, styles.length)];
    }
}
