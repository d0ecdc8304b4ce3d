// Stand-in for Create's CreateSceneBuilder (com.simibubi.create.foundation.ponder): Ponder's builder plus kinetic world instructions.
package com.simibubi.create.foundation.ponder;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.Selection;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.PonderSceneBuilder;

public class CreateSceneBuilder extends PonderSceneBuilder {
    /** Writes into the same scene as the builder it wraps. */
    public CreateSceneBuilder(SceneBuilder baseSceneBuilder) {
        super(((PonderSceneBuilder) baseSceneBuilder).getScene());
    }

    @Override
    protected PonderWorldInstructions createWorld() {
        return new WorldInstructions();
    }

    @Override
    public WorldInstructions world() {
        return (WorldInstructions) super.world();
    }

    public class WorldInstructions extends PonderWorldInstructions {
        /**
         * Sets the speed at once, while the scene is built; Create queues an instruction that
         * changes it only when the scene plays.
         */
        public void setKineticSpeed(Selection selection, float speed) {
            PonderScene scene = getScene();
            for (var pos : selection)
                if (scene.getBlockEntity(pos) instanceof KineticBlockEntity kinetic)
                    kinetic.setSpeed(speed);
            scene.add("world", "setKineticSpeed", selection, speed);
        }
    }
}
