// Stand-in for the game server's API, not its real code: the NPC roles of the asset pack, and the
// spawning of NPC entities.
package com.hypixel.hytale.server.npc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent.Model;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;

import it.unimi.dsi.fastutil.Pair;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joml.Vector3d;

public class NPCPlugin {
    private static final NPCPlugin INSTANCE = new NPCPlugin();
    private final List<String> roleNames = new ArrayList<>();
    private final List<JsonObject> roleFiles = new ArrayList<>();

    public static NPCPlugin get() {
        return INSTANCE;
    }

    /**
     * The index of the role Server/NPC/Roles/name.json of the asset pack on the classpath, -1 when
     * the pack has none.
     */
    public synchronized int getIndex(String name) {
        if (roleNames.contains(name)) return roleNames.indexOf(name);
        URL file = NPCPlugin.class.getClassLoader().getResource("Server/NPC/Roles/" + name + ".json");
        if (file == null) return -1;
        try (Reader reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
            roleFiles.add(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        roleNames.add(name);
        return roleNames.size() - 1;
    }

    /**
     * Adds an NPC of the role to the store, wearing the given model or else the role's
     * Appearance, runs the callback on it and returns it.
     */
    public Pair<Ref<EntityStore>, NPCEntity> spawnEntity(Store<EntityStore> store, int roleIndex, Vector3d position,
                                                         Rotation3f rotation, Model model, SpawnCallback callback) {
        Role role = new Role(roleFiles.get(roleIndex));
        NPCEntity npc = new NPCEntity(role);
        Ref<EntityStore> ref = store.addEntity();
        store.putComponent(ref, UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()));
        store.putComponent(ref, TransformComponent.getComponentType(), new TransformComponent(new Vector3d(position), rotation));
        store.putComponent(ref, ModelComponent.getComponentType(),
            new ModelComponent(model != null ? model : Model.load(role.getAppearance())));
        store.putComponent(ref, NPCEntity.getComponentType(), npc);
        if (callback != null) callback.accept(npc, ref, store);
        return Pair.of(ref, npc);
    }

    public interface SpawnCallback {
        void accept(NPCEntity npc, Ref<EntityStore> ref, Store<EntityStore> store);
    }
}
