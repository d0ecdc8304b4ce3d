// Stand-in for Ponder's StoryBoardEntry (net.createmod.ponder.api.registration): one storyboard of one component.
package net.createmod.ponder.api.registration;

import net.createmod.ponder.api.scene.PonderStoryBoard;
import net.minecraft.resources.ResourceLocation;

public record StoryBoardEntry(PonderStoryBoard board, String namespace, String schematicPath, ResourceLocation component) {
}
