/*
 * Plays looping client-side sounds for moving gondolas and cable routes, driven by payloads from
 * the server. update and updateCableRoute copy each payload's position and wheel speed into a
 * per-id state object, then start a sound if that state qualifies. The client tick counts down
 * support-release fades, restarts sounds the sound manager has stopped, and drops any state that
 * has not been refreshed in time. Each sound instance reads its live state object every tick to
 * move, repitch and rescale its volume, and stops itself once the state no longer qualifies or its
 * config toggle is off.
 */
package net.landeno.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.landeno.DemoFeatures;
import net.landeno.ModSounds;
import net.landeno.block.GondolaTrack;
import net.landeno.config.LandenoConfig;
import net.landeno.network.CablewayWheelSoundPayload;
import net.landeno.network.GondolaSoundPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "landeno", value = Dist.CLIENT)
public final class CablewaySoundClient {
    /**
     * Game ticks without a payload before a state is stopped and removed; the check is strict, so
     * a state last updated at tick 100 is dropped at tick 121.
     */
    private static final long SOUND_STATE_TIMEOUT_TICKS = 20L;
    /**
     * Length of the support-pass fade after payloads stop reporting passingSupport; supportFade
     * falls by 0.1 per client tick, from 1.0 to 0.
     */
    private static final int SUPPORT_RELEASE_TICKS = 10;
    /**
     * Per-tick movement, derived from wheel speed by GondolaTrack.movementPerTick, at or below
     * which a state counts as standing still.
     */
    private static final float MINIMUM_AUDIBLE_MOTION = 0.005F;
    /**
     * Full volume within 4 blocks of the player's eyes and silence from 88 blocks on;
     * distanceVolume scales the range between them.
     */
    private static final double FULL_VOLUME_DISTANCE = 4.0D;
    private static final double SILENT_DISTANCE = 88.0D;
    /**
     * Gondola states keyed by gondola UUID, one per gondola, created on its first payload and
     * removed on timeout or when the level is gone.
     */
    private static final Map<UUID, GondolaSoundState> GONDOLAS = new HashMap<>();
    private static final Map<Long, CableRouteSoundState> CABLE_ROUTES = new HashMap<>();

    private CablewaySoundClient() {
    }

    public static void update(GondolaSoundPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a level there is no game time to stamp, so the payload is dropped.
        if (minecraft.level == null) {
            return;
        }

        GondolaSoundState state = GONDOLAS.computeIfAbsent(payload.gondolaId(), GondolaSoundState::new);
        state.update(payload, minecraft.level.getGameTime());
        // Starting here rather than waiting for the next client tick lets the sound begin on the
        // same tick the payload arrives.
        state.ensurePlaying(minecraft);
    }

    public static void updateCableRoute(CablewayWheelSoundPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }

