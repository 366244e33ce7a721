// Stand-in for the game server's API, not its real code: how an NPC may move. The stand-in moves
// nothing; the fields are set from the role file and by reflection.
package com.hypixel.hytale.server.npc.movement.controllers;

import com.google.gson.JsonObject;

public class MotionController {
    private double maxHorizontalSpeed;
    private double minWalkSpeed;
    private double maxWalkSpeed;
    private double gravity;
    private double maxFallSpeed;
    private double acceleration;

    /** Each value from the role file's controller entry where it has one, else 0. */
    public MotionController(JsonObject entry) {
        maxHorizontalSpeed = value(entry, "MaxHorizontalSpeed");
        minWalkSpeed = value(entry, "MinWalkSpeed");
        maxWalkSpeed = value(entry, "MaxWalkSpeed");
        gravity = value(entry, "Gravity");
        maxFallSpeed = value(entry, "MaxFallSpeed");
        acceleration = value(entry, "Acceleration");
    }

    private static double value(JsonObject entry, String key) {
        return entry.has(key) ? entry.get(key).getAsDouble() : 0;
    }
}
