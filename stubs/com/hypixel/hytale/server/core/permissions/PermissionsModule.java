// Stand-in for the game server's API, not its real code: the permissions each user holds.
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionsModule {
    private static PermissionsModule instance;
    private final Map<UUID, Set<String>> permissions = new ConcurrentHashMap<>();

    /** The server makes one when it starts; get() returns the newest. */
    public PermissionsModule() {
        instance = this;
    }

    public static PermissionsModule get() {
        return instance;
    }

    /** Operators hold "*", which grants every permission. */
    public boolean hasPermission(UUID uuid, String permission) {
        Set<String> held = permissions.getOrDefault(uuid, Set.of());
        return held.contains(permission) || held.contains("*");
    }

    public void addPermission(UUID uuid, String permission) {
        permissions.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet()).add(permission);
    }
}
