// Stand-in for the game server's API, not its real code: one NPC's copy of a role file.
package com.hypixel.hytale.server.npc.role;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;

public class Role {
    private final String appearance;
    private MotionController activeMotionController;

    /** The first Walk entry of MotionControllerList becomes the active motion controller. */
    public Role(JsonObject file) {
        appearance = file.get("Appearance").getAsString();
        if (!file.has("MotionControllerList")) return;
        for (JsonElement entry : file.getAsJsonArray("MotionControllerList")) {
            JsonObject controller = entry.getAsJsonObject();
            if (controller.get("Type").getAsString().equals("Walk")) {
                activeMotionController = new MotionController(controller);
                break;
            }
        }
    }

    public String getAppearance() {
        return appearance;
    }

    public MotionController getActiveMotionController() {
        return activeMotionController;
    }
}
