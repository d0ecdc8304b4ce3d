// Stand-in for Sable's SubLevelRemovalReason (dev.ryanhcode.sable.sublevel.storage): why a body left its container.
package dev.ryanhcode.sable.sublevel.storage;

public enum SubLevelRemovalReason {
    /** Deleted for good. */
    REMOVED
}
