// Stand-in for the game server's API, not its real code: the worlds of the server.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Universe {
    private static Universe instance;
    private final Map<String, World> worlds = new ConcurrentHashMap<>();

    /** The server makes one when it starts; get() returns the newest. */
    public Universe() {
        instance = this;
    }

    public static Universe get() {
        return instance;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public World addWorld(String name) {
        World world = new World(name);
        worlds.put(name, world);
        return world;
    }
}
