// Stand-in for Create's ValueSettingsFormatter (com.simibubi.create.foundation.blockEntity.behaviour): value to text.
package com.simibubi.create.foundation.blockEntity.behaviour;

import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBehaviour.ValueSettings;

import java.util.function.Function;

import net.minecraft.network.chat.MutableComponent;

public class ValueSettingsFormatter {
    /**
     * This stub has no format method, unlike Create's, which applies this function to a
     * ValueSettings.
     */
    private final Function<ValueSettings, MutableComponent> formatter;

    public ValueSettingsFormatter(Function<ValueSettings, MutableComponent> formatter) {
        this.formatter = formatter;
    }
}
