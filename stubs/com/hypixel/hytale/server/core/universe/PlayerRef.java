// Stand-in for the game server's API, not its real code: a player who is online, with their
// entity and world.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

public class PlayerRef {
    private final UUID uuid;
    private final String username;
    private final Ref<EntityStore> reference;
    private final World world;

    public PlayerRef(UUID uuid, String username, Ref<EntityStore> reference, World world) {
        this.uuid = uuid;
        this.username = username;
        this.reference = reference;
        this.world = world;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public Ref<EntityStore> getReference() {
        return reference;
    }

    public World getWorld() {
        return world;
    }
}
