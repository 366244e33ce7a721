// Stand-in for the game server's API, not its real code: the key under which a store keeps one
// kind of component.
package com.hypixel.hytale.component;

import java.util.function.Supplier;

public class ComponentType<T> {
    final Supplier<T> factory;

    /**
     * The factory makes a new component for ensureAndGetComponent; null where none can be made
     * empty.
     */
    public ComponentType(Supplier<T> factory) {
        this.factory = factory;
    }
}
