// Stand-in for Sable's SubLevelObserver (dev.ryanhcode.sable.api.sublevel): told when bodies join or leave a container.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

public interface SubLevelObserver {
    default void onSubLevelAdded(SubLevel subLevel) {
    }

    default void onSubLevelRemoved(SubLevel subLevel, SubLevelRemovalReason reason) {
    }
}
