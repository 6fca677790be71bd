// Stand-in for the game server's type RotationTuple (not the real server).
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public final class RotationTuple {
    private RotationTuple() {}

    /** One number for a yaw, pitch and roll. */
    public static int index(Rotation yaw, Rotation pitch, Rotation roll) {
        return yaw.ordinal() + 4 * pitch.ordinal() + 16 * roll.ordinal();
    }
}
