// Stand-in for the game server's type ChunkStore (not the real server): the chunk side of a world:
// its generator, and each loaded 32-high chunk section as an entity holding its FluidSection.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;

public final class ChunkStore {
    private final World world;
    private final Store<ChunkStore> store = new Store<>(this);
    private volatile IWorldGen generator;

    public ChunkStore(World world) { this.world = world; }

    public IWorldGen getGenerator() { return generator; }

    public void setGenerator(IWorldGen generator) { this.generator = generator; }

    public Ref<ChunkStore> getChunkSectionReferenceAtBlock(int x, int y, int z) {
        WorldChunk chunk = world.getChunkIfInMemory(ChunkUtil.indexChunkFromBlock(x, z));
        return chunk == null || y < 0 || y >= WorldChunk.HEIGHT ? null : chunk.getSectionRef(y >> 5);
    }

    /** Host side. */
    public Store<ChunkStore> getStore() { return store; }
}
