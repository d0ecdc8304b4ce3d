package net.landeno;

import java.nio.file.Path;

import net.landeno.start.LandenoBoot;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** A server over a fresh folder that the local client joins as "Dev" before each test, and its hands and eyes. */
public abstract class JoinedGame {
    /**
     * JUnit gives each test a new empty folder, so no world carries over between tests.
     */
    @TempDir
    protected Path folder;
    protected MinecraftServer server;
    protected ServerPlayer player;
    protected ServerLevel level;
    protected Minecraft mc;

    @BeforeEach
    void join() {
        server = LandenoBoot.startServer(folder);
        player = LandenoBoot.joinClient(server, "Dev");
        level = server.overworld();
        mc = Minecraft.getInstance();
        LandenoBoot.tick(server, 2);
    }

    @AfterEach
    void leave() {
        // Runs after every test, failed ones too, so no server is left running.
        LandenoBoot.stopServer(server);
    }

    protected void hold(ItemStack stack) {
        // This is set on the server player; the client sees it only after the sync.
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
    }

    /** Puts the player's eyes at eye, looking at target; the client follows on its next tick. */
    protected void look(Vec3 eye, Vec3 target) {
        Vec3 d = target.subtract(eye);
        // Yaw 0 faces +Z and grows towards -X. A target along +X gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        // Positive pitch looks down. A target straight below gives 90.
        float pitch = (float) Math.toDegrees(Math.atan2(-d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        // moveTo takes the feet position, so the eye height is subtracted.
        player.moveTo(eye.x, eye.y - player.getEyeHeight(), eye.z, yaw, pitch);
    }
}