        CableRouteSoundState state = CABLE_ROUTES.computeIfAbsent(payload.routeId(), CableRouteSoundState::new);
        state.update(payload, minecraft.level.getGameTime());
        state.ensurePlaying(minecraft);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            // Leaving the world stops every sound and empties both maps, so no state carries over
            // into the next world.
            clearAll();
            return;
        }

        long gameTime = minecraft.level.getGameTime();
        Iterator<GondolaSoundState> iterator = GONDOLAS.values().iterator();
        while (iterator.hasNext()) {
            GondolaSoundState state = iterator.next();
            if (gameTime - state.lastUpdateTick > SOUND_STATE_TIMEOUT_TICKS) {
                state.stopAll();
                // Removing through the iterator is what allows deletion while iterating the map's
                // values.
                iterator.remove();
                continue;
            }

            // Fading first means a release counter that reaches 0 stops the sound in this same
            // tick's ensurePlaying.
            state.tickFade();
            // Also recreates a sound the sound manager stopped while the state still qualifies.
            state.ensurePlaying(minecraft);
        }

        Iterator<CableRouteSoundState> routeIterator = CABLE_ROUTES.values().iterator();
        while (routeIterator.hasNext()) {
            CableRouteSoundState state = routeIterator.next();
            if (gameTime - state.lastUpdateTick > SOUND_STATE_TIMEOUT_TICKS) {
                state.stopAll();
                routeIterator.remove();
                continue;
            }

            // Route states have no fade step; they only start or stop with movement.
            state.ensurePlaying(minecraft);
        }
    }

    private static void clearAll() {
        for (GondolaSoundState state : GONDOLAS.values()) {
            state.stopAll();
        }
        GONDOLAS.clear();
        for (CableRouteSoundState state : CABLE_ROUTES.values()) {
            state.stopAll();
        }
        CABLE_ROUTES.clear();
    }

    /**
     * Last payload snapshot for one gondola, plus the support-pass fade counter. Its
     * SupportPassSound holds a reference to it and reads these fields every tick.
     */
    private static final class GondolaSoundState {
        private final UUID id;
        private double x;
        private double y;
        private double z;
        private float wheelSpeed;
        private boolean passingSupport;
        /**
         * Set to SUPPORT_RELEASE_TICKS on leaving a support and counted down to 0; it stays 0
         * while passingSupport is true.
         */
        private int supportReleaseTicks;
        private long lastUpdateTick;
        private SupportPassSound supportSound;

        private GondolaSoundState(UUID id) {
            this.id = id;
        }

        private void update(GondolaSoundPayload payload, long gameTime) {
            this.x = payload.x();
            this.y = payload.y();
            this.z = payload.z();
            this.wheelSpeed = payload.wheelSpeed();
            // Only a true-to-false change arms the fade. A later false payload leaves the
            // countdown running, and a true payload zeroes it because passingSupport alone then
            // gives full fade. Example: true, then false sets 10; another false keeps counting
            // down.
            if (this.passingSupport && !payload.passingSupport()) {
                this.supportReleaseTicks = SUPPORT_RELEASE_TICKS;
            } else if (payload.passingSupport()) {
                this.supportReleaseTicks = 0;
            }
            this.passingSupport = payload.passingSupport();
            this.lastUpdateTick = gameTime;
        }

        private boolean isMoving() {
            return GondolaTrack.movementPerTick(this.wheelSpeed) > MINIMUM_AUDIBLE_MOTION;
        }

        private void tickFade() {
            if (!this.passingSupport && this.supportReleaseTicks > 0) {
                this.supportReleaseTicks--;
            }
        }

        /**
         * Example: 4 ticks after release the counter is 6, giving a fade of 0.6.
         */
        private float supportFade() {
            return this.passingSupport ? 1.0F : this.supportReleaseTicks / (float) SUPPORT_RELEASE_TICKS;
        }

        private boolean isAtOrLeavingSupport() {
            return this.passingSupport || this.supportReleaseTicks > 0;
        }

        private void ensurePlaying(Minecraft minecraft) {
            if (DemoFeatures.hasVehicleSounds()
                    && LandenoConfig.CLIENT.supportPassSounds.get()
                    && this.isAtOrLeavingSupport()
                    && this.isMoving()) {
                // A stopped tickable instance is not replayed; a fresh one is built and handed to
                // the sound manager instead.
                if (this.supportSound == null || this.supportSound.isStopped()) {
                    this.supportSound = new SupportPassSound(this);
                    minecraft.getSoundManager().play(this.supportSound);
                }
            } else if (this.supportSound != null) {
                // The reference is kept; the next qualifying call sees isStopped and creates a new
                // instance.
                this.supportSound.stopPlaying();
            }
        }

        private void stopAll() {
            if (this.supportSound != null) {
                this.supportSound.stopPlaying();
            }
        }
    }

    /**
     * Last payload snapshot for one cable route, shaped like GondolaSoundState but with no support
     * or fade handling.
     */
    private static final class CableRouteSoundState {
        private final long routeId;
        private double x;
        private double y;
        private double z;
        private float wheelSpeed;
        private long lastUpdateTick;
        private CableTravelSound cableSound;

        private CableRouteSoundState(long routeId) {
            this.routeId = routeId;
        }

        private void update(CablewayWheelSoundPayload payload, long gameTime) {
            this.x = payload.x();
            this.y = payload.y();
            this.z = payload.z();
            this.wheelSpeed = payload.wheelSpeed();
            this.lastUpdateTick = gameTime;
        }

        private boolean isMoving() {
            return GondolaTrack.movementPerTick(this.wheelSpeed) > MINIMUM_AUDIBLE_MOTION;
        }

        private void ensurePlaying(Minecraft minecraft) {
            if (DemoFeatures.hasVehicleSounds()
                    && LandenoConfig.CLIENT.cableTravelSounds.get()
                    && this.isMoving()) {
                // Same restart rule as the gondola state: a new instance only when none exists or
                // the last one has stopped.
                if (this.cableSound == null || this.cableSound.isStopped()) {
                    this.cableSound = new CableTravelSound(this);
                    minecraft.getSoundManager().play(this.cableSound);
                }
            } else if (this.cableSound != null) {
                this.cableSound.stopPlaying();
            }
        }

        private void stopAll() {
            if (this.cableSound != null) {
                this.cableSound.stopPlaying();
            }
        }
    }

    /**
     * Shared base for the looping positional sounds. Vanilla attenuation is switched off, so
     * distanceVolume alone decides how loudness falls with distance.
     */
    private abstract static class CablewayLoopSound extends AbstractTickableSoundInstance {
        private CablewayLoopSound(SoundEvent sound, double x, double y, double z) {
            super(sound, SoundSource.BLOCKS, RandomSource.create());
            this.looping = true;
            this.delay = 0;
            this.relative = false;
            this.attenuation = SoundInstance.Attenuation.NONE;
            this.x = x;
            this.y = y;
            this.z = z;
            // Silent until the first tick sets the volume from distance and speed.
            this.volume = 0.0F;
        }

        /**
         * Lets the sound manager start the instance even though its initial volume is 0.
         */
        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            // The owning state's ensurePlaying builds a new instance if the conditions hold again
            // later.
            if (!this.enabled() || !this.shouldContinue()) {
                this.stop();
                return;
            }

            this.x = this.sourceX();
            this.y = this.sourceY();
            this.z = this.sourceZ();
            float motion = (float) GondolaTrack.movementPerTick(this.wheelSpeed());
            // Reaches 1 when movement is about 0.556 per tick or more.
            float speedFactor = Math.clamp(motion * 1.8F, 0.0F, 1.0F);
            // Example for cable travel: movement 0.25 gives speedFactor 0.45, so pitch is 0.62 +
            // 0.45 × 1.02 ≈ 1.08.
            this.pitch = Math.clamp(this.basePitch() + speedFactor * this.pitchRange(), 0.5F, 1.8F);
            // Continuing the example: base volume 0.18 + 0.45 × 0.72 = 0.504, multiplied by fade
            // 1.0 and the distance factor.
            this.volume = Math.clamp(
                    (this.baseVolume() + speedFactor * this.volumeRange()) * this.fadeMultiplier() * distanceVolume(this.x, this.y, this.z),
                    0.0F,
                    1.0F
            );
        }

        protected abstract double sourceX();

        protected abstract double sourceY();

        protected abstract double sourceZ();

        protected abstract float wheelSpeed();

        protected abstract boolean enabled();

        protected abstract boolean shouldContinue();

        protected abstract float basePitch();

        protected abstract float pitchRange();

        protected abstract float baseVolume();

        protected abstract float volumeRange();

        /**
         * Default of no fade; only the support-pass sound overrides it.
         */
        protected float fadeMultiplier() {
            return 1.0F;
        }

        /**
         * Gives the enclosing states access to the protected stop.
         */
        void stopPlaying() {
            this.stop();
        }
    }

    /**
     * Maps the distance from the player's eyes linearly onto 0..1 between 4 and 88 blocks, then
     * bends the curve with a power of 1.35. Example: 46 blocks gives a progress of 0.5 and a
     * volume of 0.5^1.35 ≈ 0.39.
     */
    private static float distanceVolume(double x, double y, double z) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            // With no player there is no listener position, so the sound is silent.
            return 0.0F;
        }

        double distance = Math.sqrt(minecraft.player.getEyePosition().distanceToSqr(x, y, z));
        double progress = Math.clamp(
                (distance - FULL_VOLUME_DISTANCE) / (SILENT_DISTANCE - FULL_VOLUME_DISTANCE),
                0.0D,
                1.0D
        );
        return (float) Math.pow(1.0D - progress, 1.35D);
    }

    /**
     * Cable running sound for a route. Pitch runs from 0.62 to 1.64 and volume from 0.18 to 0.90
     * as speedFactor goes from 0 to 1, before the distance factor.
     */
    private static final class CableTravelSound extends CablewayLoopSound {
        private final CableRouteSoundState state;

        private CableTravelSound(CableRouteSoundState state) {
            super(ModSounds.GONDOLA_CABLE_TRAVEL.get(), state.x, state.y, state.z);
            this.state = state;
        }

        @Override
        protected double sourceX() {
            return this.state.x;
        }

        @Override
        protected double sourceY() {
            return this.state.y;
        }

        @Override
        protected double sourceZ() {
            return this.state.z;
        }

        @Override
        protected float wheelSpeed() {
            return this.state.wheelSpeed;
        }

        @Override
        protected boolean enabled() {
            return DemoFeatures.hasVehicleSounds() && LandenoConfig.CLIENT.cableTravelSounds.get();
        }

        @Override
        protected boolean shouldContinue() {
            // Stops as soon as the route's movement falls to the audible threshold.
            return this.state.isMoving();
        }

        @Override
        protected float basePitch() {
            return 0.62F;
        }

        @Override
        protected float pitchRange() {
            return 1.02F;
        }

        @Override
        protected float baseVolume() {
            return 0.18F;
        }

        @Override
        protected float volumeRange() {
            return 0.72F;
        }
    }

    /**
     * Sound of a gondola passing a support. Pitch runs from 0.70 to 1.65 and volume from 0.25 to
     * 0.90 with speed, all scaled by the release fade.
     */
    private static final class SupportPassSound extends CablewayLoopSound {
        private final GondolaSoundState state;

        private SupportPassSound(GondolaSoundState state) {
            super(ModSounds.GONDOLA_SUPPORT_PASS.get(), state.x, state.y, state.z);
            this.state = state;
        }

        @Override
        protected double sourceX() {
            return this.state.x;
        }

        @Override
        protected double sourceY() {
            return this.state.y;
        }

        @Override
        protected double sourceZ() {
            return this.state.z;
        }

        @Override
        protected float wheelSpeed() {
            return this.state.wheelSpeed;
        }

        @Override
        protected boolean enabled() {
            return DemoFeatures.hasVehicleSounds() && LandenoConfig.CLIENT.supportPassSounds.get();
        }

        @Override
        protected boolean shouldContinue() {
            // Stays alive through the release window, so the fade can reach zero instead of
            // cutting off abruptly.
            return this.state.isAtOrLeavingSupport() && this.state.isMoving();
        }

        @Override
        protected float basePitch() {
            return 0.70F;
        }

        @Override
        protected float pitchRange() {
            return 0.95F;
        }

        @Override
        protected float baseVolume() {
            return 0.25F;
        }

        @Override
        protected float volumeRange() {
            return 0.65F;
        }

        @Override
        protected float fadeMultiplier() {
            // The release fade scales only the volume; the pitch does not change.
            return this.state.supportFade();
        }
    }
}
