// Stand-in for Catnip's Pointing (net.createmod.catnip.math): where an overlay arrow points.
package net.createmod.catnip.math;

public enum Pointing {
    UP(0), LEFT(90), DOWN(180), RIGHT(270);

    private final int xRotation;

    Pointing(int xRotation) {
        this.xRotation = xRotation;
    }

    public int getXRotation() {
        return xRotation;
    }
}
