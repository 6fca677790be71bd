// Stand-in for the game server's type BlockSection (not the real server): 32 x 32 x 32 block ids and
// rotations. Coordinates are masked with & 31, so section-local and world values both work.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

public final class BlockSection {
    private final int[] blocks = new int[32 * 32 * 32];
    private final byte[] rotations = new byte[32 * 32 * 32];

    private static int index(int x, int y, int z) { return ((y & 31) << 10) | ((z & 31) << 5) | (x & 31); }

    public int get(int x, int y, int z) { return blocks[index(x, y, z)]; }

    /** Sets a block with its rotation index; filler is not modelled by the stand-in. */
    public void set(int x, int y, int z, int blockId, int rotation, int filler) {
        blocks[index(x, y, z)] = blockId;
        rotations[index(x, y, z)] = (byte) rotation;
    }

    public int count(int blockId) {
        int n = 0;
        for (int b : blocks) if (b == blockId) n++;
        return n;
    }

    public boolean isSolidAir() { return count(0) == blocks.length; }

    /** Host side. */
    public int getRotation(int x, int y, int z) { return rotations[index(x, y, z)]; }
}
