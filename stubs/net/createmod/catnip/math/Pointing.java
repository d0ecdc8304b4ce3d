// Stand-in for Catnip's Pointing (net.createmod.catnip.math): where an overlay arrow points.
package net.createmod.catnip.math;

public enum Pointing {
    /**
     * Only DOWN exists here; Catnip also has UP, LEFT and RIGHT.
     */
    DOWN(180);

    private final int xRotation;

    Pointing(int xRotation) {
        this.xRotation = xRotation;
    }
}
