// Stand-in for the game server's type ChunkUtil (not the real server): chunks are 32 x 32 columns.
package com.hypixel.hytale.math.util;

public final class ChunkUtil {
    private ChunkUtil() {}

    public static long indexChunkFromBlock(int blockX, int blockZ) {
        return indexChunk(blockX >> 5, blockZ >> 5);
    }

    /** Host side. */
    public static long indexChunk(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    /** Host side. */
    public static int xOfChunkIndex(long index) { return (int) (index >> 32); }

    /** Host side. */
    public static int zOfChunkIndex(long index) { return (int) index; }
}
