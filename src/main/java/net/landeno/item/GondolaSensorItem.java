/*
 * Lets a player pick a point on a cable route between two linked wheels by looking at it, then
 * places a sensor block set up for that point. The pick is kept in the stack's custom data between
 * uses. On the server, use and useOn search for a cable in view and store the nearest hit. useOn
 * only falls through to normal block placement when the stack already holds a pick. place then
 * applies the stored pick to the new sensor's block entity and clears it from the stack. Every
 * entry point is gated on DemoFeatures.hasGondolaSensor().
 */
package net.landeno.item;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.landeno.DemoFeatures;
import net.landeno.block.GondolaSensorBlockEntity;
import net.landeno.block.GondolaTrack;
import net.landeno.block.SeilbahnRadBlockEntity;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

public class GondolaSensorItem extends BlockItem {
    /**
     * These keys hold one stored pick in the stack's custom data. readSelection counts a pick as
     * present only when both wheel keys exist.
     */
    private static final String FIRST_WHEEL_KEY = "SensorFirstWheel";
    private static final String SECOND_WHEEL_KEY = "SensorSecondWheel";
    private static final String SIDE_KEY = "SensorSide";
    private static final String DISTANCE_KEY = "SensorDistance";
    /**
     * Furthest distance, measured along the view direction from the eye, at which a cable point
     * can still be picked.
     */
    private static final double MAX_REACH = 6.5;
    /**
     * Largest gap between a cable point and the view ray that still counts as looking at it. It is
     * also the starting best gap, so points farther off are never chosen.
     */
    private static final double MAX_RAY_DISTANCE = 0.55;
    /**
     * Chunks scanned on each side of the player's chunk, a 65 by 65 grid of which only loaded
     * chunks are read.
     */
    private static final int CHUNK_RADIUS = 32;

