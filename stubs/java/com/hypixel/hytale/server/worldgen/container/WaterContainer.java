// Stand-in for the game server's type WaterContainer (not the real server): each entry fills its
// fluid into the empty cells between its two heights where its condition holds.
package com.hypixel.hytale.server.worldgen.container;

import com.hypixel.hytale.procedurallib.condition.ICoordinateCondition;
import com.hypixel.hytale.procedurallib.supplier.IDoubleCoordinateSupplier;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

public final class WaterContainer {
    private final Entry[] entries;

    public WaterContainer(Entry[] entries) { this.entries = entries; }

    /** Host side: fills one column of a chunk. */
    public void fill(WorldChunk chunk, int seed, int x, int z) {
        for (Entry e : entries) {
            if (!e.condition.eval(seed, x, z)) continue;
            int from = (int) e.depth.get(seed, x, z), to = (int) e.height.get(seed, x, z);
            for (int y = Math.max(0, from); y <= Math.min(WorldChunk.HEIGHT - 1, to); y++) {
                if (chunk.getBlock(x, y, z) != 0) continue;
                if (e.block != 0) chunk.setBlock(x, y, z, e.block, 0);
                chunk.getFluidSection(y >> 5).setFluid(x, y, z, e.fluid, (byte) 8);
            }
        }
    }

    public static final class Entry {
        private final int block;
        private final int fluid;
        private final IDoubleCoordinateSupplier depth;
        private final IDoubleCoordinateSupplier height;
        private final ICoordinateCondition condition;

        private Entry(int block, int fluid, IDoubleCoordinateSupplier depth, IDoubleCoordinateSupplier height,
                      ICoordinateCondition condition) {
            this.block = block;
            this.fluid = fluid;
            this.depth = depth;
            this.height = height;
            this.condition = condition;
        }
    }
}
