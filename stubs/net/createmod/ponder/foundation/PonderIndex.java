// Stand-in for Ponder's PonderIndex (net.createmod.ponder.foundation): keeps plugins and, once registered, their storyboards.
package net.createmod.ponder.foundation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.createmod.ponder.api.registration.MultiSceneBuilder;
import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.registration.StoryBoardEntry;
import net.createmod.ponder.api.scene.PonderStoryBoard;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.resources.ResourceLocation;

public final class PonderIndex {
    private static final List<PonderPlugin> PLUGINS = new ArrayList<>();
    private static final Map<ResourceLocation, List<StoryBoardEntry>> STORYBOARDS = new LinkedHashMap<>();

    private PonderIndex() {
    }

    public static synchronized void addPlugin(PonderPlugin plugin) {
        PLUGINS.add(plugin);
    }

    public static synchronized List<PonderPlugin> getPlugins() {
        return List.copyOf(PLUGINS);
    }

    /** Asks every plugin for its scenes (again from scratch). */
    public static synchronized void registerAll() {
        STORYBOARDS.clear();
        for (PonderPlugin plugin : PLUGINS)
            plugin.registerScenes(new Helper(plugin.getModId()));
    }

    public static synchronized List<StoryBoardEntry> getStoryBoards(ResourceLocation component) {
        return List.copyOf(STORYBOARDS.getOrDefault(component, List.of()));
    }

    /** Runs each storyboard of the component into a fresh scene. */
    public static List<PonderScene> compile(ResourceLocation component) {
        List<PonderScene> scenes = new ArrayList<>();
        for (StoryBoardEntry entry : getStoryBoards(component)) {
            PonderScene scene = new PonderScene(entry.namespace(), component, entry.schematicPath());
            entry.board().program(new PonderSceneBuilder(scene), new SceneBuildingUtil());
            scenes.add(scene);
        }
        return scenes;
    }

    private record Helper(String namespace) implements PonderSceneRegistrationHelper<ResourceLocation> {
        @Override
        public StoryBoardEntry addStoryBoard(ResourceLocation component, String schematicPath, PonderStoryBoard storyBoard) {
            StoryBoardEntry entry = new StoryBoardEntry(storyBoard, namespace, schematicPath, component);
            STORYBOARDS.computeIfAbsent(component, c -> new ArrayList<>()).add(entry);
            return entry;
        }

        @Override
        @SafeVarargs
        public final MultiSceneBuilder forComponents(ResourceLocation... components) {
            return forComponents(List.of(components));
        }

        @Override
        public MultiSceneBuilder forComponents(Iterable<? extends ResourceLocation> components) {
            return new MultiSceneBuilder() {
                @Override
                public MultiSceneBuilder addStoryBoard(String schematicPath, PonderStoryBoard storyBoard) {
                    components.forEach(c -> Helper.this.addStoryBoard(c, schematicPath, storyBoard));
                    return this;
                }
            };
        }
    }
}
