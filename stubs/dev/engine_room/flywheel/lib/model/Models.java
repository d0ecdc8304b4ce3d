// Stand-in for Flywheel's Models (dev.engine_room.flywheel.lib.model): models made from partial models.
package dev.engine_room.flywheel.lib.model;

import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;

public final class Models {
    public record Partial(PartialModel partial) implements Model {
    }

    private Models() {
    }

    public static Model partial(PartialModel partial) {
        return new Partial(partial);
    }
}
