// Stand-in for Ponder's PonderPalette (net.createmod.ponder.api): colours of overlay elements.
package net.createmod.ponder.api;

public enum PonderPalette {
    WHITE(0xFF_eeeeee), RED(0xFF_ff5d6c), GREEN(0xFF_8cba51), BLUE(0xFF_5f6caf);

    private final int color;

    PonderPalette(int color) {
        this.color = color;
    }
}
