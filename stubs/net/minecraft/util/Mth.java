// Stand-in for Minecraft's Mth (net.minecraft.util): plain maths helpers.
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI, HALF_PI = PI / 2F;

    private Mth() {}

    public static int floor(double v) { return (int) Math.floor(v); }
    public static int ceil(float v) { return (int) Math.ceil(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }
    public static int clamp(int v, int lo, int hi) { return Math.min(Math.max(v, lo), hi); }
    public static float clamp(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
    public static double clamp(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }
    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
    public static float wrapDegrees(float d) { float r = d % 360F; if (r >= 180F) r -= 360F; if (r < -180F) r += 360F; return r; }
}
