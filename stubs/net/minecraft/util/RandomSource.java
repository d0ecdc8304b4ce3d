// Stand-in for Minecraft's RandomSource (net.minecraft.util): a seeded random generator.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /**
     * This wraps java.util.Random, and unlike Minecraft's RandomSource it offers no create(long)
     * for a fixed seed.
     */
    static RandomSource create() { return new Simple(new Random()); }

    int nextInt(int bound);
    float nextFloat();
    double nextDouble();
    double nextGaussian();

    record Simple(Random random) implements RandomSource {
        public int nextInt(int bound) { return random.nextInt(bound); }
        public float nextFloat() { return random.nextFloat(); }
        public double nextDouble() { return random.nextDouble(); }
        public double nextGaussian() { return random.nextGaussian(); }
    }
}
