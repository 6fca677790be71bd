// Stand-in for the game server's type HeightmapColumn (not the real server): a chunk's heightmap.
package com.hypixel.hytale.server.core.universe.world.chunk.heightmap;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public final class HeightmapColumn {
    private static final ComponentType<ChunkStore, HeightmapColumn> TYPE = new ComponentType<>();

    private volatile TreeHeightmap heightmap;

    public HeightmapColumn(TreeHeightmap heightmap) { this.heightmap = heightmap; }

    public static ComponentType<ChunkStore, HeightmapColumn> getComponentType() { return TYPE; }

    public int getHeight(int x, int z) { return heightmap.get(x, z); }

    public void setHeightmap(TreeHeightmap heightmap) { this.heightmap = heightmap; }
}
