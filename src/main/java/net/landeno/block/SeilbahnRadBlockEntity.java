/*
 * Drives a cable-car wheel in Create's kinetic network: each wheel stores one partner wheel across
 * a cable route (with optional support positions) and optionally a transfer wheel whose link only
 * counts when both wheels point at each other. On the server tick it checks the transfer link on a
 * staggered schedule. While the partner is loaded, it forces sag to zero when the config disables
 * sag and reconciles shared route settings by revision number. The wheel with the smaller packed
 * position then sends cable sound packets to nearby players and pushes sag to supports. Changes
 * mark the block dirty and resync clients, and write/read persist all state as NBT.
 */
package net.landeno.block;

import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.landeno.config.LandenoConfig;
import net.landeno.network.CablewayWheelSoundPayload;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public class SeilbahnRadBlockEntity extends KineticBlockEntity
{

    /**
     * Station length is kept in 1..32 by both the setter and read; new wheels start at 2.
     */
    public static final int DEFAULT_STATION_LENGTH = 2;
    public static final int MIN_STATION_LENGTH = 1;
    public static final int MAX_STATION_LENGTH = 32;

    /**
     * Station swing defaults to its minimum of 5, while route swing defaults to its maximum of 50.
     */
    public static final int DEFAULT_STATION_SWING_ANGLE = 5;
    public static final int MIN_STATION_SWING_ANGLE = 5;
    public static final int MAX_STATION_SWING_ANGLE = 50;
    public static final int DEFAULT_ROUTE_SWING_ANGLE = 50;
    public static final int MIN_ROUTE_SWING_ANGLE = 5;
    public static final int MAX_ROUTE_SWING_ANGLE = 50;
    /**
     * Route sag stays in 0..4 and is forced to 0 whenever the server config flag for experimental
     * sag is off.
     */
    public static final int DEFAULT_ROUTE_SAG = 0;
    public static final int MIN_ROUTE_SAG = 0;
    public static final int MAX_ROUTE_SAG = 4;
    /**
     * While the moving state is unchanged, sound packets go out at most once every 5 game ticks.
     * The 96-block range is compared squared (9216) so no square root is needed per player.
     */
    private static final int CABLE_SOUND_SYNC_INTERVAL = 5;
    private static final double CABLE_SOUND_SYNC_RANGE = 96.0;
    private static final double CABLE_SOUND_SYNC_RANGE_SQR = CABLE_SOUND_SYNC_RANGE * CABLE_SOUND_SYNC_RANGE;

    /**
     * Null means unconnected. The link only counts as mutual when the wheel at this position
     * stores our position back, which getConnectedWheel and propagateRotationTo both check.
     */
    private BlockPos connectedPos = null;
    /**
     * Second, optional link to another wheel. Rotation passes over it only when both wheels name
     * each other and both have transfer enabled.
     */
    private BlockPos transferWheelPos;
    /**
     * Starts true, but read sets it false when no transfer wheel is stored, and clearTransferWheel
     * also resets it to false.
     */
    private boolean transferEnabled = true;
    /**
     * Replaced wholesale by connectTo and read, and cleared in place by clearConnection. Callers
     * only ever get an unmodifiable view of it.
     */
    private List<BlockPos> supportPositions = new ArrayList<>();

    private int stationLength = DEFAULT_STATION_LENGTH;
    private int stationSwingAngle = DEFAULT_STATION_SWING_ANGLE;
    private int routeSwingAngle = DEFAULT_ROUTE_SWING_ANGLE;

    private int routeSag = DEFAULT_ROUTE_SAG;
    /**
     * Clamped to 0..4 by both the setter and read.
     */
    private int stationMenuPage;
    /**
     * Stamp of the last route-setting edit. When the two wheels disagree, the higher stamp wins in
     * synchronizeRouteSettings.
     */
    private long routeSettingsRevision;
    private StationDoorMode outboundDoorMode = StationDoorMode.BOTH;
    private StationDoorMode returnDoorMode = StationDoorMode.BOTH;
    private boolean closeOutboundDoorsAfterWheel;
    private boolean closeReturnDoorsAfterWheel;
    private CablewayWheelColor wheelColor = CablewayWheelColor.RED;
    /**
     * Long.MIN_VALUE means no sound packet has been sent yet. wasCableSoundMoving remembers the
     * last state sent, so stopping produces exactly one final packet.
     */
    private long lastCableSoundSyncTick = Long.MIN_VALUE;
    private boolean wasCableSoundMoving;

    public SeilbahnRadBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state)
    {
        super(type, pos, state);
    }

    public CablewayWheelColor getWheelColor()
    {
        return this.wheelColor;
    }

    /**
     * Ignored on the client and before a level is attached, so the colour only changes server-side
     * and then reaches clients through settingsChanged.
     */
    public void setWheelColor(CablewayWheelColor wheelColor)
    {
        if (this.level == null || this.level.isClientSide())
        {
            return;
        }

        if (wheelColor != this.wheelColor)
        {
            this.wheelColor = wheelColor;
            this.settingsChanged();
        }
    }

    @Override
    public void tick()
    {
        super.tick();

        // Staggers the check across wheels: each one runs on one tick in 20, picked by its packed
        // position. For example, a position remainder of 7 runs at game times 7, 27, 47. floorMod
        // keeps negative packed positions in 0..19.
        if (this.transferWheelPos != null && this.level instanceof ServerLevel serverLevel
            && Math.floorMod(serverLevel.getGameTime(), 20L) == Math.floorMod(this.worldPosition.asLong(), 20L))
        {
            this.validateTransferLink(serverLevel);
        }

        // Everything below needs the server and a loaded wheel block entity at the partner
        // position.
        if (!(this.level instanceof ServerLevel serverLevel) || !this.hasLoadedConnection())
        {
            return;
        }
        // Enforcement runs before reconciliation, so a forced zero sag carries a fresh revision
        // and cannot be overwritten by the partner's older non-zero sag.
        this.enforceExperimentalCableSagSetting();
        this.synchronizeRouteSettings();
        // Only the wheel with the smaller packed position sends sound and pushes support sag, so
        // these are not done twice per route.
        if (!this.isCableSoundRouteOwner())
        {
            return;
        }
        this.syncCableDriveSound(serverLevel);

        if (Math.floorMod(serverLevel.getGameTime(), 20L) == Math.floorMod(this.worldPosition.asLong(), 20L))
        {
            this.synchronizeSupportSag();
        }
    }

    /**
     * For each player, finds the distance along the route nearest their eyes and turns it back
     * into a world point with pointAt. Both calls use the same endpoints, supports and both
     * station lengths. A packet keyed by this wheel's packed position is sent when that point is
     * within range.
     */
    private void syncCableDriveSound(ServerLevel serverLevel)
    {
        if (!(serverLevel.getBlockEntity(this.connectedPos) instanceof SeilbahnRadBlockEntity connectedWheel))
        {
            return;
        }

        float speed = this.getSpeed();
        // Speeds below 0.001 in magnitude count as stopped.
        boolean moving = Math.abs(speed) >= 1.0e-3F;
        long gameTime = serverLevel.getGameTime();
        // Staying stopped sends nothing. The first stopped tick after movement still goes through,
        // so clients get a final near-zero speed.
        if (!moving && !this.wasCableSoundMoving)
        {
            return;
        }
        // Throttles repeats of the same state. For example, if the last send was at tick 100 and
        // the wheel is still moving, ticks 101 to 104 are skipped and tick 105 sends. A change
        // between moving and stopped sends at once.
        if (moving == this.wasCableSoundMoving
            && this.lastCableSoundSyncTick != Long.MIN_VALUE
            && gameTime - this.lastCableSoundSyncTick < CABLE_SOUND_SYNC_INTERVAL)
        {
            return;
        }
        this.lastCableSoundSyncTick = gameTime;
        this.wasCableSoundMoving = moving;

        for (ServerPlayer player : serverLevel.players())
        {
            Vec3 listener = player.getEyePosition();
            double routeDistance = GondolaTrack.nearestDistance(
                this.worldPosition,
                this.connectedPos,
                1,
                listener,
                this.supportPositions,
                this.stationLength,
                connectedWheel.getStationLength()
            );
            Vec3 soundPoint = GondolaTrack.pointAt(
                this.worldPosition,
                this.connectedPos,
                1,
                routeDistance,
                this.supportPositions,
                this.stationLength,
                connectedWheel.getStationLength()
            );
            // The range test uses the nearest point on the cable, not the wheel itself, so a
            // player under the middle of a long span still gets the sound.
            if (player.distanceToSqr(soundPoint) <= CABLE_SOUND_SYNC_RANGE_SQR)
            {
                CablewayWheelSoundPayload payload = new CablewayWheelSoundPayload(
                    this.worldPosition.asLong(),
                    soundPoint.x,
                    soundPoint.y,
                    soundPoint.z,
                    speed
                );
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    /**
     * Deciding rule for which of the two wheels does per-route work: only the one whose packed
     * position compares lower owns it.
     */
    private boolean isCableSoundRouteOwner()
    {
        return this.connectedPos != null
            && Long.compare(this.worldPosition.asLong(), this.connectedPos.asLong()) < 0;
    }

    public int getStationLength()
    {
        return this.stationLength;
    }

    /**
     * Clamps before comparing, so 40 becomes 32 and 0 becomes 1. The block is only marked and
     * synced when the clamped value actually differs.
     */
    public void setStationLength(int length)
    {
        int clampedLength = Mth.clamp(length, MIN_STATION_LENGTH, MAX_STATION_LENGTH);
        if (this.stationLength != clampedLength)
        {
            this.stationLength = clampedLength;
            this.settingsChanged();
        }
    }

    public int getStationSwingAngle()
    {
        return this.stationSwingAngle;
    }

    public void setStationSwingAngle(int angle)
    {
        int clampedAngle = Mth.clamp(angle, MIN_STATION_SWING_ANGLE, MAX_STATION_SWING_ANGLE);
        if (this.stationSwingAngle != clampedAngle)
        {
            this.stationSwingAngle = clampedAngle;
            this.settingsChanged();
        }
    }

    public int getRouteSwingAngle()
    {
        return this.routeSwingAngle;
    }

    /**
     * Route swing and sag both go through updateRouteSettings so the partner wheel gets the same
     * values and revision.
     */
    public void setRouteSwingAngle(int angle)
    {
        this.updateRouteSettings(angle, this.routeSag);
    }

    public int getRouteSag()
    {
        return this.routeSag;
    }

    /**
     * Reads the server config on every call, so toggling the flag takes effect on the next tick
     * through enforceExperimentalCableSagSetting.
     */
    public static boolean isExperimentalCableSagEnabled()
    {
        return LandenoConfig.SERVER.enableExperimentalCableSag.get();
    }

    public void setRouteSag(int sag)
    {
        this.updateRouteSettings(this.routeSwingAngle, sag);
    }

    public int getStationMenuPage()
    {
        return this.stationMenuPage;
    }

    /**
     * Out-of-range pages are clamped, for example 7 becomes 4 and -1 becomes 0.
     */
    public void setStationMenuPage(int page)
    {
        int clampedPage = Mth.clamp(page, 0, 4);
        if (this.stationMenuPage != clampedPage)
        {
            this.stationMenuPage = clampedPage;
            this.settingsChanged();
        }
    }

    /**
     * Clamps both inputs, with sag forced to 0 when the config disables it. An edit that changes
     * nothing after clamping returns before a revision is spent.
     */
    private void updateRouteSettings(int swingAngle, int sag)
    {
        int clampedSwingAngle = Mth.clamp(swingAngle, MIN_ROUTE_SWING_ANGLE, MAX_ROUTE_SWING_ANGLE);
        int clampedSag = isExperimentalCableSagEnabled() ? Mth.clamp(sag, MIN_ROUTE_SAG, MAX_ROUTE_SAG) : MIN_ROUTE_SAG;
        if (this.routeSwingAngle == clampedSwingAngle && this.routeSag == clampedSag)
        {
            return;
        }

        // The new revision is at least the next game tick and always above the old one. For
        // example, old 10 at game time 500 gives 501, and old 900 at game time 500 gives 901.
        long revision = Math.max(this.routeSettingsRevision + 1L, this.level == null ? 1L : this.level.getGameTime() + 1L);
        this.applyRouteSettings(clampedSwingAngle, clampedSag, revision);

        // Only a mutually linked partner is updated here. If it is unloaded or one-sided, the
        // tick's reconciliation carries the settings over once getConnectedWheel finds it.
        SeilbahnRadBlockEntity connectedWheel = this.getConnectedWheel();
        if (connectedWheel != null)
        {
            connectedWheel.applyRouteSettings(clampedSwingAngle, clampedSag, revision);
        }
    }

    /**
     * Reconciles the pair: the higher revision pushes its swing and sag to the other, and on a tie
     * the wheel with the lower packed position wins. For example, if this wheel has rev 5 and
     * swing 30 and the partner has rev 7 and swing 20, this wheel adopts 20 with rev 7.
     */
    private void synchronizeRouteSettings()
    {
        SeilbahnRadBlockEntity connectedWheel = this.getConnectedWheel();
        if (connectedWheel == null)
        {
            return;
        }

        if (this.routeSwingAngle == connectedWheel.routeSwingAngle
            && this.routeSag == connectedWheel.routeSag
            && this.routeSettingsRevision == connectedWheel.routeSettingsRevision)
        {
            return;
        }

        if (this.routeSettingsRevision > connectedWheel.routeSettingsRevision
            || (this.routeSettingsRevision == connectedWheel.routeSettingsRevision
                && this.worldPosition.asLong() < connectedWheel.worldPosition.asLong()))
        {
            connectedWheel.applyRouteSettings(this.routeSwingAngle, this.routeSag, this.routeSettingsRevision);
        }
        else
        {
            this.applyRouteSettings(connectedWheel.routeSwingAngle, connectedWheel.routeSag, connectedWheel.routeSettingsRevision);
        }
    }

    /**
     * Returns the partner only when its stored connection points back here, so a one-sided link
     * yields null.
     */
    private SeilbahnRadBlockEntity getConnectedWheel()
    {
        if (this.level == null || this.connectedPos == null)
        {
            return null;
        }

        if (this.level.getBlockEntity(this.connectedPos) instanceof SeilbahnRadBlockEntity connectedWheel
            && this.worldPosition.equals(connectedWheel.connectedPos))
        {
            return connectedWheel;
        }

        return null;
    }

    /**
     * Does not clamp swing; every caller passes an already clamped value. Sag is re-clamped and
     * zeroed when disabled. Returning early on identical values keeps the tick-time reconciliation
     * from re-syncing clients every tick.
     */
    private void applyRouteSettings(int swingAngle, int sag, long revision)
    {
        if (this.routeSwingAngle == swingAngle && this.routeSag == sag && this.routeSettingsRevision == revision)
        {
            return;
        }

        this.routeSwingAngle = swingAngle;
        this.routeSag = isExperimentalCableSagEnabled() ? Mth.clamp(sag, MIN_ROUTE_SAG, MAX_ROUTE_SAG) : MIN_ROUTE_SAG;
        this.routeSettingsRevision = revision;
        // The new sag is registered with GondolaTrack for this route and pushed to support block
        // entities before clients are notified.
        this.registerRouteSag();
        this.synchronizeSupportSag();
        this.settingsChanged();
    }

    public StationDoorMode getDoorMode(int cableSide)
    {
        // Any cable side other than RETURN_CABLE maps to the outbound settings.
        return cableSide == GondolaTrack.RETURN_CABLE ? this.returnDoorMode : this.outboundDoorMode;
    }

    public void setDoorMode(int cableSide, StationDoorMode doorMode)
    {
        if (cableSide == GondolaTrack.RETURN_CABLE)
        {
            if (this.returnDoorMode != doorMode)
            {
                this.returnDoorMode = doorMode;
                this.settingsChanged();
            }
        }
        else if (this.outboundDoorMode != doorMode)
        {
            this.outboundDoorMode = doorMode;
            this.settingsChanged();
        }
    }

    /**
     * Same side mapping as getDoorMode: anything but RETURN_CABLE reads the outbound flag.
     */
    public boolean closesDoorsAfterWheel(int cableSide)
    {
        return cableSide == GondolaTrack.RETURN_CABLE ? this.closeReturnDoorsAfterWheel : this.closeOutboundDoorsAfterWheel;
    }

    public void setClosesDoorsAfterWheel(int cableSide, boolean closesAfterWheel)
    {
        if (cableSide == GondolaTrack.RETURN_CABLE)
        {
            if (this.closeReturnDoorsAfterWheel != closesAfterWheel)
            {
                this.closeReturnDoorsAfterWheel = closesAfterWheel;
                this.settingsChanged();
            }
        }
        else if (this.closeOutboundDoorsAfterWheel != closesAfterWheel)
        {
            this.closeOutboundDoorsAfterWheel = closesAfterWheel;
            this.settingsChanged();
        }
    }

    /**
     * Always marks the block for saving. Only on the server does it also send the block-entity
     * data and a block update with UPDATE_ALL so clients redraw.
     */
    private void settingsChanged()
    {
        this.setChanged();
        if (this.level != null && !this.level.isClientSide())
        {
            this.sendData();
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_ALL);
        }
    }

    public boolean hasConnection()
    {
        return this.connectedPos != null;
    }

    /**
     * Needs the partner's chunk loaded and a wheel there, but unlike getConnectedWheel does not
     * require the partner to point back.
     */
    public boolean hasLoadedConnection()
    {
        return this.connectedPos != null
            && this.level != null
            && this.level.isLoaded(this.connectedPos)
            && this.level.getBlockEntity(this.connectedPos) instanceof SeilbahnRadBlockEntity;
    }

    public BlockPos getConnectedRad()
    {
        return this.connectedPos;
    }

    public BlockPos getTransferWheel()
    {
        return this.transferWheelPos;
    }

    /**
     * Sets only this side of the link; the link becomes effective once the other wheel names this
     * one too. Kinetics are detached before the change, and connectionChanged flags a speed update
     * so the network is rebuilt. An immutable copy guards against a caller reusing a mutable
     * position.
     */
    public void setTransferWheel(BlockPos pos)
    {
        if (pos == null || pos.equals(this.transferWheelPos))
        {
            return;
        }

        if (this.level != null && !this.level.isClientSide())
        {
            this.detachKinetics();
        }

        this.transferWheelPos = pos.immutable();
        this.transferEnabled = true;
        this.connectionChanged();
    }

    public boolean isTransferEnabled()
    {
        return this.transferEnabled;
    }

    /**
     * Only acts on a mutual transfer link and sets both wheels to the same state. Both detach and
     * flag a speed update so their kinetic networks are recomputed with or without the transfer
     * edge.
     */
    public void setTransferEnabled(boolean enabled)
    {
        SeilbahnRadBlockEntity linkedWheel = this.level == null || this.transferWheelPos == null
            || !(this.level.getBlockEntity(this.transferWheelPos) instanceof SeilbahnRadBlockEntity linked)
            || !this.isReciprocallyLinkedTo(linked)
            ? null
            : linked;
        if (linkedWheel == null)
        {
            return;
        }

        // Nothing to do when both sides already hold the requested state.
        if (this.transferEnabled == enabled && linkedWheel.transferEnabled == enabled)
        {
            return;
        }

        if (this.level != null && !this.level.isClientSide())
        {
            this.detachKinetics();
            linkedWheel.detachKinetics();
        }

        this.transferEnabled = enabled;
        linkedWheel.transferEnabled = enabled;
        this.connectionChanged();
        linkedWheel.connectionChanged();
        this.updateSpeed = true;
        linkedWheel.updateSpeed = true;
    }

    /**
     * Clears the partner's side only if it is loaded and still points here, then always clears
     * this side.
     */
    public void releaseTransferLink()
    {
        BlockPos partnerPos = this.transferWheelPos;
        if (partnerPos == null)
        {
            return;
        }

        if (this.level != null && !this.level.isClientSide()
            && this.level.isLoaded(partnerPos)
            && this.level.getBlockEntity(partnerPos) instanceof SeilbahnRadBlockEntity partner
            && this.worldPosition.equals(partner.transferWheelPos))
        {
            partner.clearTransferWheel();
        }

        this.clearTransferWheel();
    }

    /**
     * Drops the link when this wheel lost its cable connection, or when the partner is missing,
     * points elsewhere, or has no connection. An unloaded partner chunk keeps the link untouched
     * rather than breaking it.
     */
    private void validateTransferLink(ServerLevel serverLevel)
    {
        if (this.transferWheelPos == null)
        {
            return;
        }

        if (!this.hasConnection())
        {
            this.clearTransferWheel();
            return;
        }

        if (!serverLevel.isLoaded(this.transferWheelPos))
        {
            return;
        }

        if (!(serverLevel.getBlockEntity(this.transferWheelPos) instanceof SeilbahnRadBlockEntity partner)
            || !this.worldPosition.equals(partner.transferWheelPos)
            || !partner.hasConnection())
        {
            this.clearTransferWheel();
        }
    }

    /**
     * Does nothing when no transfer wheel is set; otherwise detaches kinetics before removing the
     * edge.
     */
    public void clearTransferWheel()
    {
        if (this.transferWheelPos != null)
        {
            if (this.level != null && !this.level.isClientSide())
            {
                this.detachKinetics();
            }

            this.transferWheelPos = null;
            this.transferEnabled = false;
            this.connectionChanged();
        }
    }

    /**
     * Read-only view of the current list; callers cannot change supports through it.
     */
    public List<BlockPos> getSupportPositions()
    {
        return Collections.unmodifiableList(this.supportPositions);
    }

    /**
     * True only when each wheel stores the other as its transfer wheel; null is never linked.
     */
    public boolean isReciprocallyLinkedTo(SeilbahnRadBlockEntity other)
    {
        return other != null
            && this.transferWheelPos != null
            && this.transferWheelPos.equals(other.getBlockPos())
            && this.worldPosition.equals(other.transferWheelPos);
    }

    /**
     * Always shows the station length. With a loaded partner it adds the straight-line distance,
     * support count, cable length along the route and RPM, shown red at zero speed. Otherwise it
     * shows a loading line if a connection is stored, or a not-connected line. Returning true
     * keeps the goggle overlay shown.
     */
    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking)
    {
        super.addToGoggleTooltip(tooltip, isPlayerSneaking);

        tooltip.add(Component.literal("    ")
            .append(Component.translatable("goggle.landeno.station_length")
                .withStyle(ChatFormatting.GRAY)));
        tooltip.add(Component.literal("        ")
            .append(Component.translatable("gui.landeno.blocks", this.getStationLength())
                .withStyle(ChatFormatting.AQUA)));

        if (this.hasLoadedConnection())
        {
            SeilbahnRadBlockEntity connectedWheel = (SeilbahnRadBlockEntity) this.level.getBlockEntity(this.connectedPos);
            // Straight distance between wheel positions, e.g. 30 east and 40 up gives distSqr
            // 2500, shown as 50.0. The cable length from totalLength also takes supports and both
            // station lengths into account.
            double distance = Math.sqrt(this.worldPosition.distSqr(this.connectedPos));
            double cableLength = GondolaTrack.totalLength(
                this.worldPosition,
                this.connectedPos,
                this.supportPositions,
                this.getStationLength(),
                connectedWheel.getStationLength()
            );

            tooltip.add(Component.literal("    ")
                .append(Component.translatable("goggle.landeno.connection_distance")
                    .withStyle(ChatFormatting.GRAY)));
            tooltip.add(Component.literal("        ")
                .append(Component.translatable("gui.landeno.blocks", String.format("%.1f", distance))
                    .withStyle(ChatFormatting.AQUA)));

            tooltip.add(Component.literal("    ")
                .append(Component.translatable("goggle.landeno.support_count")
                    .withStyle(ChatFormatting.GRAY)));
            tooltip.add(Component.literal("        ")
                .append(Component.translatable("goggle.landeno.support_count_value", this.supportPositions.size())
                    .withStyle(ChatFormatting.AQUA)));

            tooltip.add(Component.literal("    ")
                .append(Component.translatable("goggle.landeno.cable_length")
                    .withStyle(ChatFormatting.GRAY)));
            tooltip.add(Component.literal("        ")
                .append(Component.translatable("gui.landeno.blocks", String.format("%.1f", cableLength))
                    .withStyle(ChatFormatting.AQUA)));
            tooltip.add(Component.literal("    ")
                .append(Component.translatable("goggle.landeno.rotation_speed")
                    .withStyle(ChatFormatting.GRAY)));
            tooltip.add(Component.literal("        ")
                .append(Component.translatable("goggle.landeno.rpm", String.format("%.1f", Math.abs(this.getSpeed())))
                    .withStyle(this.getSpeed() == 0.0f ? ChatFormatting.RED : ChatFormatting.GREEN)));
        }
        else if (this.hasConnection())
        {
            tooltip.add(Component.literal("    ")
                .append(Component.translatable("goggle.landeno.connection_loading")
                    .withStyle(ChatFormatting.YELLOW)));
        }
        else
        {
            tooltip.add(Component.literal("    ")
                .append(Component.translatable("goggle.landeno.not_connected")
                    .withStyle(ChatFormatting.RED)));
        }

        return true;
    }

    /**
     * Connects with no supports in between.
     */
    public void connectTo(BlockPos pos)
    {
        this.connectTo(pos, List.of());
    }

    /**
     * Sets only this side of the cable link, so the partner must be connected back for rotation to
     * pass. The supports list is copied so later changes by the caller do not affect the route.
     * When the partner changes, the old route's sag entry is cleared before connectionChanged
     * registers the new one.
     */
    public void connectTo(BlockPos pos, List<BlockPos> supports)
    {
        if (this.level != null && !this.level.isClientSide())
        {
            this.detachKinetics();
        }
        if (this.connectedPos != null && !this.connectedPos.equals(pos))
        {
            GondolaTrack.clearRouteSag(this.worldPosition, this.connectedPos);
        }
        this.connectedPos = pos;
        this.supportPositions = new ArrayList<>(supports);
        this.connectionChanged();
    }

    /**
     * Releases the transfer link first, because validateTransferLink would drop it anyway once
     * this wheel has no connection.
     */
    public void clearConnection()
    {
        this.releaseTransferLink();
        if (this.level != null && !this.level.isClientSide())
        {
            this.detachKinetics();
        }
        GondolaTrack.clearRouteSag(this.worldPosition, this.connectedPos);
        this.connectedPos = null;
        this.supportPositions.clear();
        this.connectionChanged();
    }

    public AABB getRenderBoundingBox()
    {
        // Inflating by 3 blocks in every direction gives a 7x7x7 box around the wheel.
        return new AABB(this.worldPosition).inflate(3.0D);
    }

    /**
     * Adds the loaded partner, and the transfer wheel when the link is mutual, enabled on both
     * sides and loaded, to the positions Create checks. propagateRotationTo then decides the ratio
     * for each.
     */
    @Override
    public List<BlockPos> addPropagationLocations(IRotate block, BlockState state, List<BlockPos> neighbours)
    {
        if (this.connectedPos != null && this.level != null && this.level.isLoaded(this.connectedPos))
        {
            neighbours.add(this.connectedPos);
        }

        if (this.transferEnabled && this.transferWheelPos != null && this.level != null && this.level.isLoaded(this.transferWheelPos)
            && this.level.getBlockEntity(this.transferWheelPos) instanceof SeilbahnRadBlockEntity linkedWheel
            && linkedWheel.isTransferEnabled()
            && this.isReciprocallyLinkedTo(linkedWheel))
        {
            neighbours.add(this.transferWheelPos);
        }

        return super.addPropagationLocations(block, state, neighbours);
    }

    /**
     * A ratio of 1 passes the same speed and direction, and 0 means no link. The partner check
     * comes first, so a position that is both partner and transfer wheel follows the partner rule.
     */
    @Override
    public float propagateRotationTo(KineticBlockEntity target, BlockState stateFrom, BlockState stateTo, BlockPos diff, boolean connectedViaAxes, boolean connectedViaCogs)
    {
        if (this.connectedPos != null && this.connectedPos.equals(target.getBlockPos()))
        {
            if (target instanceof SeilbahnRadBlockEntity targetWheel && this.worldPosition.equals(targetWheel.getConnectedRad()))
            {
                return 1.0F;
            }

            return 0.0F;
        }

        if (this.transferWheelPos != null && this.transferWheelPos.equals(target.getBlockPos()))
        {
            if (this.transferEnabled && target instanceof SeilbahnRadBlockEntity targetWheel && targetWheel.isTransferEnabled() && this.isReciprocallyLinkedTo(targetWheel))
            {
                return 1.0F;
            }

            return 0.0F;
        }

        return super.propagateRotationTo(target, stateFrom, stateTo, diff, connectedViaAxes, connectedViaCogs);
    }

    /**
     * Like settingsChanged, but also re-registers route sag and flags a kinetic speed update,
     * because the set of linked positions may have changed.
     */
    private void connectionChanged()
    {
        this.registerRouteSag();
        this.setChanged();
        if (this.level != null && !this.level.isClientSide())
        {
            this.updateSpeed = true;
            this.sendData();
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Door modes are saved as ordinals, so reordering StationDoorMode changes how saved values are
     * read back. Supports are only written alongside a connection, and the transfer wheel is saved
     * as a packed long.
     */
    @Override
    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket)
    {
        super.write(tag, registries, clientPacket);
        tag.putInt("StationLength", this.stationLength);
        tag.putInt("StationSwingAngle", this.stationSwingAngle);
        tag.putInt("RouteSwingAngle", this.routeSwingAngle);
        tag.putInt("RouteSag", this.routeSag);
        tag.putInt("StationMenuPage", this.stationMenuPage);
        tag.putLong("RouteSettingsRevision", this.routeSettingsRevision);
        tag.putInt("OutboundDoorMode", this.outboundDoorMode.ordinal());
        tag.putInt("ReturnDoorMode", this.returnDoorMode.ordinal());
        tag.putBoolean("CloseOutboundDoorsAfterWheel", this.closeOutboundDoorsAfterWheel);
        tag.putBoolean("CloseReturnDoorsAfterWheel", this.closeReturnDoorsAfterWheel);
        tag.putString("WheelColor", this.wheelColor.getSerializedName());
        if (this.connectedPos != null)
        {
            tag.putInt("ConnectedX", this.connectedPos.getX());
            tag.putInt("ConnectedY", this.connectedPos.getY());
            tag.putInt("ConnectedZ", this.connectedPos.getZ());
            tag.putLongArray("SupportPositions", this.supportPositions.stream().mapToLong(BlockPos::asLong).toArray());
        }

        if (this.transferWheelPos != null)
        {
            tag.putLong("TransferWheel", this.transferWheelPos.asLong());
            tag.putBoolean("TransferEnabled", this.transferEnabled);
        }
    }

    /**
     * Clamps every stored number. Missing door modes become BOTH, and a transfer wheel without a
     * TransferEnabled key reads as enabled.
     */
    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket)
    {
        super.read(tag, registries, clientPacket);
        // Captured before being overwritten, so a changed or removed partner can have its stale
        // route sag cleared below.
        BlockPos previousConnectedPos = this.connectedPos;
        this.stationLength = Mth.clamp(
            tag.contains("StationLength") ? tag.getInt("StationLength") : DEFAULT_STATION_LENGTH,
            MIN_STATION_LENGTH,
            MAX_STATION_LENGTH
        );
        this.stationSwingAngle = Mth.clamp(
            tag.contains("StationSwingAngle") ? tag.getInt("StationSwingAngle") : DEFAULT_STATION_SWING_ANGLE,
            MIN_STATION_SWING_ANGLE,
            MAX_STATION_SWING_ANGLE
        );
        this.routeSwingAngle = Mth.clamp(
            tag.contains("RouteSwingAngle") ? tag.getInt("RouteSwingAngle") : DEFAULT_ROUTE_SWING_ANGLE,
            MIN_ROUTE_SWING_ANGLE,
            MAX_ROUTE_SWING_ANGLE
        );
        this.routeSag = Mth.clamp(
            tag.contains("RouteSag") ? tag.getInt("RouteSag") : DEFAULT_ROUTE_SAG,
            MIN_ROUTE_SAG,
            MAX_ROUTE_SAG
        );
        // Only the server forces sag to zero here; clients keep whatever sag the server sent.
        if (this.level != null && !this.level.isClientSide() && !isExperimentalCableSagEnabled())
        {
            this.routeSag = MIN_ROUTE_SAG;
        }
        this.stationMenuPage = Mth.clamp(tag.contains("StationMenuPage") ? tag.getInt("StationMenuPage") : 0, 0, 4);
        this.routeSettingsRevision = tag.contains("RouteSettingsRevision") ? tag.getLong("RouteSettingsRevision") : 0L;
        this.outboundDoorMode = tag.contains("OutboundDoorMode")
            ? StationDoorMode.byId(tag.getInt("OutboundDoorMode"))
            : StationDoorMode.BOTH;
        this.returnDoorMode = tag.contains("ReturnDoorMode")
            ? StationDoorMode.byId(tag.getInt("ReturnDoorMode"))
            : StationDoorMode.BOTH;
        this.closeOutboundDoorsAfterWheel = tag.getBoolean("CloseOutboundDoorsAfterWheel");
        this.closeReturnDoorsAfterWheel = tag.getBoolean("CloseReturnDoorsAfterWheel");
        this.wheelColor = CablewayWheelColor.byName(tag.getString("WheelColor"));
        if (tag.contains("ConnectedX"))
        {
            this.connectedPos = new BlockPos(tag.getInt("ConnectedX"), tag.getInt("ConnectedY"), tag.getInt("ConnectedZ"));
        }
        else
        {
            this.connectedPos = null;
        }

        this.transferWheelPos = tag.contains("TransferWheel") ? BlockPos.of(tag.getLong("TransferWheel")) : null;
        this.transferEnabled = this.transferWheelPos != null && (!tag.contains("TransferEnabled") || tag.getBoolean("TransferEnabled"));

        // Always rebuilt; with no SupportPositions key, getLongArray yields an empty array and the
        // list stays empty.
        this.supportPositions = new ArrayList<>();
        for (long support : tag.getLongArray("SupportPositions"))
        {
            this.supportPositions.add(BlockPos.of(support));
        }

        if (previousConnectedPos != null && !previousConnectedPos.equals(this.connectedPos))
        {
            GondolaTrack.clearRouteSag(this.worldPosition, previousConnectedPos);
        }
        this.registerRouteSag();
    }

    /**
     * Publishes this route's sag to GondolaTrack keyed by both endpoints; an unconnected wheel
     * registers nothing.
     */
    private void registerRouteSag()
    {
        if (this.connectedPos != null)
        {
            GondolaTrack.updateRouteSag(this.worldPosition, this.connectedPos, this.routeSag);
        }
    }

    /**
     * Server only. Support positions without a support block entity, such as unloaded or removed
     * ones, are skipped.
     */
    private void synchronizeSupportSag()
    {
        if (this.level == null || this.level.isClientSide())
        {
            return;
        }

        for (BlockPos supportPos : this.supportPositions)
        {
            if (this.level.getBlockEntity(supportPos) instanceof CablewaySupportBlockEntity support)
            {
                support.setRouteSag(this.routeSag);
            }
        }
    }

    /**
     * Called only from tick after the server check, so level is set here. The zero sag goes to
     * both wheels with one fresh revision, so the partner cannot later restore the old sag through
     * reconciliation.
     */
    private void enforceExperimentalCableSagSetting()
    {
        if (isExperimentalCableSagEnabled() || this.routeSag == MIN_ROUTE_SAG)
        {
            return;
        }

        long revision = Math.max(this.routeSettingsRevision + 1L, this.level.getGameTime() + 1L);
        this.applyRouteSettings(this.routeSwingAngle, MIN_ROUTE_SAG, revision);

        SeilbahnRadBlockEntity connectedWheel = this.getConnectedWheel();
        if (connectedWheel != null)
        {
            connectedWheel.applyRouteSettings(this.routeSwingAngle, MIN_ROUTE_SAG, revision);
        }
    }

    /**
     * Ordinals are what write stores. byId maps out-of-range ids such as -1 or 4 to BOTH.
     */
    public enum StationDoorMode
    {
        NONE,
        LEFT,
        RIGHT,
        BOTH;

        public static StationDoorMode byId(int id)
        {
            StationDoorMode[] values = values();
            return id >= 0 && id < values.length ? values[id] : BOTH;
        }
    }
}
