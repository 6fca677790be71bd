// Stand-in for the game server's type FluidSection (not the real server): fluid id and level per
// cell of one chunk section, addressed by world coordinates.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public final class FluidSection {
    private static final ComponentType<ChunkStore, FluidSection> TYPE = new ComponentType<>();

    private final int[] fluids = new int[32 * 32 * 32];
    private final byte[] levels = new byte[32 * 32 * 32];

    private static int index(int x, int y, int z) { return ((y & 31) << 10) | ((z & 31) << 5) | (x & 31); }

    public static ComponentType<ChunkStore, FluidSection> getComponentType() { return TYPE; }

    public int getFluidId(int x, int y, int z) { return fluids[index(x, y, z)]; }

    public boolean setFluid(int x, int y, int z, int fluidId, byte level) {
        fluids[index(x, y, z)] = fluidId;
        levels[index(x, y, z)] = level;
        return true;
    }
}
