/*
 * A fixed palette of wheel colours, each with a serialized name and a packed int display colour.
 * id is the ordinal, so reordering the constants changes the ids; byId and byName both fall back
 * to RED on unknown input.
 */
package net.landeno.block;

import net.minecraft.util.StringRepresentable;

public enum CablewayWheelColor implements StringRepresentable {
    RED("red", -3655118),
    BLUE("blue", -12419119),
    GREEN("green", -10510773),
    YELLOW("yellow", -2246853),
    ORANGE("orange", -2391759),
    PURPLE("purple", -7117893),
    BLACK("black", -14013910),
    WHITE("white", -1579033);

    private final String serializedName;
    private final int displayColor;

    CablewayWheelColor(String serializedName, int displayColor) {
        this.serializedName = serializedName;
        this.displayColor = displayColor;
    }

    @Override
    public String getSerializedName() {
        return serializedName;
    }

    public int displayColor() {
        return displayColor;
    }

    public int id() {
        return ordinal();
    }

    public static CablewayWheelColor byId(int id) {
        CablewayWheelColor[] colors = values();
        // Example: byId(8) or byId(-1) returns RED, since only 0 to 7 are valid.
        return id >= 0 && id < colors.length ? colors[id] : RED;
    }

    /**
     * The name must match exactly, with case; null also yields RED.
     */
    public static CablewayWheelColor byName(String name) {
        for (CablewayWheelColor color : values()) {
            if (color.serializedName.equals(name)) {
                return color;
            }
        }
        return RED;
    }
}
