// Stand-in for the game server's API, not its real code: a world with its own thread, its
// entities and its solid blocks.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joml.Vector3i;

public class World {
    private final String name;
    private final EntityStore entityStore = new EntityStore(this);
    private final Set<Vector3i> solidBlocks = ConcurrentHashMap.newKeySet();
    private final ExecutorService thread;

    public World(String name) {
        this.name = name;
        this.thread = Executors.newSingleThreadExecutor(task -> {
            Thread t = new Thread(task, "world-" + name);
            t.setDaemon(true);
            return t;
        });
    }

    public String getName() {
        return name;
    }

    /** Runs the task later on the world's own thread, in the order queued. */
    public void execute(Runnable task) {
        thread.execute(task);
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    /** Only on the world's thread. */
    public Ref<EntityStore> getEntityRef(UUID uuid) {
        Store<EntityStore> store = entityStore.getStore();
        for (Ref<EntityStore> ref : store.getRefs()) {
            UUIDComponent id = store.getComponent(ref, UUIDComponent.getComponentType());
            if (id != null && id.getUuid().equals(uuid)) return ref;
        }
        return null;
    }

    public void setSolid(Vector3i block) {
        solidBlocks.add(block);
    }

    public boolean isSolid(Vector3i block) {
        return solidBlocks.contains(block);
    }
}
