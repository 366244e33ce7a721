// Stand-in for the game server's API, not its real code: marks an entity that takes no damage.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;

public class Invulnerable {
    private static final ComponentType<Invulnerable> TYPE = new ComponentType<>(Invulnerable::new);

    public static ComponentType<Invulnerable> getComponentType() {
        return TYPE;
    }
}