    public GondolaSensorItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!DemoFeatures.hasGondolaSensor()) {
            return InteractionResult.FAIL;
        }

        Level level = context.getLevel();
        ItemStack stack = context.getItemInHand();
        Player player = context.getPlayer();
        // Without a player there is no eye position or look ray to search from.
        if (player == null) {
            return InteractionResult.PASS;
        }

        // The client cannot run the search, so it only goes on to block placement when the stack
        // already carries a pick; the server makes the real decision.
        if (level.isClientSide()) {
            return hasSelection(stack) ? super.useOn(context) : InteractionResult.SUCCESS;
        }

        // A cable in view wins over placing: it replaces any stored pick and no block is placed by
        // this click.
        CableTarget target = findLookedAtCable(level, player);
        if (target != null) {
            storeSelection(stack, target);
            player.displayClientMessage(Component.translatable("message.landeno.sensor_point_selected"), true);
            level.playSound(null, player.blockPosition(), SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.7f, 1.25f);
            return InteractionResult.SUCCESS;
        }

        // With no cable in view, a block is only placed from a stack that already holds a pick.
        if (!hasSelection(stack)) {
            player.displayClientMessage(Component.translatable("message.landeno.sensor_cable_required"), true);
            return InteractionResult.FAIL;
        }

        // Normal BlockItem placement, which goes through the place override below.
        return super.useOn(context);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!DemoFeatures.hasGondolaSensor()) {
            return InteractionResultHolder.fail(stack);
        }
        if (level.isClientSide()) {
            return InteractionResultHolder.success(stack);
        }

        CableTarget target = findLookedAtCable(level, player);
        if (target == null) {
            player.displayClientMessage(Component.translatable("message.landeno.sensor_cable_required"), true);
            return InteractionResultHolder.fail(stack);
        }

        // Overwrites any earlier pick on the stack.
        storeSelection(stack, target);
        player.displayClientMessage(Component.translatable("message.landeno.sensor_point_selected"), true);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        if (!DemoFeatures.hasGondolaSensor()) {
            return InteractionResult.FAIL;
        }
        // The block and its block entity must exist before they can be configured, so super.place
        // runs first. The rest is skipped on the client or when nothing was placed.
        InteractionResult result = super.place(context);
        if (context.getLevel().isClientSide() || !result.consumesAction()) {
            return result;
        }

        ItemStack stack = context.getItemInHand();
        CableTarget selection = readSelection(stack);
        BlockPos clickedPos = context.getClickedPos();
        // If the clicked block is now the sensor, it was placed in that spot; otherwise it went to
        // the neighbour on the clicked face. For example, clicking the top of a block at (0,64,0)
        // gives (0,65,0).
        BlockPos placedPos = context.getLevel().getBlockState(clickedPos).is(getBlock()) ? clickedPos : clickedPos.relative(context.getClickedFace());
        // A stack without a pick still places a sensor, just unconfigured. The pick is cleared
        // only once it has been applied to a sensor block entity.
        if (selection != null && context.getLevel().getBlockEntity(placedPos) instanceof GondolaSensorBlockEntity sensor) {
            sensor.configure(selection.firstWheel(), selection.secondWheel(), selection.side(), selection.distance());
            clearSelection(stack);

            Player player = context.getPlayer();
            if (player != null) {
                player.displayClientMessage(Component.translatable("message.landeno.sensor_placed"), true);
            }
        }
        return result;
    }

    /**
     * Samples every valid cable route in loaded chunks near the player. Returns the sample nearest
     * the view ray within reach, breaking ties by the smaller distance along the ray, or null if
     * none is close enough.
     */
    private CableTarget findLookedAtCable(Level level, Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        BlockPos playerPos = player.blockPosition();
        // Shifting by 4 turns a block coordinate into its chunk coordinate, rounding down for
        // negatives: x = -1 gives chunk -1.
        int centreChunkX = playerPos.getX() >> 4;
        int centreChunkZ = playerPos.getZ() >> 4;
        Set<RouteKey> checkedRoutes = new HashSet<>();
        CableTarget closest = null;
        double bestRayDistance = MAX_RAY_DISTANCE;
        double bestProjection = Double.MAX_VALUE;

        for (int chunkX = centreChunkX - CHUNK_RADIUS; chunkX <= centreChunkX + CHUNK_RADIUS; chunkX++) {
            for (int chunkZ = centreChunkZ - CHUNK_RADIUS; chunkZ <= centreChunkZ + CHUNK_RADIUS; chunkZ++) {
                // Only chunks that are already loaded are scanned.
                if (!level.hasChunk(chunkX, chunkZ)) {
                    continue;
                }
                LevelChunk chunk = level.getChunk(chunkX, chunkZ);
                for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                    if (!(blockEntity instanceof SeilbahnRadBlockEntity wheel) || !wheel.hasConnection()) {
                        continue;
                    }
                    BlockPos linked = wheel.getConnectedRad();
                    // RouteKey orders the two ends, so a route gives the same key from either
                    // wheel. The set makes each route get sampled once even when both wheels are
                    // found.
                    RouteKey key = RouteKey.of(wheel.getBlockPos(), linked);
                    if (!checkedRoutes.add(key)) {
                        continue;
                    }
                    // A route counts only when both ends hold wheels that point at each other;
                    // one-sided links are skipped.
                    if (!(level.getBlockEntity(key.first()) instanceof SeilbahnRadBlockEntity first)
                            || !(level.getBlockEntity(key.second()) instanceof SeilbahnRadBlockEntity second)
                            || !key.second().equals(first.getConnectedRad())
                            || !key.first().equals(second.getConnectedRad())) {
                        continue;
                    }

                    // Length and sample points always start from the lower-keyed wheel and use its
                    // support positions, so stored distances are measured from that end.
                    double length = GondolaTrack.totalLength(key.first(), key.second(), first.getSupportPositions(),
                            first.getStationLength(), second.getStationLength());
                    // About 8 samples per block, clamped to 64..4096. For example, length 20 gives
                    // 160 samples (161 points 0.125 apart), length 3 gives 64, and length 1000
                    // gives 4096.
                    int samples = Math.min(4096, Math.max(64, (int) Math.ceil(length * 8.0)));
                    for (int index = 0; index <= samples; index++) {
                        // Runs from 0 to the full length inclusive, so both route ends are tested.
                        double distance = length * index / samples;
                        Vec3 point = GondolaTrack.gondolaPointAt(key.first(), key.second(), 1, distance,
                                first.getSupportPositions(), first.getStationLength(), second.getStationLength());
                        Vec3 offset = point.subtract(eye);
                        // Since look is a unit vector, the dot product is the point's distance
                        // along the view ray. Points behind the eye or beyond MAX_REACH are
                        // skipped.
                        double projection = offset.dot(look);
                        if (projection <= 0.0 || projection > MAX_REACH) {
                            continue;
                        }
                        // The distance from the point to its foot on the ray is its sideways gap
                        // from the player's line of sight.
                        double rayDistance = point.distanceTo(eye.add(look.scale(projection)));
                        // Strict comparisons keep the first sample found among exact ties.
                        if (rayDistance < bestRayDistance
                                || rayDistance == bestRayDistance && projection < bestProjection) {
                            bestRayDistance = rayDistance;
                            bestProjection = projection;
                            // Always stores side 1, matching the side the point was sampled with.
                            closest = new CableTarget(key.first(), key.second(), 1, distance);
                        }
                    }
                }
            }
        }
        return closest;
    }

    /**
     * Copies the existing custom data and adds the four keys, so unrelated custom data survives.
     * Wheel positions are packed with BlockPos.asLong.
     */
    private static void storeSelection(ItemStack stack, CableTarget target) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putLong(FIRST_WHEEL_KEY, target.firstWheel().asLong());
        tag.putLong(SECOND_WHEEL_KEY, target.secondWheel().asLong());
        tag.putInt(SIDE_KEY, target.side());
        tag.putDouble(DISTANCE_KEY, target.distance());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Returns null unless both wheel keys are present. If side or distance is absent,
     * CompoundTag's getters give 0.
     */
    private static CableTarget readSelection(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!tag.contains(FIRST_WHEEL_KEY) || !tag.contains(SECOND_WHEEL_KEY)) {
            return null;
        }
        return new CableTarget(
                BlockPos.of(tag.getLong(FIRST_WHEEL_KEY)),
                BlockPos.of(tag.getLong(SECOND_WHEEL_KEY)),
                tag.getInt(SIDE_KEY),
                tag.getDouble(DISTANCE_KEY)
        );
    }

    private static boolean hasSelection(ItemStack stack) {
        return readSelection(stack) != null;
    }

    private static void clearSelection(ItemStack stack) {
        // Only the sensor keys are removed; other custom data on the stack is kept, and with none
        // left the component goes, so the stack stacks with fresh sensors again.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.remove(FIRST_WHEEL_KEY);
        tag.remove(SECOND_WHEEL_KEY);
        tag.remove(SIDE_KEY);
        tag.remove(DISTANCE_KEY);
        CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
                                TooltipFlag tooltipFlag) {
        // The shift hint always shows; the two detail lines appear only while Shift is held.
        tooltip.add(Component.translatable("tooltip.landeno.hold_shift").withStyle(ChatFormatting.DARK_PURPLE));
        if (Screen.hasShiftDown()) {
            tooltip.add(Component.translatable("tooltip.landeno.gondola_sensor.1").withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.translatable("tooltip.landeno.gondola_sensor.2").withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Order is by packed position, so (a, b) and (b, a) map to one key.
     */
    private record RouteKey(BlockPos first, BlockPos second) {
        private static RouteKey of(BlockPos first, BlockPos second) {
            return first.asLong() <= second.asLong() ? new RouteKey(first, second) : new RouteKey(second, first);
        }
    }

    /**
     * firstWheel is the lower-keyed end of the route. distance is measured along the route from
     * it, as passed to GondolaTrack.gondolaPointAt.
     */
    private record CableTarget(BlockPos firstWheel, BlockPos secondWheel, int side, double distance) {
    }
}
