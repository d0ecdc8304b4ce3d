// Stand-in for Ponder's TextElementBuilder (net.createmod.ponder.api.scene): keeps what a text overlay is given.
package net.createmod.ponder.api.scene;

import net.createmod.ponder.api.PonderPalette;
import net.minecraft.world.phys.Vec3;

public class TextElementBuilder {
    public final int duration;
    public PonderPalette color = PonderPalette.WHITE;
    public String text = "";
    public Vec3 pointAt;

    public TextElementBuilder(int duration) {
        this.duration = duration;
    }

    public TextElementBuilder colored(PonderPalette color) {
        this.color = color;
        return this;
    }

    public TextElementBuilder text(String defaultText) {
        this.text = defaultText;
        return this;
    }

    public TextElementBuilder pointAt(Vec3 vec) {
        this.pointAt = vec;
        return this;
    }
}
