// Stand-in for the game server's API, not its real code: a rotation in radians.
package com.hypixel.hytale.math.vector;

public class Rotation3f {
    private final float pitch;
    private final float yaw;
    private final float roll;

    public Rotation3f(float pitch, float yaw, float roll) {
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
    }

    /** 0 looks toward -Z; π/2 toward -X. */
    public float getYaw() {
        return yaw;
    }
}
