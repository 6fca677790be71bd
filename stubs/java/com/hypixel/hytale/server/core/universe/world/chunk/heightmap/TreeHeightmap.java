// Stand-in for the game server's type TreeHeightmap (not the real server): the top block height of
// each of a chunk's 32 x 32 columns; a new one is blank (all 0) until the host fills it.
package com.hypixel.hytale.server.core.universe.world.chunk.heightmap;

public final class TreeHeightmap {
    private final int[] heights = new int[32 * 32];

    public TreeHeightmap() {}

    int get(int x, int z) { return heights[((z & 31) << 5) | (x & 31)]; }

    /** Host side. */
    public void set(int x, int z, int height) { heights[((z & 31) << 5) | (x & 31)] = height; }
}
