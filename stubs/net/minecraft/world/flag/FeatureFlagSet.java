// Stand-in for Minecraft's FeatureFlagSet (net.minecraft.world.flag): feature flags (none here).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    public static final FeatureFlagSet EMPTY = new FeatureFlagSet();
    private FeatureFlagSet() {}
    public static FeatureFlagSet of() { return EMPTY; }
}
