// Stand-in for the game server's type PrefabRotation (not the real server): a quarter turn of a
// prefab about y; a Ninety turn takes offset (x, z) to (z, -x).
package com.hypixel.hytale.server.core.prefab;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation;

public enum PrefabRotation {
    ROTATION_0, ROTATION_90, ROTATION_180, ROTATION_270;

    public static PrefabRotation fromRotation(Rotation rotation) { return values()[rotation.ordinal()]; }

    /** Host side. */
    public int rotateX(int x, int z) {
        return switch (this) { case ROTATION_0 -> x; case ROTATION_90 -> z; case ROTATION_180 -> -x; case ROTATION_270 -> -z; };
    }

    /** Host side. */
    public int rotateZ(int x, int z) {
        return switch (this) { case ROTATION_0 -> z; case ROTATION_90 -> -x; case ROTATION_180 -> -z; case ROTATION_270 -> x; };
    }
}
