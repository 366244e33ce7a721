// Stand-in for the game server's API, not its real code: the NPC part of an entity.
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.Role;

public class NPCEntity {
    private static final ComponentType<NPCEntity> TYPE = new ComponentType<>(null);
    private final Role role;

    public NPCEntity(Role role) {
        this.role = role;
    }

    public static ComponentType<NPCEntity> getComponentType() {
        return TYPE;
    }

    public Role getRole() {
        return role;
    }

    /** Dresses the entity in the asset pack's model definition of that name; fails for one it lacks. */
    public static void setAppearance(Ref<EntityStore> ref, String modelName, Store<EntityStore> store) {
        store.putComponent(ref, ModelComponent.getComponentType(), new ModelComponent(ModelComponent.Model.load(modelName)));
    }
}
