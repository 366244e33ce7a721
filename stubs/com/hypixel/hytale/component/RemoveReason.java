// Stand-in for the game server's API, not its real code: why an entity leaves its store.
package com.hypixel.hytale.component;

public enum RemoveReason {
    REMOVE
}
