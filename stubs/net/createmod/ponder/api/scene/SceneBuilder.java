// Stand-in for Ponder's SceneBuilder (net.createmod.ponder.api.scene): the instructions a storyboard gives.
package net.createmod.ponder.api.scene;

import java.util.function.Consumer;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public interface SceneBuilder {
    WorldInstructions world();

    OverlayInstructions overlay();

    void title(String sceneId, String title);

    void configureBasePlate(int xOffset, int zOffset, int basePlateSize);

    void scaleSceneView(float factor);

    void removeShadow();

    void showBasePlate();

    void idle(int ticks);

    void addKeyframe();

    void markAsFinished();

    interface WorldInstructions {
        void setBlock(BlockPos pos, BlockState state, boolean spawnParticles);

        void showSection(Selection selection, Direction fadeInDirection);

        ElementLink<WorldSectionElement> showIndependentSectionImmediately(Selection selection);

        void moveSection(ElementLink<WorldSectionElement> link, Vec3 offset, int duration);

        void rotateSection(ElementLink<WorldSectionElement> link, double xRotation, double yRotation, double zRotation, int duration);

        <T extends BlockEntity> void modifyBlockEntity(BlockPos position, Class<T> beType, Consumer<T> entityCallBack);
    }

    interface OverlayInstructions {
        TextElementBuilder showText(int duration);

        InputElementBuilder showControls(Vec3 sceneSpace, Pointing direction, int duration);
    }

    interface SpecialInstructions {}

    interface EffectInstructions {}
}
