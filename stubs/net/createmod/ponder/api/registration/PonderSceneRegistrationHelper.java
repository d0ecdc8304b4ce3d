// Stand-in for Ponder's PonderSceneRegistrationHelper (net.createmod.ponder.api.registration): storyboards per component.
package net.createmod.ponder.api.registration;

import net.createmod.ponder.api.scene.PonderStoryBoard;

public interface PonderSceneRegistrationHelper<T> {
    StoryBoardEntry addStoryBoard(T component, String schematicPath, PonderStoryBoard storyBoard);

    @SuppressWarnings("unchecked")
    MultiSceneBuilder forComponents(T... components);

    MultiSceneBuilder forComponents(Iterable<? extends T> components);
}
