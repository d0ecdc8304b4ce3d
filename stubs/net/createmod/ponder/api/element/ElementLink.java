// Stand-in for Ponder's ElementLink (net.createmod.ponder.api.element): names an element made earlier in a scene.
package net.createmod.ponder.api.element;

import java.util.UUID;

public class ElementLink<T> {
    private final Class<T> elementClass;
    private final UUID id;

    public ElementLink(Class<T> elementClass) {
        this(elementClass, UUID.randomUUID());
    }

    public ElementLink(Class<T> elementClass, UUID id) {
        this.elementClass = elementClass;
        this.id = id;
    }

    public UUID getId() {
        return id;
    }
}
