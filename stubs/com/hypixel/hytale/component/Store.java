// Stand-in for the game server's API, not its real code: the entities of one owner (a world's
// entity store) and their components. Not thread-safe: the owner's thread uses it.
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store<ECS> {
    private final ECS owner;
    private final Map<Ref<ECS>, Map<ComponentType<?>, Object>> entities = new LinkedHashMap<>();

    public Store(ECS owner) {
        this.owner = owner;
    }

    public ECS getOwner() {
        return owner;
    }

    public Ref<ECS> addEntity() {
        Ref<ECS> ref = new Ref<>(this);
        entities.put(ref, new HashMap<>());
        return ref;
    }

    public List<Ref<ECS>> getRefs() {
        return new ArrayList<>(entities.keySet());
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<ECS> ref, ComponentType<T> type) {
        return (T) components(ref).get(type);
    }

    public <T> void putComponent(Ref<ECS> ref, ComponentType<T> type, T component) {
        components(ref).put(type, component);
    }

    /** Adds a new component from the type's factory when the entity has none of that type. */
    @SuppressWarnings("unchecked")
    public <T> T ensureAndGetComponent(Ref<ECS> ref, ComponentType<T> type) {
        return (T) components(ref).computeIfAbsent(type, t -> type.factory.get());
    }

    public void removeEntity(Ref<ECS> ref, RemoveReason reason) {
        components(ref);
        entities.remove(ref);
        ref.valid = false;
    }

    private Map<ComponentType<?>, Object> components(Ref<ECS> ref) {
        Map<ComponentType<?>, Object> components = ref.valid ? entities.get(ref) : null;
        if (components == null) throw new IllegalStateException("Invalid entity reference");
        return components;
    }
}
