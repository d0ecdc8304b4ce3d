// Stand-in for Minecraft's Bootstrap (net.minecraft.server): registers the vanilla content before anything runs.
package net.minecraft.server;

/**
 * Runs the listed content bootstraps once per JVM, and later calls return at once.
 */
public final class Bootstrap {
    private static volatile boolean done;

    private Bootstrap() {}

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        net.minecraft.world.level.block.Blocks.bootstrap();
        net.minecraft.world.item.Items.bootstrap();
        net.minecraft.sounds.SoundEvents.bootstrap();
        net.minecraft.core.component.DataComponents.bootstrap();
        net.minecraft.core.particles.ParticleTypes.bootstrap();
        net.minecraft.tags.BlockTags.bootstrap();
    }
}
