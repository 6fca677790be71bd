// Stand-in for the game server's spatial lookup type (not the real server).
package com.hypixel.hytale.component.spatial;

import org.joml.Vector3d;

import java.util.List;

public interface SpatialStructure<T> {
    /** Adds every entry within radius of center to out. */
    void collect(Vector3d center, double radius, List<T> out);
}
