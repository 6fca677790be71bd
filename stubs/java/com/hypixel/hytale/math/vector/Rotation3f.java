// Stand-in for the game server's type Rotation3f (not the real server): pitch, yaw, roll in degrees.
package com.hypixel.hytale.math.vector;

public final class Rotation3f {
    private final float pitch, yaw, roll;

    public Rotation3f(float pitch, float yaw, float roll) { this.pitch = pitch; this.yaw = yaw; this.roll = roll; }

    public float yaw() { return yaw; }
}
