// Stand-in for Ponder's WorldSectionElement (net.createmod.ponder.api.element): shown blocks with their own offset and rotation.
package net.createmod.ponder.api.element;

import net.createmod.ponder.api.scene.Selection;
import net.minecraft.world.phys.Vec3;

public class WorldSectionElement {
    private final Selection section;
    private Vec3 offset = Vec3.ZERO;
    private Vec3 rotation = Vec3.ZERO;

    public WorldSectionElement(Selection section) {
        this.section = section;
    }

    public Selection getSection() {
        return section;
    }

    public Vec3 getOffset() {
        return offset;
    }

    public Vec3 getRotation() {
        return rotation;
    }

    public void move(Vec3 by) {
        offset = offset.add(by);
    }

    public void rotate(double x, double y, double z) {
        rotation = rotation.add(x, y, z);
    }
}
