// Stand-in for Sable's HoldingSubLevel (dev.ryanhcode.sable.sublevel.storage): a saved body read from a holding chunk.
package dev.ryanhcode.sable.sublevel.storage;

import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;

public record HoldingSubLevel(SubLevelData data, GlobalSavedSubLevelPointer pointer) {
}
