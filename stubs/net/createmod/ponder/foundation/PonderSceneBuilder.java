// Stand-in for Ponder's PonderSceneBuilder (net.createmod.ponder.foundation): records each instruction; world ones act on the scene-local world.
package net.createmod.ponder.foundation;

import java.util.function.Consumer;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.api.scene.InputElementBuilder;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.Selection;
import net.createmod.ponder.api.scene.TextElementBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike Ponder's builder, which schedules each call as an instruction that plays out over the
 * scene's timeline, this stub applies each change to the scene state at once and logs the call
 * through scene.add.
 */
public class PonderSceneBuilder implements SceneBuilder {
    protected final PonderScene scene;
    private final PonderWorldInstructions world;
    private final PonderOverlayInstructions overlay = new PonderOverlayInstructions();

    public PonderSceneBuilder(PonderScene scene) {
        this.scene = scene;
        this.world = createWorld();
    }

    protected PonderWorldInstructions createWorld() {
        return new PonderWorldInstructions();
    }

    public PonderScene getScene() {
        return scene;
    }

    @Override
    public PonderWorldInstructions world() {
        return world;
    }

    @Override
    public PonderOverlayInstructions overlay() {
        return overlay;
    }

    @Override
    public void title(String sceneId, String title) {
        scene.sceneId = sceneId;
        scene.title = title;
        scene.add("scene", "title", sceneId, title);
    }

    @Override
    public void configureBasePlate(int xOffset, int zOffset, int basePlateSize) {
        scene.basePlateOffsetX = xOffset;
        scene.basePlateOffsetZ = zOffset;
        scene.basePlateSize = basePlateSize;
        scene.add("scene", "configureBasePlate", xOffset, zOffset, basePlateSize);
    }

    @Override
    public void scaleSceneView(float factor) {
        scene.scale = factor;
        scene.add("scene", "scaleSceneView", factor);
    }

    @Override
    public void removeShadow() {
        scene.shadow = false;
        scene.add("scene", "removeShadow");
    }

    @Override
    public void showBasePlate() {
        scene.basePlateShown = true;
        scene.add("scene", "showBasePlate");
    }

    @Override
    public void idle(int ticks) {
        scene.totalTicks += ticks;
        scene.add("scene", "idle", ticks);
    }

    @Override
    public void addKeyframe() {
        scene.keyframes++;
        scene.add("scene", "addKeyframe");
    }

    @Override
    public void markAsFinished() {
        scene.finished = true;
        scene.add("scene", "markAsFinished");
    }

    public class PonderWorldInstructions implements WorldInstructions {
        @Override
        public void setBlock(BlockPos pos, BlockState state, boolean spawnParticles) {
            scene.setBlock(pos, state);
            scene.add("world", "setBlock", pos, state, spawnParticles);
        }

        @Override
        public void showSection(Selection selection, Direction fadeInDirection) {
            scene.shown.addAll(selection.getPositions());
            scene.add("world", "showSection", selection, fadeInDirection);
        }

        @Override
        public ElementLink<WorldSectionElement> showIndependentSectionImmediately(Selection selection) {
            ElementLink<WorldSectionElement> link = new ElementLink<>(WorldSectionElement.class);
            scene.elements.put(link.getId(), new WorldSectionElement(selection));
            scene.shown.addAll(selection.getPositions());
            scene.add("world", "showIndependentSectionImmediately", link, selection);
            return link;
        }

        /**
         * The offset is applied at once and duration is only logged, as for rotateSection below;
         * Ponder animates the section over duration ticks.
         */
        @Override
        public void moveSection(ElementLink<WorldSectionElement> link, Vec3 offset, int duration) {
            WorldSectionElement element = scene.elements.get(link.getId());
            if (element != null)
                element.move(offset);
            scene.add("world", "moveSection", link, offset, duration);
        }

        @Override
        public void rotateSection(ElementLink<WorldSectionElement> link, double xRotation, double yRotation, double zRotation, int duration) {
            WorldSectionElement element = scene.elements.get(link.getId());
            if (element != null)
                element.rotate(xRotation, yRotation, zRotation);
            scene.add("world", "rotateSection", link, xRotation, yRotation, zRotation, duration);
        }

        @Override
        public <T extends BlockEntity> void modifyBlockEntity(BlockPos position, Class<T> beType, Consumer<T> entityCallBack) {
            BlockEntity be = scene.getBlockEntity(position);
            if (beType.isInstance(be))
                entityCallBack.accept(beType.cast(be));
            scene.add("world", "modifyBlockEntity", position, beType, entityCallBack);
        }
    }

    public class PonderOverlayInstructions implements OverlayInstructions {
        @Override
        public TextElementBuilder showText(int duration) {
            TextElementBuilder builder = new TextElementBuilder(duration);
            scene.add("overlay", "showText", builder);
            return builder;
        }

        @Override
        public InputElementBuilder showControls(Vec3 sceneSpace, Pointing direction, int duration) {
            InputElementBuilder builder = new InputElementBuilder(sceneSpace, direction, duration);
            scene.add("overlay", "showControls", builder);
            return builder;
        }
    }

    /**
     * Both of these classes have no members here, unlike Ponder's, which offer methods that add
     * special and effect instructions.
     */
    public class PonderSpecialInstructions implements SpecialInstructions {}

    public class PonderEffectInstructions implements EffectInstructions {}
}
