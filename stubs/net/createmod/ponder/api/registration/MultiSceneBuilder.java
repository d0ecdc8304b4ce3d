// Stand-in for Ponder's MultiSceneBuilder (net.createmod.ponder.api.registration): adds a storyboard to several components.
package net.createmod.ponder.api.registration;

import net.createmod.ponder.api.scene.PonderStoryBoard;

public interface MultiSceneBuilder {
    MultiSceneBuilder addStoryBoard(String schematicPath, PonderStoryBoard storyBoard);
}
