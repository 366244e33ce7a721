// Stand-in for the game server's API, not its real code: a world's entity store.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;

public class EntityStore {
    private final World world;
    private final Store<EntityStore> store = new Store<>(this);

    public EntityStore(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    public Store<EntityStore> getStore() {
        return store;
    }
}
