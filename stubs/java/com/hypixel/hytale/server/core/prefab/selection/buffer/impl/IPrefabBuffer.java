// Stand-in for the game server's type IPrefabBuffer (not the real server): a prefab's blocks.
package com.hypixel.hytale.server.core.prefab.selection.buffer.impl;

import com.hypixel.hytale.server.core.prefab.PrefabRotation;

import java.util.List;

public interface IPrefabBuffer {
    int getMinX(PrefabRotation rotation);

    int getMaxX(PrefabRotation rotation);

    int getMinZ(PrefabRotation rotation);

    int getMaxZ(PrefabRotation rotation);

    int getMinY();

    int getMaxY();

    /** Host side: each block as {x, y, z} and its id. */
    List<PrefabBlock> getBlocks();

    record PrefabBlock(int x, int y, int z, String id) {}
}
