// Stand-in for the game server's world generator provider type (not the real server): the config's
// WorldGen entry; Type "Hytale" or "Default" gives the stand-in generator.
package com.hypixel.hytale.server.core.universe.world.worldgen;

import com.hypixel.hytale.server.worldgen.ChunkGenerator;

public final class WorldGenProvider {
    private final String type;
    private final int seed;

    public WorldGenProvider(String type, int seed) { this.type = type; this.seed = seed; }

    public IWorldGen getGenerator() throws Exception {
        if (!"Hytale".equals(type) && !"Default".equals(type)) throw new Exception("unknown WorldGen type " + type);
        return new ChunkGenerator(seed);
    }
}
