// Stand-in for NeoForge's IConfigScreenFactory (net.neoforged.neoforge.client.gui): the mod list's config screen extension point.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

@FunctionalInterface
public interface IConfigScreenFactory {
    Screen createScreen(ModContainer container, Screen modListScreen);
}
