// Stand-in for Ponder's InputElementBuilder (net.createmod.ponder.api.scene): keeps what a controls overlay is given.
package net.createmod.ponder.api.scene;

import net.createmod.catnip.math.Pointing;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class InputElementBuilder {
    public final Vec3 sceneSpace;
    public final Pointing direction;
    public final int duration;
    public boolean rightClick, sneaking;
    public ItemStack item = ItemStack.EMPTY;

    public InputElementBuilder(Vec3 sceneSpace, Pointing direction, int duration) {
        this.sceneSpace = sceneSpace;
        this.direction = direction;
        this.duration = duration;
    }

    public InputElementBuilder rightClick() {
        rightClick = true;
        return this;
    }

    public InputElementBuilder whileSneaking() {
        sneaking = true;
        return this;
    }

    public InputElementBuilder withItem(ItemStack stack) {
        item = stack;
        return this;
    }
}
