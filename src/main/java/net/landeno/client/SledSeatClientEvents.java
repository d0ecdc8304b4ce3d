/*
 * Handles the client side of sled seats. Before each frame, every seat on a sub-level body, and
 * its passengers, are pinned to the body's current render pose so they move with it without
 * interpolation lag. Each client tick starts, replaces or stops a looping chain-lift sound for the
 * local rider. Each movement-input update turns forward and back presses into 50-percent brake
 * steps, swallows all other movement, and sends the brake value to the server only when it
 * changes. The static fields hold this per-seat control state and are reset whenever the player
 * switches seats or dismounts.
 */
package net.landeno.client;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.Optional;
import java.util.UUID;

import net.landeno.DemoFeatures;
import net.landeno.ModSounds;
import net.landeno.config.LandenoConfig;
import net.landeno.entity.SledSeatEntity;
import net.landeno.network.SledBrakePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "landeno", value = Dist.CLIENT)
public final class SledSeatClientEvents
{
    /**
     * Each press moves the brake by this amount from a starting value of 0, 50 or 100, so the
     * brake only ever takes one of those three values.
     */
    private static final int BRAKE_STEP_PERCENT = 50;
    /**
     * This is the brake value the client currently wants; -1 means no seat is being controlled.
     */
    private static int lastBrakePercent = -1;
    /**
     * This is the value last passed to SledBrakePayload; -1 forces the next update to send.
     */
    private static int lastSentBrakePercent = -1;
    /**
     * This holds the entity id of the seat whose brake state is tracked; a different id triggers a
     * reset.
     */
    private static int controlledSeatId = -1;
    /**
     * This holds the last update's brake direction (-1 release, 1 brake, 0 none), so a held key
     * counts as a single step.
     */
    private static int previousBrakeInput = 0;
    private static ChainLiftRiderSound chainLiftSound;

    private SledSeatClientEvents()
    {
    }

