/*
 * Holds a per-block station length, counted in blocks, as a Create scroll value limited to 1 to 32
 * with a default of 2. The constructor sets the range, the starting value and the text formatter.
 * createBoard builds the settings board the player edits. read restores the stored value and falls
 * back to the default when the tag lacks it or holds a value under the minimum.
 */
package net.landeno.block;

import com.google.common.collect.ImmutableList;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBoard;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsFormatter;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

final class StationLengthValueBehaviour extends ScrollValueBehaviour {
    static final int DEFAULT_LENGTH = 2;
    static final int MIN_LENGTH = 1;
    static final int MAX_LENGTH = 32;

    StationLengthValueBehaviour(final SmartBlockEntity blockEntity, final ValueBoxTransform slot) {
        super(Component.translatable("gui.landeno.station_length"),
                blockEntity, slot);
        between(MIN_LENGTH, MAX_LENGTH);
        // The starting length, which read replaces once a saved value is loaded.
        value = DEFAULT_LENGTH;
        withFormatter(length -> Component.translatable("gui.landeno.blocks", length).getString());
    }

    @Override
    public ValueSettingsBoard createBoard(final Player player, final BlockHitResult hitResult) {
        // MAX_LENGTH bounds the board, which has a single row labelled with the station length and
        // shows each setting as a block count.
        return new ValueSettingsBoard(label, MAX_LENGTH, 4,
                ImmutableList.of(Component.translatable("gui.landeno.station_length")),
                new ValueSettingsFormatter(settings ->
                        Component.translatable("gui.landeno.blocks", settings.value())));
    }

    @Override
    public String getClipboardKey() {
        // Tag key under which Create's clipboard copies and pastes this value.
        return "StationLength";
    }

    @Override
    public boolean bypassesInput(final ItemStack heldItem) {
        // A held item skips the value box input, so the value is changed with an empty hand and an
        // item keeps its own use on the block.
        return !heldItem.isEmpty();
    }

    @Override
    public void read(final CompoundTag nbt, final HolderLookup.Provider registries, final boolean clientPacket) {
        super.read(nbt, registries, clientPacket);
        // Missing or invalid stored values fall back to the default length
        if (!nbt.contains("ScrollValue") || value < MIN_LENGTH) {
            // For example, a tag without ScrollValue, or one storing 0, leaves the length at 2.
            value = DEFAULT_LENGTH;
        }
    }
}
