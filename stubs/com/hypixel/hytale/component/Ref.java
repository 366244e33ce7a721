// Stand-in for the game server's API, not its real code: a handle to one entity of a Store.
package com.hypixel.hytale.component;

public class Ref<ECS> {
    private final Store<ECS> store;
    boolean valid = true;

    Ref(Store<ECS> store) {
        this.store = store;
    }

    public boolean isValid() {
        return valid;
    }

    public Store<ECS> getStore() {
        return store;
    }
}