    /**
     * Snaps seats and riders onto the sub-level render pose at the start of each frame.
     */
    @SubscribeEvent
    public static void onRenderFramePre(RenderFrameEvent.Pre event)
    {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null)
        {
            return;
        }

        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null)
        {
            return;
        }

        for (Entity entity : level.entitiesForRendering())
        {
            if (entity instanceof SledSeatEntity seat)
            {
                snapToRenderPose(container, seat);
            }
        }
    }

    /**
     * The seat's local delta is measured from the centre of its plot's centre block (hence the
     * +0.5), and the render pose maps that point into world space; a seat with no synced body, or
     * whose body is not a loaded client sub-level, is left where it is.
     */
    private static void snapToRenderPose(ClientSubLevelContainer container, SledSeatEntity seat)
    {
        Optional<UUID> bodyId = seat.getSyncedBodyId();
        if (bodyId.isEmpty() || !(container.getSubLevel(bodyId.get()) instanceof ClientSubLevel subLevel))
        {
            return;
        }

        Vector3f delta = seat.getLocalSeatDelta();
        BlockPos center = subLevel.getPlot().getCenterBlock();
        Vec3 world = subLevel.renderPose().transformPosition(new Vec3(
                center.getX() + 0.5 + delta.x(),
                center.getY() + 0.5 + delta.y(),
                center.getZ() + 0.5 + delta.z()));

        placeWithoutInterpolation(seat, world.x, world.y, world.z);
        // Riders sit getPassengersRidingOffset() above the seat.
        for (Entity passenger : seat.getPassengers())
        {
            placeWithoutInterpolation(passenger, world.x, world.y + seat.getPassengersRidingOffset(), world.z);
        }
    }

    /**
     * Writing the same coordinates into the current, previous-tick (xo) and old positions makes
     * the renderer's partial-tick blend land exactly on this point instead of trailing from the
     * last tick's position.
     */
    private static void placeWithoutInterpolation(Entity entity, double x, double y, double z)
    {
        entity.setPos(x, y, z);
        entity.xo = x;
        entity.yo = y;
        entity.zo = z;
        entity.xOld = x;
        entity.yOld = y;
        entity.zOld = z;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event)
    {
        Minecraft minecraft = Minecraft.getInstance();
        SledSeatEntity seat = null;
        // The sound plays only while all of these hold: the player rides a seat, that seat's chain
        // lift is active, vehicle sounds are available, and the client config enables lift sounds.
        if (minecraft.player != null
                && minecraft.player.getVehicle() instanceof SledSeatEntity ridingSeat
                && ridingSeat.isChainLiftActive()
                && DemoFeatures.hasVehicleSounds()
                && LandenoConfig.CLIENT.tobogganLiftSounds.get())
        {
            seat = ridingSeat;
        }

        if (seat == null)
        {
            if (chainLiftSound != null)
            {
                chainLiftSound.stopPlaying();
                chainLiftSound = null;
            }
            return;
        }

        // A new sound is created when there is none, when its own tick has stopped it, or when the
        // player has moved to another seat; the old instance is stopped first so two loops never
        // overlap.
        if (chainLiftSound == null || chainLiftSound.isStopped() || chainLiftSound.getSeat() != seat)
        {
            if (chainLiftSound != null)
            {
                chainLiftSound.stopPlaying();
            }
            chainLiftSound = new ChainLiftRiderSound(seat);
            minecraft.getSoundManager().play(chainLiftSound);
        }
    }

    @SubscribeEvent
    public static void onMovementInputUpdate(MovementInputUpdateEvent event)
    {
        Player player = event.getEntity();
        if (player.getVehicle() instanceof SledSeatEntity seat)
        {
            // Entering a new seat starts from that seat's synced brake value, snapped to a step,
            // and clears lastSentBrakePercent so the first update always sends.
            if (controlledSeatId != seat.getId())
            {
                controlledSeatId = seat.getId();
                lastBrakePercent = normalizeBrakeStep(seat.getBrakePercent());
                lastSentBrakePercent = -1;
                previousBrakeInput = 0;
            }
            Input input = event.getInput();
            float forward = input.forwardImpulse;
            // Forward (W) gives -1, which releases the brake, and back (S) gives 1, which applies
            // it.
            int brakeInput = forward > 0.0F ? -1 : forward < 0.0F ? 1 : 0;

            // A step fires only when the direction changes to a non-zero value; holding back from
            // brake 0 gives 50 on the first update and nothing more until the key is released and
            // pressed again.
            if (brakeInput != 0 && brakeInput != previousBrakeInput && brakeInput < 0)
            {
                lastBrakePercent = Math.max(0, lastBrakePercent - BRAKE_STEP_PERCENT);
            }
            if (brakeInput != 0 && brakeInput != previousBrakeInput && brakeInput > 0)
            {
                lastBrakePercent = Math.min(100, lastBrakePercent + BRAKE_STEP_PERCENT);
            }
            previousBrakeInput = brakeInput;

            // All rider movement input is cleared so the keys only drive the brake and never move
            // the player.
            input.forwardImpulse = 0.0F;
            input.leftImpulse = 0.0F;
            input.up = false;
            input.down = false;
            input.left = false;
            input.right = false;
            input.jumping = false;

            if (lastBrakePercent != lastSentBrakePercent)
            {
                sendBrakeState(lastBrakePercent);
            }
        }
        else
        {
            // Leaving the seat resets all control state, so the next seat starts fresh through the
            // branch above.
            lastBrakePercent = -1;
            lastSentBrakePercent = -1;
            controlledSeatId = -1;
            previousBrakeInput = 0;
        }
    }

    private static void sendBrakeState(int brakePercent)
    {
        lastSentBrakePercent = brakePercent;
        SledBrakePayload.send(brakePercent);
    }

    private static int normalizeBrakeStep(int brakePercent)
    {
        // This snaps any value to the nearest step, with cut points at 25 and 75; for example 30
        // becomes 50, 80 becomes 100 and 10 becomes 0.
        return brakePercent < 25 ? 0 : brakePercent < 75 ? 50 : 100;
    }

    private static final class ChainLiftRiderSound extends AbstractTickableSoundInstance
    {
        private final SledSeatEntity seat;

        private ChainLiftRiderSound(SledSeatEntity seat)
        {
            super(ModSounds.TOBOGGAN_CHAIN_LIFT.get(), SoundSource.PLAYERS, RandomSource.create());
            this.seat = seat;
            // The sound is relative with no attenuation, so it loops at a fixed volume for the
            // listener wherever the seat is.
            this.looping = true;
            this.delay = 0;
            this.relative = true;
            this.volume = 0.72F;
            this.pitch = 1.0F;
            this.attenuation = SoundInstance.Attenuation.NONE;
        }

        @Override
        public void tick()
        {
            Minecraft minecraft = Minecraft.getInstance();
            // These checks mirror the start conditions in onClientTick, so the sound stops itself
            // as soon as any of them fails.
            if (minecraft.player == null
                    || minecraft.player.getVehicle() != this.seat
                    || !this.seat.isChainLiftActive()
                    || !DemoFeatures.hasVehicleSounds()
                    || !LandenoConfig.CLIENT.tobogganLiftSounds.get())
            {
                this.stop();
                return;
            }

            // Pitch rises with speed: 0.55 + 0.18 × speed, clamped to 0.55–1.75; a speed of 2
            // gives 0.91, and any speed of about 6.67 or more gives 1.75.
            this.pitch = (float) Math.clamp(0.55D + this.seat.getSpeed() * 0.18D, 0.55D, 1.75D);
        }

        private SledSeatEntity getSeat()
        {
            return this.seat;
        }

        /**
         * This exposes the inherited protected stop() to the enclosing class, whose code is not in
         * a subclass body.
         */
        private void stopPlaying()
        {
            this.stop();
        }
    }

}
