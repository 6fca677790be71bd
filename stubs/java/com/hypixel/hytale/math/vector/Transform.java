// Stand-in for the game server's type Transform (not the real server): a position and a rotation.
package com.hypixel.hytale.math.vector;

import org.joml.Vector3d;

public final class Transform {
    private final Vector3d position;
    private final Rotation3f rotation;

    public Transform(Vector3d position, Rotation3f rotation) { this.position = position; this.rotation = rotation; }

    /** Host side. */
    public Vector3d getPosition() { return position; }

    /** Host side. */
    public Rotation3f getRotation() { return rotation; }
}
